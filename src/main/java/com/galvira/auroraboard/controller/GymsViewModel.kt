/*
 * Holds the gym pins and a load state for GymsFragment. load moves INITIAL, LOADED or FAILED to
 * LOADING and reads the pins through AllServices on a new background thread. The ReadPinsCallbacks
 * results are posted to the main looper, where pins is replaced before state becomes LOADED or
 * FAILED, so an observer reacting to the state reads the matching list.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Pin
import com.galvira.auroraboard.remote.ReadPinsCallbacks
import com.galvira.auroraboard.service.AllServices

internal class GymsViewModel : ViewModel(), ReadPinsCallbacks {

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        FAILED
    }

    var firstAppearance = true

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    var pins = listOf<Pin>()
        private set

    class Factory : ViewModelProvider.Factory {
        /**
         * Builds any ViewModel class that has a public no-argument constructor, by reflection.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getConstructor().newInstance()
    }

    fun load() {
        Log.d("<AuroraBoard>", "<GymsViewModel><load> BEGIN")

        if (_state.value == State.LOADING) {
            Log.d("<AuroraBoard>", "<GymsViewModel><load> Already loading. Bailing out.")
            return
        }

        // Set on the main thread before the worker starts, so a second call made before the result
        // arrives hits the guard above.
        _state.value = State.LOADING
        Thread {
            AllServices.readPins(this)
        }.start()

        Log.d("<AuroraBoard>", "<GymsViewModel><load> END")
    }

    override fun onReadPinsSuccess(pins: List<Pin>) {
        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsSuccess> BEGIN")

        Handler(Looper.getMainLooper()).post {
            this.pins = pins
            _state.value = State.LOADED
        }

        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsSuccess> END")
    }

    override fun onReadPinsFailure() {
        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsFailure> BEGIN")

        Handler(Looper.getMainLooper()).post {
            pins = listOf()
            _state.value = State.FAILED
        }

        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsFailure> END")
    }
}
