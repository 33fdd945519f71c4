/*
 * Refers to a climb in a circuit by its UUID alone.
 */
package com.galvira.auroraboard.model

class CircuitClimb(val uuid: String)
