/*
 * A completed ascent shown as a logbook item. Its values are fixed at construction, except for
 * attempt, session and flash fields that are filled in later and start at 0 or false.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Ascent(
    override val uuid: String,
    val wallUUID: String?,
    override val climbUUID: String,
    override val angle: Int,
    override val isMirror: Boolean,
    override val bidCount: Int,
    override val userID: Int,
    val attemptId: Int,
    val quality: Int,
    val difficulty: Int,
    val isBenchmark: Boolean,
    override val comment: String,
    override val climbedAt: String
): LogbookItem, Serializable {
    /**
     * Takes the text before the first space of climbedAt, or the whole string if it has no space.
     */
    override val climbedOn get() =
        climbedAt.split(" ")[0]

    override var attemptCount: Int = 0
    override var sessionCount: Int = 0
    var flash = false
}
