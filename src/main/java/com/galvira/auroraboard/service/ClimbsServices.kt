package com.galvira.auroraboard.service

import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

/**
 * setViewModelCache must be called before cacheSetClimbViewModel, or the lateinit access throws.
 */
object ClimbsServices {

    private lateinit var _syncServices: SyncServices
    private lateinit var _viewModelCache: ViewModelCache

    fun setSyncServices(syncServices: SyncServices): Unit {

        _syncServices = syncServices
    }

    fun setViewModelCache(viewModelCache: ViewModelCache): Unit {

        _viewModelCache = viewModelCache
    }

    fun cacheSetClimbViewModel(uuid: String?,
            type: ClimbType, name: String, description: String, climbPlacements: List<ClimbPlacement>, framesCount: Int, framesPace: Int,
                               isDraft: Boolean, wall: Wall, minHoldsPerFrame: Int?, maxHoldsPerFrame: Int?): String? {

        // Without a session user nothing is cached and null is returned.
        val userId = AllServices.readSession()?.userId

        if (userId == null) {

            return null
        }

        // minHoldsPerFrame and maxHoldsPerFrame become minNumHolds and maxNumHolds, and nulls pass
        // through.
        val setClimbViewModel = SetClimbViewModel(climbUUID = uuid, type = type, name = name,
            description = description, climbPlacements = climbPlacements, framesCount = framesCount, framesPace = framesPace,
            isDraft = isDraft, userId = userId, wall = wall, minNumHolds = minHoldsPerFrame, maxNumHolds = maxHoldsPerFrame)

        return _viewModelCache.cacheViewModel(setClimbViewModel = setClimbViewModel)
    }

}
