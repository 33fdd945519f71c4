/*
 * Climb entry in explore results that also serves as a feed event.
 */
package com.galvira.auroraboard.model

class ExploreClimbResult(
    val uuid: String,
    val name: String,
    override val createdAt: String?,
    val user: Profile?,
): ExploreResult, FeedEvent
