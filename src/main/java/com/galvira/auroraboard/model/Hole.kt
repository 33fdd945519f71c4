/*
 * A hole with product, name, grid position and mirror links.
 */
package com.galvira.auroraboard.model

class Hole(
    val id: Int,
    val productId: Int,
    val name: String,
    val x: Int,
    val y: Int,
    val mirroredHoleId: Int?,
    val mirrorGroup: Int
)
