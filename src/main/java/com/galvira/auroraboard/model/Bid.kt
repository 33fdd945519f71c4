/*
 * Holds one logbook entry for a climb and exposes its fields through LogbookItem.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Bid(
    override val uuid: String,
    override val userID: Int,
    override val climbUUID: String,
    override val angle: Int,
    override val isMirror: Boolean,
    override val bidCount: Int,
    override val comment: String,
    override val climbedAt: String
) : LogbookItem, Serializable {
    /**
     * Takes the text before the first space of climbedAt; if there is no space, the whole string
     * is returned.
     */
    override val climbedOn: String
        get() = climbedAt.split(" ")[0]

    override var attemptCount: Int = 0

    override var sessionCount: Int = 0
}
