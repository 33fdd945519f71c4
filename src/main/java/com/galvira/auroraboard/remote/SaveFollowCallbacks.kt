/*
 * Success receives the saved Follow; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Follow

interface SaveFollowCallbacks {
    fun onSaveFollowSuccess(follow: Follow)
    fun onSaveFollowFailure()
}
