/*
 * Tracks whether one circuit's delist is idle, saving, saved or failed, and exposes that as
 * read-only LiveData. delist marks SAVING and calls AllServices.delistCircuit on a new thread with
 * this as its callbacks. The success and failure callbacks post their states to the main thread,
 * and clearFailed resets to INITIAL.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.DelistCircuitCallbacks
import com.galvira.auroraboard.service.AllServices

internal class DelistCircuitViewModel(
    val circuitUUID: String
): ViewModel(), DelistCircuitCallbacks {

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
        // Written on the calling thread, which must be the main thread because LiveData.value is
        // set directly.
        _state.value = State.SAVING
        Thread {
            AllServices.delistCircuit(circuitUUID, this)
        }.start()
    }

    override fun onDelistCircuitSuccess() {
        // The new state goes through a main-looper Handler because LiveData.value may only be set
        // on the main thread.
        val main = Handler(Looper.getMainLooper())
        main.post { _state.value = State.SAVED }
    }

    override fun onDelistCircuitFailure() {
        val main = Handler(Looper.getMainLooper())
        main.post { _state.value = State.FAILED }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    /* FACTORY */

    class Factory(val circuitUUID: String): ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflectively calls the public single-String constructor of whatever class is asked
            // for, passing the stored UUID.
            val constructor = modelClass.getConstructor(String::class.java)
            return constructor.newInstance(circuitUUID)
        }
    }
}
