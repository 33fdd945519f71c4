/*
 * Counts the climbs that match a set of filters on a background thread and reports progress to the
 * UI through a LiveData state. load() sets LOADING, tags the call with a fresh random key, runs
 * the count query off the main thread, then posts back to the main looper. There the result is
 * applied only if no later load() has replaced the key. count is written before the state turns
 * LOADED, so observers reacting to LOADED read the new value.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import java.util.UUID

class ClimbCountViewModel : ViewModel() {

    enum class State {INITIAL, LOADING, LOADED}

    private val _state = MutableLiveData<State>(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Key of the most recent load(); each posted callback compares its own key against it to drop
     * stale results.
     */
    private var requestKey: String? = null

    /**
     * Null until the first result lands; during a later LOADING it keeps the previous count.
     */
    var count: Int? = null
        private set

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>) : T {
            // Relies on a public no-argument constructor and throws if the requested class lacks
            // one.
            return modelClass.getConstructor().newInstance()
        }
    }

    fun load(
        wall: Wall,
        angle: Int,

        listed: Boolean,
        climbName: String?,
        setterName: String?,
        difficultyMin: Int?,
        difficultyMax: Int?,
        includeBoulders: Boolean,
        includeRoutes: Boolean,
        includeEstablisheds: Boolean,
        includeProjects: Boolean,
        includeDrafts: Boolean,
        includeClimbedClimbs: Boolean,
        includeAttemptedClimbs: Boolean,
        includeUnattemptedClimbs: Boolean,
        requireLike: Boolean,
        includeBlocked: Boolean,
        requireBetaLinks: Boolean,
        requireTall: Boolean,
        requireBenchmark: Boolean,
        anyOfCircuitUUIDs: List<String>,
        allOfCircuitUUIDs: List<String>,
        noneOfCircuitUUIDs: List<String>,
        displayBids: Boolean
    ) {
        Log.d("<AuroraBoard>", "<ClimbCountViewModel><load> BEGIN")

        // setValue must run on the main thread, so load() is expected to be called from it.
        _state.value = State.LOADING
        val thisRequestKey = UUID.randomUUID().toString().replace("-", "")
        requestKey = thisRequestKey

        Log.d("<AuroraBoard>", "<ClimbCountViewModel><load> Starting background task.")

        val bgThread = Thread {

            // Short delay before querying the count.
            Thread.sleep(10L)

            val result = AllServices.readClimbsCount(
                wall = wall,
                angle = angle,
                listed = listed,
                climbName = climbName,
                setterName = setterName,
                difficultyMin = difficultyMin,
                difficultyMax = difficultyMax,
                includeBoulders = includeBoulders,
                includeRoutes = includeRoutes,
                includeEstablisheds = includeEstablisheds,
                includeProjects = includeProjects,
                includeDrafts = includeDrafts,
                includeClimbedClimbs = includeClimbedClimbs,
                includeAttemptedClimbs = includeAttemptedClimbs,
                includeUnattemptedClimbs = includeUnattemptedClimbs,
                requireLike = requireLike,
                includeBlocked = includeBlocked,
                requireBetaLinks = requireBetaLinks,
                requireTall = requireTall,
                requireBenchmark = requireBenchmark,
                anyOfCircuitUUIDs = anyOfCircuitUUIDs,
                allOfCircuitUUIDs = allOfCircuitUUIDs,
                noneOfCircuitUUIDs = noneOfCircuitUUIDs,
                displayBids = displayBids
            )

            val mainHandler = Handler(Looper.getMainLooper())
            // Both requestKey and _state are touched only on the main thread, so the check below
            // does not race with load().
            mainHandler.post {

                // Discard result if a newer request was started
                if(requestKey != thisRequestKey) {
                    return@post
                }

                count = result
                _state.value = State.LOADED
            }
        }

        bgThread.start()
    }

}
