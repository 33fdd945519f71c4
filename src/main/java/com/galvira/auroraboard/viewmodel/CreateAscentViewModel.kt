/*
 * Keeps the editable fields of one ascent and saves them, exposing progress through state. save
 * assembles AscentDetails, validates it with AllServices, sets SAVING and runs the save on a new
 * thread. The SaveAscentCallbacks methods then move state to SAVED or FAILED. Factory builds it
 * from AscentSeeds.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentSavable
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.service.AllServices

import java.util.Date

class CreateAscentViewModel(
    val uuid: String,
    val climb: Climb,
    var angle: Int,
    val isMirror: Boolean,
    val userID: Int,
    var attemptId: Int,
    var bidCount: Int,
    quality: Int?,
    difficulty: Int?,
    var isBenchmark: Boolean,
    var comment: String,
    var climbedAt: Date
) : AscentSavable, SaveAscentCallbacks, ViewModel() {

    /**
     * The constructor that Factory finds by reflection; it passes each seed field to the primary
     * constructor.
     */
    constructor(seeds: AscentSeeds) : this(
        seeds.uuid,
        seeds.climb,
        seeds.angle,
        seeds.isMirror,
        seeds.userID,
        seeds.attemptId,
        seeds.bidCount,
        seeds.quality,
        seeds.difficulty,
        seeds.isBenchmark,
        seeds.comment,
        seeds.climbedAt
    )

    // AscentSavable
    private var _quality: Int? = quality
    /**
     * Backed by private vars so the read-only AscentSavable properties can change through the
     * setters.
     */
    override val quality: Int?
        get() = _quality

    override fun setQuality(value: Int?) {
        _quality = value
    }

    private var _difficulty: Int? = difficulty
    override val difficulty: Int?
        get() = _difficulty

    override fun setDifficulty(value: Int?) {
        _difficulty = value
    }

    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    val bidCounts: List<Int> by lazy { createBidCounts() }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    fun save() {
        // Only an in-flight save is rejected; from SAVED or FAILED a new save starts with the same
        // uuid.
        if (_state.value == State.SAVING) {
            Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Already saving. Bailing out.")
            return
        }

        val likeDetails = AscentDetails(
            uuid,
            climb.uuid,
            angle,
            isMirror,
            userID,
            attemptId,
            bidCount,
            quality ?: run {
                // This return leaves save itself, not just run, so state is not changed.
                Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Quality is null. Bailing out.")
                return
            },
            difficulty ?: run {
                Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Difficulty is null. Bailing out.")
                return
            },
            isBenchmark,
            comment,
            climbedAt
        )

        // Any validation error sets FAILED without starting a save; the error list is not kept.
        AllServices.validateAscentDetails(likeDetails).let { errors ->
            if (errors.isNotEmpty()) {
                _state.value = State.FAILED
                return
            }
        }

        // Set before the thread starts, so a repeated call on the main thread sees SAVING and
        // bails out.
        _state.value = State.SAVING
        Thread {
            AllServices.saveAscent(
                likeDetails,
                this@CreateAscentViewModel
            )
        }.start()
    }

    /**
     * May run off the main thread, but LiveData.setValue must run on it, so the update is posted
     * to the main looper.
     */
    override fun onSaveAscentSuccess(details: AscentDetails) {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveAscentFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    class Factory(val seedData: AscentSeeds) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflectively calls the requested class's AscentSeeds constructor; a class without
            // one makes getConstructor throw NoSuchMethodException.
            return modelClass.getConstructor(AscentSeeds::class.java).newInstance(seedData)
        }
    }
}
