/*
 * Models a follow relationship between two user IDs, parsed from JSON whose state arrives as a
 * lowercase string. followFromJSONData requires four keys, then the secondary constructor turns
 * the state string into the enum through followStateFromString.
 */
package com.galvira.auroraboard.model

import org.json.JSONException
import org.json.JSONObject

class Follow(
    val uuid: String,
    val state: State,
    val followeeID: Int,
    val followerID: Int
) {

    enum class State {
        NONE,
        PENDING,
        ACCEPTED,
        DECLINED,
        BLOCKED,
        UNFOLLOWED
    }

    constructor(
        uuid: String,
        state: String,
        followeeID: Int,
        followerID: Int
    ) : this(
        uuid=uuid,
        state=followStateFromString(state),
        followeeID=followeeID,
        followerID=followerID
    )
}

/**
 * Matching is exact and case-sensitive, so "none", "Accepted" or any unknown value all map to
 * NONE.
 */
fun followStateFromString(state: String): Follow.State {
    return when (state) {
        "pending" -> Follow.State.PENDING
        "accepted" -> Follow.State.ACCEPTED
        "declined" -> Follow.State.DECLINED
        "blocked" -> Follow.State.BLOCKED
        "unfollowed" -> Follow.State.UNFOLLOWED
        else -> Follow.State.NONE
    }
}

@Throws(JSONException::class)
fun followFromJSONData(data: JSONObject): Follow? {
    // Returns null if any of the four keys is missing. A key that is present but has the wrong
    // type still throws.
    if (
        data.has("uuid") &&
        data.has("state") &&
        data.has("followee_id") &&
        data.has("follower_id")
    ) {
        return Follow(
            uuid=data.getString("uuid"),
            state=data.getString("state"),
            followeeID=data.getInt("followee_id"),
            followerID=data.getInt("follower_id")
        )
    }
    return null
}
