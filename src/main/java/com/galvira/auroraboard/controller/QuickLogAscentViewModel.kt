/*
 * Tracks one ascent save through state: save moves INITIAL to SAVING and calls
 * AllServices.saveAscent on a new thread with this object as callbacks, which report SAVED or
 * FAILED, and clearFailed returns to INITIAL.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.service.AllServices

internal class QuickLogAscentViewModel : ViewModel(), SaveAscentCallbacks {
    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun save(details: AscentDetails) {
        // Ignores calls while a save is in flight, so repeated taps start only one thread; uses
        // setValue, so it needs the main thread.
        if (_state.value == State.SAVING) return
        _state.value = State.SAVING
        Thread {
            AllServices.saveAscent(details, this)
        }.start()
    }

    override fun onSaveAscentSuccess(details: AscentDetails) {
        // Posting to the main looper lets setValue run on the main thread whichever thread calls
        // back.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveAscentFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    /**
     * Builds the requested class through its public no-argument constructor by reflection.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            modelClass.getConstructor().newInstance()
    }
}
