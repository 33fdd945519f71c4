/*
 * Exposes the navigation action from this screen to a climb, as directions that carry no
 * arguments.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galvira.auroraboard.R

class UserBetaLinksFragmentDirections private constructor() {
  companion object {
    fun userBetaLinksClimbAction(): NavDirections =
        ActionOnlyNavDirections(R.id.user_beta_links_climb_action)
  }
}
