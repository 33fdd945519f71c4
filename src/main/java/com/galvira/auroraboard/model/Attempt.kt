/*
 * An attempt option with its id, display position and name.
 */
package com.galvira.auroraboard.model

class Attempt(
    val id: Int,
    val position: Int,
    val name: String
)
