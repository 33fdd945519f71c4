/*
 * Reports whether delisting a circuit succeeded or failed; neither outcome carries data.
 */
package com.galvira.auroraboard.remote

interface DelistCircuitCallbacks {
    fun onDelistCircuitSuccess()
    fun onDelistCircuitFailure()
}
