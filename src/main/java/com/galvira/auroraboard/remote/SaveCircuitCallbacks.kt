/*
 * Success receives the saved CircuitDetails; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.CircuitDetails

interface SaveCircuitCallbacks {
    fun onSaveCircuitSuccess(details: CircuitDetails)
    fun onSaveCircuitFailure()
}
