/*
 * Fetches the news feed once on a background thread and publishes progress as INITIAL, then
 * LOADING, then LOADED or FAILED through LiveData. The result is stored in news before the final
 * state is set.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.News
import com.galvira.auroraboard.service.AllServices

internal class NewsViewModel: ViewModel() {
	enum class State {
		INITIAL,
		LOADING,
		LOADED,
		FAILED
	}

	class Factory: ViewModelProvider.Factory {
		override fun <T: ViewModel> create(modelClass: Class<T>): T {
			// Creates the view model reflectively through its no-argument constructor.
			return modelClass.getConstructor().newInstance()
		}
	}

	private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
	val state: LiveData<State> = _state

	var news: News? = null
		private set

	fun load(context: Context) {
		// Loading is one-shot: after LOADED or FAILED, later calls return without retrying.
		if (_state.value != State.INITIAL) {
			return
		}

		_state.value = State.LOADING

		Thread(object: Runnable {
			override fun run() {
				var news: News?
				var newState: State
				try {
					news = AllServices.readNews(context)
					// A null result counts as a failure, the same as an exception.
					newState = if (news != null) State.LOADED else State.FAILED
				} catch (exception: Exception) {
					news = null
					newState = State.FAILED
				}

				// LiveData.value must be set on the main thread. news is assigned before the state
				// so an observer reacting to LOADED already sees the feed.
				Handler(Looper.getMainLooper()).post {
					this@NewsViewModel.news = news
					_state.value = newState
				}
			}
		}).start()
	}
}
