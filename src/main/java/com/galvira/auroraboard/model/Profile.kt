/*
 * Holds an immutable user profile whose optional sections stay null when the server omits them.
 * The two follow states are never null and default to NONE. A follow change produces a new
 * instance through the copy methods rather than editing this one.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Profile(
    val id: Int,
    val username: String,
    val name: String?,
    val emailAddress: String?,
    val avatar: String?,
    val isPublic: Boolean?,
    val isVerified: Boolean?,
    val instagramUsername: String?,
    override val createdAt: String?,
    val logbook: ProfileLogbook?,
    val betaLinks: ProfileBetaLinks?,
    val circuits: List<ProfileCircuit>?,
    val gym: Gym?,
    val walls: List<Wall>?,
    val social: ProfileSocial?,
    val followeeState: Follow.State,
    val followerState: Follow.State
) : ProfileItem, ExploreResult, FeedEvent, Serializable {
    /**
     * Builds a bare profile from id and username only, with every optional field null and both
     * follow states NONE.
     */
    constructor(id: Int, username: String) : this(
        id,
        username,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        Follow.State.NONE,
        Follow.State.NONE
    )

    /**
     * Returns a copy with only followeeState replaced; the parameter shadows the property, so
     * every other argument comes from this instance.
     */
    fun newWithFolloweeState(followeeState: Follow.State): Profile {
        return Profile(
            id,
            username,
            name,
            emailAddress,
            avatar,
            isPublic,
            isVerified,
            instagramUsername,
            createdAt,
            logbook,
            betaLinks,
            circuits,
            gym,
            walls,
            social,
            followeeState,
            followerState
        )
    }

    /**
     * Returns a copy with only followerState replaced. All other fields, including followeeState,
     * carry over unchanged.
     */
    fun newWithFollowerState(followerState: Follow.State): Profile {
        return Profile(
            id,
            username,
            name,
            emailAddress,
            avatar,
            isPublic,
            isVerified,
            instagramUsername,
            createdAt,
            logbook,
            betaLinks,
            circuits,
            gym,
            walls,
            social,
            followeeState,
            followerState
        )
    }
}
