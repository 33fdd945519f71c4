/*
 * Holds the wall summaries for a walls screen and reports progress through a LiveData state that
 * moves from INITIAL to LOADING to LOADED. load acts only in the INITIAL state and then hands off
 * to reload. reload sets LOADING on the caller's thread, builds the summaries on a new background
 * thread from AllServices, and then posts LOADED. delete removes a wall on a background thread and
 * posts LOADED again, so observers re-read wallSummaries. Both background writers lock the view
 * model, so a reload and a delete cannot interleave their updates of the list.
 */
package com.galvira.auroraboard.controller

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.service.AllServices

/** The app name in log tags. */
internal const val AppName = "AuroraBoard"

internal class WallsViewModel : ViewModel() {
  enum class State {
    INITIAL,
    LOADING,
    LOADED,
  }

  internal val _state: MutableLiveData<WallsViewModel.State> = MutableLiveData(State.INITIAL)
  val state: LiveData<WallsViewModel.State> = _state

  var wallSummaries: List<WallSummary> = listOf()
    private set

  fun load(displayBids: Boolean) {
    Log.d("<$AppName>", "<WallsViewModel><load> BEGIN")
    if (_state.value != State.INITIAL) {
      Log.d("<$AppName>", "<WallsViewModel><load> END Not in initial state. Bailing out!")
      return
    } else {
      Log.d("<$AppName>", "<WallsViewModel><load> Will call reload")
      reload(displayBids)
    }
    Log.d("<$AppName>", "<WallsViewModel><load> END")
  }

  fun reload(displayBids: Boolean) {
    Log.d("<$AppName>", "<WallsViewModel><reload> BEGIN")
    if (_state.value == State.LOADING) {
      Log.d("<$AppName>", "<WallsViewModel><reload> END Already in loading state. Bailing out!")
      return
    } else {
      // This sets _state.value directly, and LiveData only allows that on the main thread, so
      // callers must call reload from there. The background thread uses postValue for the same
      // reason.
      _state.value = State.LOADING
      Thread {
        synchronized(this@WallsViewModel) {
          wallSummaries = AllServices.readWalls().map { wall ->
            WallSummary(
              wall = wall,
              count = AllServices.readClimbsCount(
                wall,
                displayBids),
              layoutName = AllServices.readLayout(wall.layoutId)?.name)
          }
        }
        _state.postValue(State.LOADED)
      }.start()
    }
    Log.d("<$AppName>", "<WallsViewModel><reload> END")
  }

  fun delete(wallSummary: WallSummary) {
    Thread {
      synchronized(this@WallsViewModel) {
        AllServices.localExpungeWall(wallSummary.uuid)
        wallSummaries = wallSummaries.filter { it.uuid != wallSummary.uuid }
      }
      _state.postValue(State.LOADED)
    }.start()
  }

  class Factory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
      modelClass.getConstructor().newInstance()
  }
}
