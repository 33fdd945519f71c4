/*
 * Holds the delist request state for one ascent. delist sets SAVING and runs
 * AllServices.delistAscent on a new thread with this object as the callback. The success and
 * failure callbacks post SAVED or FAILED to the main thread, because LiveData values set through
 * value must be set there. clearFailed returns the state to INITIAL once the failure has been
 * shown.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.DelistAscentCallbacks
import com.galvira.auroraboard.service.AllServices

class DelistAscentViewModel(val ascentUUID: String) : ViewModel(), DelistAscentCallbacks {

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun delist() {
        _state.value = State.SAVING
        val runnable = Runnable {
            AllServices.delistAscent(ascentUUID, this)
        }
        Thread(runnable).start()
    }

    override fun onDelistAscentSuccess() {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            _state.value = State.SAVED
        }
    }

    override fun onDelistAscentFailure() {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            _state.value = State.FAILED
        }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }

    // Builds the view model reflectively through its single String constructor
    class Factory(val ascentUUID: String) : ViewModelProvider.Factory {
        /**
         * Any requested class must have a public constructor taking one String, or getConstructor
         * throws.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(String::class.java)
                .newInstance(ascentUUID)
        }
    }
}
