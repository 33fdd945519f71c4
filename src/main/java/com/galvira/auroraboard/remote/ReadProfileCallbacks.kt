/*
 * Reading a profile ends in the profile itself, a not-found call, or a failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Profile

interface ReadProfileCallbacks {
    fun onReadProfileSuccess(profile: Profile)
    fun onReadProfileNotFound()
    fun onReadProfileFailure()
}
