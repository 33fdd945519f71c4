/*
 * Success receives the list of followed profiles; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Profile

interface ReadUserFollowsCallbacks {
    fun onReadUserFollowsSuccess(profiles: List<Profile>)
    fun onReadUserFollowsFailure()
}
