/*
 * Builds the argument-free navigation action to gyms_user_action; the class itself cannot be
 * instantiated.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

@Suppress("UNUSED", "CanBeParameter")
class GymsFragmentDirections private constructor() {
    companion object {
        fun gymsUserAction(): NavDirections = ActionOnlyNavDirections(R.id.gyms_user_action)
    }
}
