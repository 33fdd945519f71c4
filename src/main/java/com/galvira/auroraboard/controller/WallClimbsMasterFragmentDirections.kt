/*
 * Builds the navigation request for wall_climbs_detail_action. It packs viewModelCacheKey under
 * the same key name that WallClimbsDetailFragmentArgs reads.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavDirections

import com.galvira.auroraboard.R

/**
 * The private constructor leaves the companion factory as the only entry point.
 */
class WallClimbsMasterFragmentDirections private constructor() {
    /**
     * This is hidden behind NavDirections, and its arguments getter builds a new Bundle on each
     * access.
     */
    private data class WallClimbsDetailAction(
        val viewModelCacheKey: String
    ) : NavDirections {
        override val actionId: Int = R.id.wall_climbs_detail_action

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("viewModelCacheKey", this.viewModelCacheKey)
                return result
            }
    }

    companion object {
        fun wallClimbsDetailAction(viewModelCacheKey: String): NavDirections =
                WallClimbsDetailAction(viewModelCacheKey)
    }
}
