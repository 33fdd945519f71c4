/*
 * Turns JSON objects from explore search results into typed model objects, keeping only items
 * whose required keys are present. exploreResultsFromJSONData walks an array and picks a parser by
 * each element's _type: climb and circuit go to the two parsers here, and user goes to
 * profileFromJSONData. A parser returns null when keys are missing, and the caller drops those
 * nulls. A key that is present but holds the wrong JSON type still throws JSONException.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only uuid and name are required. A missing created_at or user becomes null, and so does a user
 * object that profileFromJSONData rejects; in both cases the climb is still kept.
 */
@Throws(JSONException::class)
fun exploreClimbResultFromJSONData(data: JSONObject): ExploreClimbResult? {
    if (data.has("uuid") && data.has("name")) {
        val profile = if (data.has("user")) profileFromJSONData(data.getJSONObject("user")) else null
        return ExploreClimbResult(
            uuid=data.getString("uuid"),
            name=data.getString("name"),
            createdAt=if (data.has("created_at")) data.getString("created_at") else null,
            user=profile
        )
    }
    return null
}

@Throws(JSONException::class)
fun exploreCircuitResultFromJSONData(data: JSONObject): ExploreCircuitResult? {
    if (
        data.has("uuid") &&
        data.has("name") &&
        data.has("description") &&
        data.has("color") &&
        data.has("count") &&
        data.has("created_at") &&
        data.has("user")
    ) {
        // Unlike climbs, a circuit whose user cannot be parsed is discarded entirely.
        val profile = profileFromJSONData(data.getJSONObject("user"))
        var color = data.getString("color")
        // Black circuits are shown in grey
        if (color == "000000") {
            color = "808080"
        }
        if (profile != null) {
            return ExploreCircuitResult(
                uuid=data.getString("uuid"),
                name=data.getString("name"),
                description=data.getString("description"),
                color=color,
                count=data.getInt("count"),
                createdAt=data.getString("created_at"),
                user=profile
            )
        }
    }
    return null
}

@Throws(JSONException::class)
fun exploreResultsFromJSONData(data: JSONArray): List<ExploreResult> {
    val results = mutableListOf<ExploreResult>()

    for (i in 0..<data.length()) {
        val element = data.getJSONObject(i)
        // Elements without _type, or with a _type other than these three, are skipped silently.
        if (element.has("_type")) {
            when (element.getString("_type")) {
                "climb" -> {
                    val result = exploreClimbResultFromJSONData(element)
                    if (result != null) {
                        results.add(result)
                    }
                }

                "circuit" -> {
                    val result = exploreCircuitResultFromJSONData(element)
                    if (result != null) {
                        results.add(result)
                    }
                }

                "user" -> {
                    val result = profileFromJSONData(element)
                    if (result != null) {
                        results.add(result)
                    }
                }
            }
        }
    }

    return results
}

interface ExploreResult
