/*
 * Reports whether delisting a bid succeeded or failed; neither outcome carries data.
 */
package com.galvira.auroraboard.remote

interface DelistBidCallbacks {
    fun onDelistBidSuccess()
    fun onDelistBidFailure()
}
