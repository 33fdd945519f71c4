/*
 * Holds the delist progress for one bid and runs the remote call off the main thread. delist sets
 * SAVING and hands this object to AllServices.delistBid on a new thread. Each callback posts SAVED
 * or FAILED back to the main looper, and clearFailed returns to INITIAL.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.DelistBidCallbacks
import com.galvira.auroraboard.service.AllServices

internal class DelistBidViewModel(
    val bidUUID: String
): ViewModel(), DelistBidCallbacks {

    /* DATA */

    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /* EVENT HANDLERS */

    fun delist() {
        // Set before the thread starts, so the activity hides the button before the call can
        // finish.
        _state.value = State.SAVING
        Thread {
            AllServices.delistBid(bidUUID, this)
        }.start()
    }

    override fun onDelistBidSuccess() {
        // Setting LiveData.value off the main thread throws, so the new state is posted whichever
        // thread the callback runs on.
        val main = Handler(Looper.getMainLooper())
        main.post { _state.value = State.SAVED }
    }

    override fun onDelistBidFailure() {
        val main = Handler(Looper.getMainLooper())
        main.post { _state.value = State.FAILED }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    /* FACTORY */

    class Factory(val bidUUID: String): ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Needs a public constructor taking one String, which DelistBidViewModel has.
            val constructor = modelClass.getConstructor(String::class.java)
            return constructor.newInstance(bidUUID)
        }
    }
}
