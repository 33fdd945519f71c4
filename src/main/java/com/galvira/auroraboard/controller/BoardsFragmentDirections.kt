/*
 * Provides the two navigation actions from the boards screen, each wrapping its action ID in
 * ActionOnlyNavDirections with no arguments; the private constructor leaves only these companion
 * functions.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

/** Boards fragment directions. */
class BoardsFragmentDirections private constructor() {
    companion object {
        fun boardsUserAction(): NavDirections = ActionOnlyNavDirections(R.id.boards_user_action)
        fun wallClimbsAction(): NavDirections = ActionOnlyNavDirections(R.id.wall_climbs_action)
    }
}
