/*
 * Builds a SetClimbViewModel from climb edit fields, stamps the session's user id as setter and
 * stores it in a view-model cache. Dependencies arrive through setters and must be set before use,
 * because reading an unset lateinit field throws.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

object ClimbsServices {

    private lateinit var _syncServices: SyncServices
    private lateinit var _viewModelCache: ViewModelCache

    fun setSyncServices(syncServices: SyncServices): Unit {

        _syncServices = syncServices
    }

    fun setViewModelCache(viewModelCache: ViewModelCache): Unit {

        _viewModelCache = viewModelCache
    }

    /**
     * Returns whatever string the cache hands back for the stored model.
     */
    fun cacheSetClimbViewModel(uuid: String?,
            type: ClimbType, name: String, description: String, placements: List<ClimbPlacement>, framesCount: Int, framesPace: Int,
                               isDraft: Boolean, wall: Wall, minCountInFrame: Int?, maxCountInFrame: Int?): String? {

        val userId = AllServices.readSession()?.userId

        // With no session, or a session without a user id, nothing is cached and null is returned.
        if (userId == null) {

            return null
        }

        // minCountInFrame and maxCountInFrame become minHoldsPerFrame and maxHoldsPerFrame, and nulls
        // pass through.
        val setClimbViewModel = SetClimbViewModel(uuid = uuid, type = type, name = name,
            description = description, climbPlacements = placements.toMutableList(), framesCount = framesCount, framesPace = framesPace,
            isDraft = isDraft, setterId = userId, wall = wall, minHoldsPerFrame = minCountInFrame, maxHoldsPerFrame = maxCountInFrame)

        return _viewModelCache.cacheViewModel(setClimbViewModel)
    }

}
