package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.service.AllServices

internal class FeedViewModel : ViewModel(), ReadNotificationsCallbacks {
  /**
   * The state the feed is in.
   *
   * INITIAL; the feed has not started loading yet.
   * REFRESHING; the feed is loading again from the start.
   * LOADING; extra content is loading.
   * LOADED; the feed is currently loaded and ready to show to the user.
   * FAILED; an error occurred during loading.
   */
  enum class State {
    INITIAL,
    REFRESHING,
    LOADING,
    LOADED,
    FAILED
  }

  val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)

  /** The state the feed is in. */
  val state: LiveData<State> = _state

  /** Whether the full content of the feed has been loaded already. */
  var fullyLoaded: Boolean = false

  /** The filter that the next request is waiting for */
  var waitingForParameters: NotificationsFilter? = null

  /** The events currently displayed on the feed. */
  var events: List<FeedEvent> = emptyList()

  /** The nature of events to show to the user. */
  var parameters: NotificationsFilter =
      AllServices.readNotificationsFilter() ?: NotificationsFilter(
          null,
          setOf("user", "climb", "ascent", "like", "follow")
      )

  fun clearError() {
    _state.value = State.LOADED
  }

  fun toggleType(type: String) {
    val newTypes: Set<String>
    if (type in parameters.types) {
      newTypes = parameters.types - type
    } else {
      newTypes = parameters.types + type
    }
    // Cleared so events of the old type set do not mix with the new ones.
    events = emptyList()
    fullyLoaded = false
    // Leaving LOADING or REFRESHING lets loadHelper start at once. The replaced
    // waitingForParameters then makes any in-flight response fail the equalTo check.
    _state.value = State.LOADED
    parameters = NotificationsFilter(null, newTypes)
    AllServices.saveNotificationsFilter(parameters)
    loadHelper(parameters, State.LOADING)
  }

  private fun loadHelper(parameters: NotificationsFilter, state: State) {
    // Only one request runs at a time. A load or refresh during one is dropped, not queued.
    if (_state.value == State.LOADING || _state.value == State.REFRESHING) {
      return;
    }
    _state.value = state
    waitingForParameters = parameters
    Thread {
      AllServices.readFeedEvents(parameters = parameters, callbacks = this)
    }.start()
  }

  fun refresh() {
    // A null before restarts from the newest events. The success handler then replaces events
    // instead of appending.
    loadHelper(NotificationsFilter(null, parameters.types), State.REFRESHING)
  }

  /** Load extra content to the feed. */
  fun load() {
    if (fullyLoaded) {
      return
    }
    loadHelper(parameters, State.LOADING)
  }

  override fun onReadNotificationsSuccess(
      feedEvents: List<FeedEvent>,
      parameters: NotificationsFilter
  ) {
    Handler(Looper.getMainLooper()).post {
      // Responses to superseded requests are ignored.
      if (!parameters.equalTo(this.waitingForParameters)) {
        return@post
      }
      this.waitingForParameters = null
      if (parameters.before == null) {
        this.events = feedEvents
      } else {
        this.events += feedEvents
      }
      // Only an empty page marks the feed as fully loaded.
      this.fullyLoaded = feedEvents.size < 1
      val lastEvent = feedEvents.lastOrNull()
      // The last event's createdAt becomes the cursor for the next page. After an empty page it
      // becomes null, but fullyLoaded stops load().
      this.parameters = NotificationsFilter(lastEvent?.createdAt, this.parameters.types)
      _state.value = State.LOADED
    }
  }

  override fun onReadNotificationsFailure(parameters: NotificationsFilter) {
    // Posted so the state is set on the main thread.
    Handler(Looper.getMainLooper()).post {
      if (!parameters.equalTo(this.waitingForParameters)) {
        return@post
      }
      this.waitingForParameters = null
      _state.value = State.FAILED
    }
  }

  /**
   * A factory class to get a view model of this type from the Android lifecycle.
   */
  class Factory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return modelClass.getConstructor().newInstance()
    }
  }
}
