/*
 * Serializable bid data that carries a full Climb instead of its UUID.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Date

class BidSeeds(
    val uuid: String,
    val climb: Climb,
    val angle: Int,
    val isMirror: Boolean,
    val bidCount: Int,
    val userID: Int,
    val comment: String,
    val climbedAt: Date
) : Serializable
