/*
 * Reading a circuit ends in the circuit itself, a not-found call, or a failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Circuit

interface ReadCircuitCallbacks {
    fun onReadCircuitSuccess(circuit: Circuit)
    fun onReadCircuitNotFound()
    fun onReadCircuitFailure()
}
