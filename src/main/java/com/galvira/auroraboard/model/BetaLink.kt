/*
 * A beta link for a climb, with optional username, angle and thumbnail, a listed flag and a
 * creation time string.
 */
package com.galvira.auroraboard.model

class BetaLink(
    val climbUUID: String,
    val link: String,
    val foreignUsername: String?,
    val angle: Int?,
    val thumbnail: String?,
    val isListed: Boolean,
    val createdAt: String
)
