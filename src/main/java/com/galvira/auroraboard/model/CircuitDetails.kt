/*
 * Holds the editable fields of a circuit, with a default for a new circuit and a value comparison.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.UUID

class CircuitDetails(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val isPublic: Boolean
) : Serializable {
    /**
     * The random UUID loses its hyphens, leaving 32 hex characters; the circuit is red and public.
     */
    constructor() : this(
        UUID.randomUUID().toString().replace("-", ""),
        "", "", "FF0000", true
    )

    /**
     * Compares all five fields by value.
     */
    fun equalsTo(other: CircuitDetails): Boolean {
        return uuid == other.uuid
                && name == other.name
                && description == other.description
                && color == other.color
                && isPublic == other.isPublic
    }
}
