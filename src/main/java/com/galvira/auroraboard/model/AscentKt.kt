/*
 * Turns logbook JSON into Ascent and Bid items and into an AscentsFilter. Each item parser checks
 * that its required keys are present and returns null if any is missing. logbookItemsFromJSONData
 * picks a parser from the "_type" field and silently drops entries that have no type, an unknown
 * type, or a parser result of null.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

fun ascentFromJSONData(data: JSONObject): Ascent? {
    // All eleven keys are required; bid_count is the only optional field here.
    if (!data.has("uuid") || !data.has("climb_uuid") || !data.has("angle") ||
        !data.has("is_mirror") || !data.has("user_id") || !data.has("attempt_id") ||
        !data.has("quality") || !data.has("difficulty") || !data.has("is_benchmark") ||
        !data.has("comment") || !data.has("climbed_at")) {
        return null
    }
    return Ascent(
        uuid = data.getString("uuid"),
        wallUUID = null,
        climbUUID = data.getString("climb_uuid"),
        angle = data.getInt("angle"),
        isMirror = data.getBoolean("is_mirror"),
        bidCount = if (data.has("bid_count")) data.getInt("bid_count") else 1,
        userID = data.getInt("user_id"),
        attemptId = data.getInt("attempt_id"),
        quality = data.getInt("quality"),
        difficulty = data.getInt("difficulty"),
        isBenchmark = data.getBoolean("is_benchmark"),
        comment = data.getString("comment"),
        climbedAt = data.getString("climbed_at")
    )
}

fun bidFromJSONData(data: JSONObject): Bid? {
    // Bids need only these six keys; bid_count defaults to 1 and comment defaults to "".
    if (!data.has("uuid") || !data.has("user_id") || !data.has("climb_uuid") ||
        !data.has("angle") || !data.has("is_mirror") || !data.has("climbed_at")) {
        return null
    }
    return Bid(
        uuid = data.getString("uuid"),
        userID = data.getInt("user_id"),
        climbUUID = data.getString("climb_uuid"),
        angle = data.getInt("angle"),
        isMirror = data.getBoolean("is_mirror"),
        bidCount = if (data.has("bid_count")) data.getInt("bid_count") else 1,
        comment = if (data.has("comment")) data.getString("comment") else "",
        climbedAt = data.getString("climbed_at")
    )
}

fun logbookItemsFromJSONData(data: JSONArray): List<LogbookItem> {
    val items: MutableList<LogbookItem> = mutableListOf()
    for (i in 0 until data.length()) {
        // getJSONObject throws on an element that is not an object, so one such element stops the
        // whole list rather than being skipped.
        val json = data.getJSONObject(i)
        if (json.has("_type")) {
            val type = json.getString("_type")
            if (type == "ascent") {
                ascentFromJSONData(json)?.let {
                    items.add(it)
                }
            } else if (type == "bid") {
                bidFromJSONData(json)?.let {
                    items.add(it)
                }
            }
        }
    }
    return items
}

fun ascentsFilterFromJSON(data: JSONObject): AscentsFilter {
    // An absent or unrecognised range, including "all", maps to ALL.
    val range: LogbookRange = if (data.has("range")) {
        when (data.getString("range")) {
            "day" -> LogbookRange.DAY
            "week" -> LogbookRange.WEEK
            "month" -> LogbookRange.MONTH
            "year" -> LogbookRange.YEAR
            else -> LogbookRange.ALL
        }
    } else LogbookRange.ALL
    return AscentsFilter(
        range = range
    )
}
