/*
 * Holds the list of profiles that follow, or are followed by, one user, and drives a LiveData
 * state for the screen. load and refresh start a worker thread that asks AllServices for the list.
 * The read callbacks post to the main looper, replace profiles and set the state to LOADED or
 * FAILED. saveFollow sends a follow change in the same way, and its success callback patches or
 * removes the matching profile in place. Factory passes the four arguments to the constructor by
 * reflection.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.remote.ReadUserFollowsCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.service.AllServices

internal class FollowsViewModel(
  val type: FollowsType,
  val userID: Int,
  val username: String,
  val isVerified: Boolean
) : ViewModel(), ReadUserFollowsCallbacks, SaveFollowCallbacks {

  /**
   * LOADING and REFRESHING both mark a request in flight and block another one until a callback
   * sets LOADED or FAILED.
   */
  enum class State { INITIAL, LOADING, REFRESHING, LOADED, FAILED }

  private val _state = MutableLiveData(State.INITIAL)
  val state: LiveData<State> = _state

  /**
   * Observers are told about changes only through state, so every change to this list is followed
   * by setting state, even to the same value, which LiveData still dispatches.
   */
  var profiles: MutableList<Profile> = mutableListOf()

  // Leave the failed state once the error has been handled.
  fun clearError() {
    // This also moves to LOADED with the empty list that the failure callback left behind.
    _state.value = State.LOADED
  }

  private fun loadHelper(state: State) {
    // setValue must run on the main thread, so load and refresh must be called there; the guard
    // drops a second request while one is running.
    if (_state.value == State.LOADING || _state.value == State.REFRESHING) {
      return
    }
    _state.value = state
    val endpoint = when (type) {
      FollowsType.FOLLOWERS -> "followers"
      FollowsType.FOLLOWEES -> "followees"
    }
    // The callbacks below run on this worker thread, which is why each one posts its work to the
    // main looper.
    Thread { AllServices.readUserFollows(userID, endpoint, this) }.start()
  }

  fun refresh() = loadHelper(State.REFRESHING)
  fun load() = loadHelper(State.LOADING)

  // ReadUserFollowsCallbacks
  override fun onReadUserFollowsSuccess(profiles: List<Profile>) {
    Log.d("<AuroraBoard>", "<FollowsViewModel><onReadUserFollowsSuccess> BEGIN")
    // Posting keeps both the LiveData update and the write to profiles on the main thread.
    Handler(Looper.getMainLooper()).post {
      this.profiles = profiles.toMutableList()
      _state.value = State.LOADED
    }
    Log.d("<AuroraBoard>", "<FollowsViewModel><onReadUserFollowsSuccess> END")
  }

  override fun onReadUserFollowsFailure() {
    Log.d("<AuroraBoard>", "<FollowsViewModel><onReadUserFollowsFailure> BEGIN")
    Handler(Looper.getMainLooper()).post {
      profiles = mutableListOf()
      _state.value = State.FAILED
    }
    Log.d("<AuroraBoard>", "<FollowsViewModel><onReadUserFollowsFailure> END")
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // SaveFollowCallbacks
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State) {
    Thread {
      AllServices.saveFollow(followeeID, followerID, state, this)
    }.start()
  }

  override fun onSaveFollowSuccess(follow: Follow) {
    Handler(Looper.getMainLooper()).post {
      processSaveFollowSuccess(follow)
    }
  }

  private fun processSaveFollowSuccess(follow: Follow) {
    // Without a session, the change cannot be matched to the viewer, so it is dropped.
    val userID = AllServices.readSession()?.userId ?: return

    // The row to update is the other party: when the viewer is the followee, the row sought is the
    // follower.
    if (follow.followeeID == userID) {
      // Refresh the follower
      var i = -1
      for ((index, p) in profiles.withIndex()) {
        if (p.id == follow.followerID) {
          i = index
          break
        }
      }
      if (i > -1) {
        // Only ACCEPTED, DECLINED and BLOCKED change the list; any other state leaves both the
        // list and the state untouched.
        if (follow.state == Follow.State.ACCEPTED) {
          profiles[i] = profiles[i].newWithFollowerState(follow.state)
          _state.value = State.LOADED
        } else if (follow.state == Follow.State.DECLINED || follow.state == Follow.State.BLOCKED) {
          profiles.removeAt(i)
          _state.value = State.LOADED
        }
      }
    } else if (follow.followerID == userID) {
      // Refresh the followee
      var i = -1
      for ((index, p) in profiles.withIndex()) {
        if (p.id == follow.followeeID) {
          i = index
          break
        }
      }
      if (i > -1) {
        // Unlike the follower branch, every returned state is applied to the followee row.
        profiles[i] = profiles[i].newWithFolloweeState(follow.state)
        _state.value = State.LOADED
      }
    }
  }

  // SaveFollowCallbacks
  override fun onSaveFollowFailure() {
    // Failure posts an empty block, so profiles and state stay as they were.
    Handler(Looper.getMainLooper()).post { }
  }

  class Factory(val type: FollowsType, val userID: Int, val username: String, val isVerified: Boolean) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // The constructor is looked up as (FollowsType, int, String, boolean), with Int and Boolean
      // as primitive classes; a model class without that exact constructor throws
      // NoSuchMethodException.
      return modelClass.getConstructor(
        FollowsType::class.java, Int::class.java, String::class.java, Boolean::class.java
      ).newInstance(type, userID, username, isVerified)
    }
  }
}
