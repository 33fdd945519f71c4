package com.galvira.auroraboard.model

/**
 * An ascent or a bid (attempts) as the logbook lists it.
 */
interface LogbookItem {
    val uuid: String
    val userID: Int
    val climbUUID: String
    val angle: Int
    val isMirror: Boolean
    val bidCount: Int
    val comment: String
    val climbedAt: String
    val climbedOn: String
    var attemptCount: Int
    var sessionCount: Int
}
