/*
 * Builds argument-free NavDirections for the three explore navigation actions, reachable only
 * through the companion since the constructor is private; ExploreFragment uses the same action ids
 * but supplies its own argument bundles.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class ExploreFragmentDirections private constructor() {
    companion object {
        fun exploreUserAction(): NavDirections {
            return ActionOnlyNavDirections(R.id.explore_user_action)
        }

        fun exploreClimbAction(): NavDirections {
            return ActionOnlyNavDirections(R.id.explore_climb_action)
        }

        fun exploreCircuitAction(): NavDirections {
            return ActionOnlyNavDirections(R.id.explore_circuit_action)
        }
    }
}
