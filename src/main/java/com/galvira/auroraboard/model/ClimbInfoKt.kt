/*
 * Builds a ClimbInfo from an object holding "quality", "difficulty" and "ascents" arrays, passing
 * each element to the matching item parser. The whole result is null when any of the three keys is
 * missing. An item missing a required key is only skipped and does not fail the result. Quality
 * and difficulty items both become ClimbInfoBar and differ only in which key gives the first
 * value.
 */
@file:JvmName("ClimbInfoKt")

package com.galvira.auroraboard.model

import org.json.JSONObject

fun climbInfoFromJSONData(data: JSONObject): ClimbInfo? {
    // Input order is kept, and every array element must be an object because getJSONObject throws
    // otherwise.
    if (data.has("quality") && data.has("difficulty") && data.has("ascents")) {
        val qualityBars = mutableListOf<ClimbInfoBar>()
        val qualityBarsData = data.getJSONArray("quality")
        for (i in 0 until qualityBarsData.length()) {
            climbInfoQualityBarFromJSONData(qualityBarsData.getJSONObject(i))?.let {
                qualityBars += it
            }
        }
        val difficultyBars = mutableListOf<ClimbInfoBar>()
        val difficultyBarsData = data.getJSONArray("difficulty")
        for (i in 0 until difficultyBarsData.length()) {
            climbInfoDifficultyBarFromJSONData(difficultyBarsData.getJSONObject(i))?.let {
                difficultyBars += it
            }
        }
        val ascents = mutableListOf<ClimbInfoAscent>()
        val ascentsData = data.getJSONArray("ascents")
        for (i in 0 until ascentsData.length()) {
            climbInfoAscentFromJSONData(ascentsData.getJSONObject(i))?.let {
                ascents += it
            }
        }
        return ClimbInfo(qualityBars, difficultyBars, ascents)
    } else return null
}

fun climbInfoQualityBarFromJSONData(data: JSONObject): ClimbInfoBar? {
    // For example, {"quality":3,"count":5} gives ClimbInfoBar(3, 5). Without "count" the parser
    // returns null and the caller drops the item.
    return if (data.has("quality") && data.has("count"))
        ClimbInfoBar(data.getInt("quality"), data.getInt("count"))
    else null
}

fun climbInfoDifficultyBarFromJSONData(data: JSONObject): ClimbInfoBar? {
    return if (data.has("difficulty") && data.has("count"))
        ClimbInfoBar(data.getInt("difficulty"), data.getInt("count"))
    else null
}

/**
 * Every key except user_avatar_image is required. A missing avatar becomes null and does not drop
 * the ascent.
 */
fun climbInfoAscentFromJSONData(data: JSONObject): ClimbInfoAscent? {
    return if (
        data.has("user_id") &&
        data.has("user_username") &&
        data.has("angle") &&
        data.has("is_mirror") &&
        data.has("attempt_id") &&
        data.has("quality") &&
        data.has("difficulty") &&
        data.has("is_benchmark") &&
        data.has("comment") &&
        data.has("climbed_at")
    )
        ClimbInfoAscent(
            data.getInt("user_id"),
            data.getString("user_username"),
            if (data.has("user_avatar_image")) data.getString("user_avatar_image") else null,
            data.getInt("angle"),
            data.getBoolean("is_mirror"),
            data.getInt("attempt_id"),
            data.getInt("quality"),
            data.getInt("difficulty"),
            data.getBoolean("is_benchmark"),
            data.getString("comment"),
            data.getString("climbed_at")
        )
    else null
}
