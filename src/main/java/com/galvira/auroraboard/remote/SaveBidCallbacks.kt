/*
 * Success receives the saved BidDetails; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.BidDetails

interface SaveBidCallbacks {
    fun onSaveBidSuccess(details: BidDetails)
    fun onSaveBidFailure()
}
