/*
 * Exposes the one navigation action from the follows screen, an argument-free direction bound to
 * R.id.follows_user_action.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

public class FollowsFragmentDirections private constructor() {
  public companion object {
    public fun followsUserAction(): NavDirections =
        ActionOnlyNavDirections(R.id.follows_user_action)
  }
}
