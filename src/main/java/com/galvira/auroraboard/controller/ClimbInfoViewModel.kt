/*
 * Keeps the load state and climb info for one climb at one angle. load() runs one background read
 * of the climb info and then sets climbInfo and state together on the main thread, so climbInfo
 * only has meaning once state is LOADED. climb and climbStat are read lazily on first access and
 * do not depend on load(). The nested Factory passes the UUID and angle to the constructor.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.service.AllServices

class ClimbInfoViewModel(val climbUUID: String, val angle: Int) : ViewModel() {

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        FAILED
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    val climb by lazy {
        AllServices.readClimb(climbUUID)
    }

    val climbStat by lazy {
        AllServices.readClimbStat(climbUUID, angle)
    }

    var climbInfo: ClimbInfo? = null
        private set

    fun load() {
        val currState = _state.value
        // Only a model in INITIAL starts a read, so repeated calls (for example after the view is
        // recreated) start no second thread, and FAILED never retries.
        if (currState != State.INITIAL) {
            return
        }

        // Writes the value directly, so load() must be called on the main thread.
        _state.value = State.LOADING

        Thread {
            var newInfo: ClimbInfo? = null
            var newState: State? = null

            try {
                newInfo = AllServices.readClimbInfo(climbUUID, angle)
                // A null result is treated the same as a failure.
                newState = if (newInfo == null) {
                    State.FAILED
                } else {
                    State.LOADED
                }
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", "<ClimbInfoViewModel><load> Caught exception: $e")
                newInfo = null
                newState = State.FAILED
            }

            // Switch to the main thread for the UI update
            Handler(Looper.getMainLooper()).post(Runnable {
                // climbInfo is set before the state changes, so observers that react to LOADED
                // already see the new info.
                climbInfo = newInfo
                _state.value = newState
            })
        }.start()
    }

    /**
     * Factory for creating [ClimbInfoViewModel] with a constructor that takes a climb UUID and angle.
     */
    class Factory(
        val climbUUID: String,
        val angle: Int
    ) : ViewModelProvider.Factory {
        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Looks up the (String, int) constructor by reflection. Int::class.java is the
            // primitive int, which matches this class's Kotlin Int parameter, and the cast to T is
            // unchecked.
            return modelClass.getConstructor(String::class.java, Int::class.java)
                .newInstance(climbUUID, angle)
        }
    }
}
