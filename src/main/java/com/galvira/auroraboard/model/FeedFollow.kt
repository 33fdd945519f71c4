/*
 * Holds a follow feed event linking the followee and follower profiles.
 */
package com.galvira.auroraboard.model

class FeedFollow(
    val uuid: String,
    override val createdAt: String?,
    val state: String,
    val followee: Profile,
    val follower: Profile
) : FeedEvent
