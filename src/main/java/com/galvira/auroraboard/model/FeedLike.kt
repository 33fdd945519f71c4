/*
 * Holds a like feed event: which user liked which climb.
 */
package com.galvira.auroraboard.model

class FeedLike(
    val uuid: String,
    override val createdAt: String?,
    val climb: ExploreClimbResult,
    val user: Profile
) : FeedEvent
