/*
 * Holds the walls for one climb and a one-way INITIAL, LOADING, LOADED state that the activity
 * observes. load() fetches the walls once on a background thread and hands the result back on the
 * main thread.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

internal class ReconfigureWallViewModel(val climbUUID: String) : ViewModel() {

    enum class State {
        INITIAL,
        LOADING,
        LOADED;
    }

    // data
    val state = MutableLiveData(State.INITIAL)
    var walls: List<Wall> = listOf()

    fun load() {
        // Only the first call loads; later calls, such as one from a recreated activity, do
        // nothing.
        if (this.state.value != State.INITIAL) return

        // begin loading
        this.state.value = State.LOADING
        Thread {
            // background thread
            val walls = AllServices.giveMeSyntheticWallsToDisplay(climbUUID)
            // LiveData values must be set on the main thread, so the result is posted to the main
            // looper. walls is assigned before the state, so observers of LOADED see the new list.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                // main thread
                this.walls = walls
                this.state.value = State.LOADED
            }
        }.start()
    }

    fun cacheRecentlyUsedWall(wall: Wall) {
        AllServices.cacheRecentlyUsedWall(wall)
    }

    // idiom: factory
    class Factory(val climbUUID: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Needs a public constructor taking one String, as this class has; climbUUID is passed
            // to it.
            return modelClass.getConstructor(String::class.java).newInstance(this.climbUUID);
        }
    }
}
