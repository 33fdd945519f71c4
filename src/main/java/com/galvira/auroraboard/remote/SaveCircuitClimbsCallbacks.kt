/*
 * Reports whether saving a circuit's climbs succeeded or failed, with no data.
 */
package com.galvira.auroraboard.remote

interface SaveCircuitClimbsCallbacks {
    fun onSaveCircuitClimbsSuccess()
    fun onSaveCircuitClimbsFailure()
}
