package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.bizop.ExpungeWall
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

class StdHomeViewModel: ViewModel(), HomeViewModel {
    /*
        HomeViewModel Implementation
    */

    private var isInitialized = false
    private lateinit var expungeWall: ExpungeWall

    private val user = MutableLiveData<User?>()
    override fun observeUser(owner: LifecycleOwner, observer: Observer<User?>): Unit = user.observe(owner, observer)

    private val walls = MutableLiveData<List<Wall>?>()
    override fun observeWalls(owner: LifecycleOwner, observer: Observer<List<Wall>?>): Unit = walls.observe(owner, observer)

    private var userId: Int? = null
    /**
     * Only the first call that reads the user takes effect, so later calls with another userId are
     * ignored. If reading the user fails, the user LiveData is left unset and a later call may try
     * again.
     */
    override fun init(userId: Int, expungeWall: ExpungeWall) {
        if (! isInitialized) {
            isInitialized = true
            this.userId = userId
            this.expungeWall = expungeWall

            // Get a user
            try {
                // Runs on the caller's thread. Setting value requires the main thread.
                val retrievedUser = AllServices.readUser(userId)
                user.value = retrievedUser
            } catch (ex: Exception) {
                isInitialized = false
            }
        }
    }

    override fun refreshWallSummaries() {
        try {
            // If init has not run, userId!! throws. Every failure here is swallowed, and walls
            // keeps its previous value.
            val retrievedWalls = AllServices.readListedWalls(userId!!)
            walls.value = retrievedWalls
        } catch (ex: Exception) {
            // No op.
        }
    }

    override fun expungeWall(wallUUID: String) {
        try {
            // Failures are swallowed, and walls is not refreshed after this call.
            expungeWall.execute(wallUUID)
        } catch (ex: Exception) {
        }
    }
}
