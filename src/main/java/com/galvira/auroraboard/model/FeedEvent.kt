/*
 * Parses activity feed JSON into FeedEvent objects and reads the notifications filter.
 * feedEventsFromJSONData dispatches each array element on its _type to a parser for that kind.
 * Ascents, likes and follows are parsed here, while user and climb entries reuse
 * profileFromJSONData and exploreClimbResultFromJSONData, so Profile and ExploreClimbResult must
 * also be FeedEvents. Each parser returns null when a required key or a nested object fails to
 * parse, and that event is left out of the list.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The interface is sealed, so every implementation lives in this module. createdAt is nullable
 * because climb entries may lack created_at.
 */
sealed interface FeedEvent {
    val createdAt: String?
}

@Throws(JSONException::class)
fun feedAscentFromJSONData(data: JSONObject): FeedAscent? {
    // All eight keys must be present, while is_mirror and comment are optional and default to
    // false and the empty string.
    if (
        data.has("uuid") &&
        data.has("angle") &&
        data.has("quality") &&
        data.has("difficulty") &&
        data.has("attempt_id") &&
        data.has("created_at") &&
        data.has("climb") &&
        data.has("user")
    ) {
        // A nested climb lacking uuid or name, or a user that profileFromJSONData rejects, drops
        // the whole ascent.
        val climb = exploreClimbResultFromJSONData(data.getJSONObject("climb"))
        val user = profileFromJSONData(data.getJSONObject("user"))
        if (climb != null && user != null) {
            return FeedAscent(
                uuid=data.getString("uuid"),
                angle=data.getInt("angle"),
                quality=data.getInt("quality"),
                difficulty=data.getInt("difficulty"),
                isMirror=if (data.has("is_mirror")) data.getBoolean("is_mirror") else false,
                attemptID=data.getInt("attempt_id"),
                comment=if (data.has("comment")) data.getString("comment") else "",
                createdAt=data.getString("created_at"),
                climb=climb,
                user=user
            )
        }
    }
    return null
}

@Throws(JSONException::class)
fun feedLikeFromJSONData(data: JSONObject): FeedLike? {
    // A like needs only uuid, created_at, climb and user, and follows the same nested-object rules
    // as ascents.
    if (
        data.has("uuid") &&
        data.has("created_at") &&
        data.has("climb") &&
        data.has("user")
    ) {
        val climb = exploreClimbResultFromJSONData(data.getJSONObject("climb"))
        val user = profileFromJSONData(data.getJSONObject("user"))
        if (climb != null && user != null) {
            return FeedLike(
                uuid=data.getString("uuid"),
                createdAt=data.getString("created_at"),
                climb=climb,
                user=user
            )
        }
    }
    return null
}

@Throws(JSONException::class)
fun feedFollowFromJSONData(data: JSONObject): FeedFollow? {
    // The state string is kept raw here rather than mapped to Follow.State. Both profiles must
    // parse for the event to be kept.
    if (
        data.has("uuid") &&
        data.has("created_at") &&
        data.has("state") &&
        data.has("followee") &&
        data.has("follower")
    ) {
        val followee = profileFromJSONData(data.getJSONObject("followee"))
        val follower = profileFromJSONData(data.getJSONObject("follower"))
        if (followee != null && follower != null) {
            return FeedFollow(
                uuid=data.getString("uuid"),
                createdAt=data.getString("created_at"),
                state=data.getString("state"),
                followee=followee,
                follower=follower
            )
        }
    }
    return null
}

@Throws(JSONException::class)
fun feedEventsFromJSONData(data: JSONArray): List<FeedEvent> {
    val events = mutableListOf<FeedEvent>()

    // getJSONObject throws JSONException for an element that is not an object, which aborts the
    // whole list rather than skipping that element.
    for (i in 0..<data.length()) {
        val element = data.getJSONObject(i)
        if (element.has("_type")) {
            when (element.getString("_type")) {
                "ascent" -> {
                    val event = feedAscentFromJSONData(element)
                    if (event != null) {
                        events.add(event)
                    }
                }

                "like" -> {
                    val event = feedLikeFromJSONData(element)
                    if (event != null) {
                        events.add(event)
                    }
                }

                "follow" -> {
                    val event = feedFollowFromJSONData(element)
                    if (event != null) {
                        events.add(event)
                    }
                }

                "user" -> {
                    val event = profileFromJSONData(element)
                    if (event != null) {
                        events.add(event)
                    }
                }

                "climb" -> {
                    val event = exploreClimbResultFromJSONData(element)
                    if (event != null) {
                        events.add(event)
                    }
                }
            }
        }
    }

    return events
}

@Throws(JSONException::class)
fun notificationsFilterFromJSON(data: JSONObject): NotificationsFilter {
    // A missing types key gives an empty set, and duplicates collapse through toSet. A missing
    // before key gives null.
    val types = if (data.has("types")) jsonArrayToListOfString(data.getJSONArray("types")).toSet() else setOf()
    return NotificationsFilter(
        before=if (data.has("before")) data.getString("before") else null,
        types=types
    )
}
