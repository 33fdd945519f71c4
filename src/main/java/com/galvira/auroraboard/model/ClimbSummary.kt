/*
 * Summary of a climb's listing data, from which the climb type is derived by its frame count.
 */
package com.galvira.auroraboard.model

class ClimbSummary(
    val uuid: String,
    val layoutId: Int,
    val setterId: Int,
    val setterUsername: String,
    val name: String,
    val description: String,
    val angle: Int?,
    val framesCount: Int,
    val framesPace: Int,
    val isDraft: Boolean,
    val isListed: Boolean,
    val createdAt: String
) {
    /**
     * More than one frame makes a route; a frames count of one, zero or less makes a boulder.
     */
    val type: ClimbType get() = if (framesCount > 1) ClimbType.Route else ClimbType.Boulder
    val isRoute get() = type == ClimbType.Route
}
