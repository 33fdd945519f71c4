package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.ExploreResult
import com.galvira.auroraboard.remote.ExploreCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * View model to control the state of the current exploration query.
 *
 * Debounces successive queries together.
 * Persists query results across screen orientations.
 */
internal class ExploreViewModel : ViewModel(), ExploreCallbacks {
  /**
   * The state of the current query.
   *
   * INITIAL; no queries have been run yet.
   * LOADING; a query is currently running.
   * LOADED; results of a query could be loaded.
   * FAILED; an error occurred during a query.
   */
  enum class State {
    INITIAL,
    LOADING,
    LOADED,
    FAILED
  }

  private val _state = MutableLiveData(State.INITIAL)

  /** The state of the current query. See also [State]. */
  val state: LiveData<State> = _state

  /**
   * Schedules the delayed loads; the pending load, if any.
   */
  private val handler = Handler()
  private var runTask: Runnable? = null
  private var loadGeneration = 0

  /**
   * Run the current query.
   */
  fun load() {
    Log.d("<AuroraBoard>", "<ExploreViewModel><load> BEGIN")
    // Results are cleared before LOADING is set, so observers never pair the loading state with
    // stale results.
    requiresDataLoad = false
    results = emptyList()
    _state.value = State.LOADING
    // explore runs off the calling thread. Its callbacks post back to the main looper and apply
    // a response only while its load is the latest, so an older query's results can't replace a
    // newer one's.
    val generation = ++loadGeneration
    val callbacks = object : ExploreCallbacks {
      override fun onExploreSuccess(results: List<ExploreResult>) {
        Handler(Looper.getMainLooper()).post {
          if (generation == loadGeneration) this@ExploreViewModel.onExploreSuccess(results)
        }
      }

      override fun onExploreFailure() {
        Handler(Looper.getMainLooper()).post {
          if (generation == loadGeneration) this@ExploreViewModel.onExploreFailure()
        }
      }
    }
    Thread {
      AllServices.explore(query, type, callbacks)
    }.start()
    Log.d("<AuroraBoard>", "<ExploreViewModel><load> END")
  }

  /**
   * With a time interval of zero or less, the load happens immediately.
   *
   * When new data is passed to the view model, it is possible to wait a little bit before
   * actually loading. If data is passed again before the time has elapsed, the previous load
   * operation is canceled and a new load is scheduled.
   * @param[timeInterval] the amount of milliseconds to wait before loading.
   */
  private fun scheduleLoad(timeInterval: Long) {
    Log.d("<AuroraBoard>", "<ExploreViewModel><scheduleLoad> BEGIN")
    // Cancelling the pending load debounces changes. Typing three characters 100 ms apart gives
    // one load, 600 ms after the last one.
    runTask?.let {
      handler.removeCallbacks(it)
      runTask = null
    }
    if (timeInterval > 0) {
      runTask = Runnable {
        load()
      }
      // Handler() posts to the looper of the thread that created this view model.
      handler.postDelayed(runTask!!, timeInterval)
    } else {
      load()
    }
    Log.d("<AuroraBoard>", "<ExploreViewModel><scheduleLoad> END")
  }

  /**
   * The current query.
   */
  var query: String = ""
    private set

  var requiresDataLoad: Boolean = true

  /**
   * The results of the last query.
   */
  var results: List<ExploreResult> = emptyList()
    private set

  var type: String? = null
    private set

  /**
   * Set the keywords to query on.
   *
   * @param[query] the keywords to query on.
   */
  fun exploreQuery(query: String) {
    Log.d("<AuroraBoard>", "<ExploreViewModel><exploreQuery> BEGIN")
    // An unchanged query schedules nothing, so repeating the same text does not restart the delay.
    if (this.query != query) {
      this.query = query
      scheduleLoad(600)
    }
    Log.d("<AuroraBoard>", "<ExploreViewModel><exploreQuery> END")
  }

  /**
   * Set the type of results to query for.
   */
  fun exploreType(type: String?) {
    Log.d("<AuroraBoard>", "<ExploreViewModel><exploreType> BEGIN")
    if (this.type != type) {
      this.type = type
      // Type changes wait 200 ms, shorter than the 600 ms for query edits.
      scheduleLoad(200)
    }
    Log.d("<AuroraBoard>", "<ExploreViewModel><exploreType> END")
  }

  override fun onExploreSuccess(results: List<ExploreResult>) {
    Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreSuccess> BEGIN")
    // load's callbacks call this on the main thread, where LiveData.value must be set.
    this.results = results
    _state.value = State.LOADED
    Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreSuccess> END")
  }

  override fun onExploreFailure() {
    Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreFailure> BEGIN")
    results = emptyList()
    _state.value = State.FAILED
    Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreFailure> END")
  }

  fun clearFailure() {
    // After a failure, results stay empty while the state reads LOADED.
    _state.value = State.LOADED
  }

  override fun onCleared() {
    runTask?.let { handler.removeCallbacks(it) }
    runTask = null
    super.onCleared()
  }

  /**
   * A factory class to get a view model of this type from the Android lifecycle.
   */
  class Factory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Requires a public no-argument constructor on the requested class.
      return modelClass.getConstructor().newInstance()
    }
  }
}
