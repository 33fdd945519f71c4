/*
 * Holds the profile shown on the profile screen, flattens it into a list of items for display, and
 * reports progress through a LiveData of State. load and saveFollow set a busy state and start a
 * background thread that calls AllServices, which answers through the callback methods here. Each
 * callback posts its work to the main looper, so profile, items and hasLoaded are changed there
 * and LiveData.setValue runs on the main thread as it requires. While LOADING or SAVING_FOLLOW,
 * further load and saveFollow calls are ignored. Factory supplies the starting Profile when a
 * ViewModelProvider creates this model.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileExhibitsItem
import com.galvira.auroraboard.model.ProfileItem
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.service.AllServices

class ProfileViewModel(profile: Profile)
  : ViewModel(), ReadProfileCallbacks, SaveFollowCallbacks {
  enum class State {
    INITIAL,
    LOADING,
    LOADED,
    NOT_FOUND,
    LOAD_FAILED,
    SAVING_FOLLOW,
    SAVE_FOLLOW_FAILED
  }

  var profile: Profile = profile
    private set
  var hasLoaded: Boolean = false
    private set
  /**
   * True once the profile's verification status is known or once any read has finished, including
   * not-found and failed reads.
   */
  val showAvatar: Boolean
    get() = this.profile.isVerified != null || this.hasLoaded
  var requiresDataLoad: Boolean = true
  var items: List<ProfileItem> = listOf()
    private set
  private val _state = MutableLiveData(State.INITIAL)
  val state: LiveData<State> = this._state

  /**
   * Until a read succeeds, the list holds only the profile passed in, so the screen can show it
   * before data arrives.
   */
  init {
    this.items = listOf(profile)
  }

  /**
   * Sets LOADED whatever the current state is, even if no load has succeeded yet.
   */
  fun clearError() {
    this._state.value = State.LOADED
  }

  fun load() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><load> BEGIN")
    // One request at a time: a load is dropped rather than queued while a load or follow save is
    // running.
    if (this._state.value != State.LOADING && this._state.value != State.SAVING_FOLLOW) {
      this._state.value = State.LOADING
      Thread { AllServices.readProfile(this.profile.id, this) }.start()
      Log.d("<AuroraBoard>", "<ProfileViewModel><load> END")
    }
  }

  /**
   * Order is: the profile, then the logbook and beta links if present, then per wall a title, the
   * wall and maybe an exhibits entry, then the circuits under one title. For example, two walls,
   * one with a serial number and the permission granted, plus three circuits and no logbook or
   * links, give 1 + 3 + 2 + 4 = 10 items.
   */
  private fun setData(profile: Profile) {
    this.profile = profile

    val items = mutableListOf<ProfileItem>()

    items.add(profile)

    if (profile.logbook != null) items.add(profile.logbook)
    if (profile.betaLinks != null) items.add(profile.betaLinks)

    val walls = profile.walls

    if (walls != null) {
      for (wall in walls) {
        items.add(SectionTitleString(wall.name))
        items.add(wall)
        // The exhibits entry needs both the session permission and a non-null serial number.
        if (AllServices.canSessionUser("view_recent_exhibits")
          && wall.serialNumber != null) {
          items.add(ProfileExhibitsItem(wall))
        }
      }
    }

    val circuits = profile.circuits
    // An empty circuit list adds nothing, not even a section title.
    if (circuits != null && circuits.size > 0) {
      items.add(SectionTitleID(R.string.Circuits))
      items.addAll(circuits)
    }

    // The list is replaced in one assignment, so observers never see it half built.
    this.items = items
  }

  override fun onReadProfileSuccess(profile: Profile) {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileSuccess> BEGIN")
    // The service may call back on its own thread, so the update is posted to the main thread,
    // where setValue is allowed.
    Handler(Looper.getMainLooper()!!).post {
      this.hasLoaded = true
      setData(profile)
      this._state.value = State.LOADED
    }
  }

  override fun onReadProfileNotFound() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileNotFound> BEGIN")
    Handler(Looper.getMainLooper()!!).post {
      this.hasLoaded = true
      this._state.value = State.NOT_FOUND
    }
  }

  override fun onReadProfileFailure() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileFailure> BEGIN")
    Handler(Looper.getMainLooper()!!).post {
      this.hasLoaded = true
      this._state.value = State.LOAD_FAILED
    }
  }

  fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State) {
    Log.d("<AuroraBoard>", "<ProfileViewModel><saveFollow> BEGIN")
    if (this._state.value != State.LOADING && this._state.value != State.SAVING_FOLLOW) {
      this._state.value = State.SAVING_FOLLOW
      Thread { AllServices.saveFollow(followeeID, followerID, state, this) }.start()
      Log.d("<AuroraBoard>", "<ProfileViewModel><saveFollow> END")
    }
  }

  override fun onSaveFollowSuccess(follow: Follow) {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveFollowSuccess> BEGIN")
    Handler(Looper.getMainLooper()!!).post {
      // Instead of reloading, the list is rebuilt from a copy of the current profile with the
      // follow state the server returned.
      setData(this.profile.newWithFolloweeState(follow.state))
      this._state.value = State.LOADED
    }
  }

  override fun onSaveFollowFailure() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveFollowFailure> BEGIN")
    Handler(Looper.getMainLooper()!!).post {
      // On failure, profile and items keep their earlier values; only the state changes.
      this._state.value = State.SAVE_FOLLOW_FAILED
    }
  }

  class Factory(val profile: Profile) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // modelClass must have a public constructor taking a single Profile; otherwise
      // getConstructor throws NoSuchMethodException.
      val constructor = modelClass.getConstructor(Profile::class.java)
      // The view model is built reflectively through its Profile constructor.
      @Suppress("UNCHECKED_CAST")
      return constructor.newInstance(
        this.profile
      ) as T
    }
  }
}
