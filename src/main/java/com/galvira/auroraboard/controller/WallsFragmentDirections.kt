/*
 * Wraps the wall climbs action id as NavDirections with no arguments, available only through the
 * companion factory.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class WallsFragmentDirections private constructor() {
    companion object {
        fun wallClimbsAction(): NavDirections =
                ActionOnlyNavDirections(R.id.wall_climbs_action)
    }
}
