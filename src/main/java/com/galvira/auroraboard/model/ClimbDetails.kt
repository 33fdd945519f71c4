/*
 * Climb fields without the setter name, edges, listing flag or creation time.
 */
package com.galvira.auroraboard.model

class ClimbDetails(
    val uuid: String,
    val layoutId: Int,
    val setterId: Int,
    val name: String,
    val description: String,
    val placements: Set<ClimbPlacement>,
    val angle: Int?,
    val framesCount: Int,
    val framesPace: Int,
    val isDraft: Boolean
)
