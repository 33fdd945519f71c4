/*
 * Holds a user's report message about a climb, keyed by user ID and climb UUID.
 */
package com.galvira.auroraboard.model

class ClimbReport(
    val userID: Int,
    val climbUUID: String,
    val message: String,
)
