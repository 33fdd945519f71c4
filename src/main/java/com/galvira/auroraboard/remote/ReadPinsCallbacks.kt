/*
 * Success receives the list of pins; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Pin

interface ReadPinsCallbacks {
    fun onReadPinsSuccess(pins: List<Pin>)
    fun onReadPinsFailure()
}
