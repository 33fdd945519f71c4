/*
 * Serializable record of one placement's role within one frame of a climb.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ClimbPlacement(
    val climbUUID: String,
    val placementId: Int,
    val frame: Int,
    val roleId: Int,
) : Serializable
