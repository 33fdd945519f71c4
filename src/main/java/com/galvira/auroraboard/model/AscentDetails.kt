/*
 * A plain holder for an ascent's fields, with climbedAt as a Date rather than a string and with no
 * wall UUID.
 */
package com.galvira.auroraboard.model

import java.util.Date

class AscentDetails(
    val uuid: String,
    val climbUUID: String,
    val angle: Int,
    val isMirror: Boolean,
    val userID: Int,
    val attemptID: Int,
    val bidCount: Int,
    val quality: Int,
    val difficulty: Int,
    val isBenchmark: Boolean,
    val comment: String,
    val climbedAt: Date
)
