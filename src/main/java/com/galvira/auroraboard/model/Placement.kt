/*
 * A placement's id with its layout, hole, hold, rotation and an optional default role id.
 */
package com.galvira.auroraboard.model

class Placement(
    val id: Int,
    val layoutId: Int,
    val holeId: Int,
    val holdId: Int,
    val rotation: Int,
    val defaultPlacementRoleId: Int?
)
