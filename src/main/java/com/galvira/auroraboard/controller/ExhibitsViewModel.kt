/*
 * Keeps a paged list of exhibits for one wall and reports progress through the state LiveData.
 * Pages are fetched on a new background thread via AllServices.readExhibits, and results are
 * posted back to the main thread. refresh starts over from the first page, while load appends the
 * next page using a createdAt cursor. Only one request runs at a time, and callbacks whose filter
 * doesn't match the pending one are dropped.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.service.AllServices

internal class ExhibitsViewModel: ViewModel,
                                  ReadExhibitsCallbacks {
    enum class State {
                      INITIAL,
                      REFRESHING,
                      LOADING,
                      LOADED,
                      FAILED
                     }
    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state
    val wall: Wall
    var exhibits: MutableList<Exhibit> = mutableListOf()
        private set
    var fullyLoaded = false
        private set
    private var before: String? = null
    /**
     * Filter of the request in flight; cleared when its result is handled, so only that request's
     * callback is applied.
     */
    private var waitingForParameters: ExhibitsFilter? = null

    constructor(wall: Wall) {
        this.wall = wall
    }

    fun clearError() {
        _state.value = State.LOADED
    }

    private fun loadHelper(parameters : ExhibitsFilter, nextState: State) {
        val currentState = _state.value
        // While a request is in flight, further refresh or load calls are ignored rather than
        // queued.
        if (currentState != State.LOADING && currentState != State.REFRESHING) {
            _state.value = nextState
            waitingForParameters = parameters
            Thread(Runnable {
                AllServices.readExhibits(parameters, this)
            }).start()
        }
    }

    fun refresh() {
        val serialNumber = wall.serialNumber
        if (serialNumber != null) {
            loadHelper(ExhibitsFilter(serialNumber, null, null), State.REFRESHING)
        }
    }

    fun load() {
        if (fullyLoaded) {
            return
        }
        val serialNumber = wall.serialNumber
        if (serialNumber != null) {
            loadHelper(ExhibitsFilter(serialNumber, before, null), State.LOADING)
        }
    }

    override fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter) {
        Handler(Looper.getMainLooper()).post {
            // Results whose filter isn't equalTo the pending one are discarded, so a late reply
            // can't overwrite newer data.
            if (parameters.equalTo(waitingForParameters) == false) {
                return@post
            }
            waitingForParameters = null

            // A null before means the first page, which replaces the list; otherwise the page is
            // appended to the current list.
            val newExhibits = if (parameters.before == null) mutableListOf<Exhibit>() else this.exhibits
            var previousClimbUUID = newExhibits.lastOrNull()?.climbUUID
            for (exhibit in exhibits) {
                // An exhibit is skipped when its climbUUID matches the one just kept, also across
                // page boundaries: climbs A, A, B become A, B.
                if (exhibit.climbUUID != previousClimbUUID) {
                    previousClimbUUID = exhibit.climbUUID
                    newExhibits.add(exhibit)
                }
            }
            this.exhibits = newExhibits

            // Only an empty page marks the end; load then does nothing until a refresh returns
            // exhibits.
            fullyLoaded = exhibits.size < 1
            // The next load asks for exhibits before this createdAt value.
            before = newExhibits.lastOrNull()?.createdAt
            _state.value = State.LOADED
        }
    }

    override fun onReadExhibitsFailure(parameters: ExhibitsFilter) {
        Handler(Looper.getMainLooper()).post {
            if (parameters.equalTo(waitingForParameters) == false) {
                return@post
            }
            waitingForParameters = null
            _state.value = State.FAILED
        }
    }

    class Factory(val wall: Wall) : ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>) : T {
            // Reflection needs the requested class to have a constructor taking a Wall.
            return modelClass.getConstructor(Wall::class.java).newInstance(this.wall)
        }
    }
}
