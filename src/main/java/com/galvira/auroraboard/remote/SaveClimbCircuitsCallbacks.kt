/*
 * Reports whether saving a climb's circuits succeeded or failed, with no data.
 */
package com.galvira.auroraboard.remote

interface SaveClimbCircuitsCallbacks {
    fun onSaveClimbCircuitsSuccess()
    fun onSaveClimbCircuitsFailure()
}
