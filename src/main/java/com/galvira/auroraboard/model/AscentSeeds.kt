/*
 * Prefilled values for saving an ascent. It holds the full Climb, and unlike Ascent its quality
 * and difficulty are nullable as required by AscentSavable.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Date

class AscentSeeds(
    val uuid: String,
    val climb: Climb,
    val angle: Int,
    val isMirror: Boolean,
    val userID: Int,
    val attemptId: Int,
    val bidCount: Int,
    override val quality: Int?,
    override val difficulty: Int?,
    val isBenchmark: Boolean,
    val comment: String,
    val climbedAt: Date
): AscentSavable, Serializable
