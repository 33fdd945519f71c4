/*
 * Holds one parsed ascent feed event, with its climb and the user who logged it.
 */
package com.galvira.auroraboard.model

class FeedAscent(
    val uuid: String,
    val angle: Int,
    var quality: Int,
    var difficulty: Int,
    val isMirror: Boolean,
    val attemptID: Int,
    var comment: String,
    override val createdAt: String?,
    val climb: ExploreClimbResult,
    val user: Profile
) : FeedEvent
