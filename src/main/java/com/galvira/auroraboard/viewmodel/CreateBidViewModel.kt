/*
 * Keeps the editable fields of one bid and saves them, reporting progress through state. save
 * builds BidDetails and checks it with AllServices. If it is valid, save sets SAVING and calls
 * saveBid on a new thread. onSaveBidSuccess and onSaveBidFailure finish at SAVED or FAILED.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.service.AllServices

import java.util.Date

class CreateBidViewModel(
    val uuid: String,
    val climb: Climb,
    var angle: Int,
    val isMirror: Boolean,
    var bidCount: Int,
    val userID: Int,
    var comment: String,
    var climbedAt: Date
) : SaveBidCallbacks, ViewModel() {
    /**
     * Used by Factory through reflection; seed fields map in order to the primary constructor.
     */
    constructor(seeds: BidSeeds) : this(
        seeds.uuid,
        seeds.climb,
        seeds.angle,
        seeds.isMirror,
        seeds.bidCount,
        seeds.userID,
        seeds.comment,
        seeds.climbedAt
    )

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
        // Re-entry guard: only SAVING blocks, so a failed or saved bid can be saved again.
        if (_state.value == State.SAVING) {
            Log.d("<AuroraBoard>", "<CreateBidViewModel><save> END Already saving. Bailing out.")
            return
        }

        val likeDetails = BidDetails(
            uuid,
            userID,
            climb.uuid,
            angle,
            isMirror,
            bidCount,
            comment,
            climbedAt
        )

        // Unlike ascents there are no null fields to check; a non-empty error list sets FAILED and
        // nothing is saved.
        AllServices.validateBidDetails(likeDetails).let { errors ->
            if (errors.isNotEmpty()) {
                _state.value = State.FAILED
                return
            }
        }

        // Set before the thread starts so a repeated save call is rejected.
        _state.value = State.SAVING
        Thread {
            AllServices.saveBid(likeDetails, this@CreateBidViewModel)
        }.start()
    }

    /**
     * Posting to the main looper keeps LiveData.setValue on the main thread, whichever thread
     * reports the result.
     */
    override fun onSaveBidSuccess(details: BidDetails) {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveBidFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    class Factory(val seedData: BidSeeds) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(BidSeeds::class.java).newInstance(seedData)
        }
    }
}
