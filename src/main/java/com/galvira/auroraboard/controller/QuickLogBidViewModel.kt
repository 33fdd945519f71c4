/*
 * Tracks one bid save through state: save moves INITIAL to SAVING and runs AllServices.saveBid on
 * a new thread with this object as callbacks, which report SAVED or FAILED, and clearFailed
 * returns to INITIAL.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.service.AllServices

internal class QuickLogBidViewModel : ViewModel(), SaveBidCallbacks {
    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun save(details: BidDetails) {
        // A save already in flight makes this a no-op, so one thread runs per attempt; setValue
        // means callers must be on the main thread.
        if (_state.value == State.SAVING) return
        _state.value = State.SAVING
        Thread {
            AllServices.saveBid(details, this)
        }.start()
    }

    override fun onSaveBidSuccess(details: BidDetails) {
        // Posted to the main looper because setValue is only allowed on the main thread.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveBidFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    /**
     * Uses reflection on the public no-argument constructor of the requested class.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            modelClass.getConstructor().newInstance()
    }
}
