/*
 * Builds Circuit objects from JSON and maps raw hex colors to display colors. circuitFromJSONData
 * collects climb UUIDs, parses the nested user through profileFromJSONData, and returns null when
 * no profile results.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

/**
 * Replaces black with gray and pure blue with a lighter blue; any other value is returned
 * unchanged.
 */
fun mapCircuitColorToDisplayColor(color: String): String {
    var color = color
    if (color == "000000") {
        color = "808080"
    } else if (color == "0000FF") {
        color = "0080FF"
    }
    return color
}

fun circuitFromJSONData(data: JSONObject): Circuit? {
    val climbs = mutableListOf<CircuitClimb>()
    // A missing climbs key gives an empty list, and entries without a uuid are skipped.
    if (data.has("climbs")) {
        val climbsData = data.getJSONArray("climbs")
        for (i in 0 until climbsData.length()) {
            val climbData = climbsData.getJSONObject(i)
            if (climbData.has("uuid")) {
                val climbUUID = climbData.getString("uuid")
                climbs.add(CircuitClimb(climbUUID))
            }
        }
    }

    // getJSONObject throws JSONException when user is absent, so unlike climbs this key is
    // required.
    val userData = data.getJSONObject("user")
    val user = profileFromJSONData(userData)
    if (user != null) {

        // Only black is remapped here
        val color = data.getString("color").let { if (it == "000000") "808080" else it }
        val uuid = data.getString("uuid")
        // Only the name and description are trimmed; the other strings are kept as given.
        val name = data.getString("name").trim()
        val description = data.getString("description").trim()
        val isPublic = data.getBoolean("is_public")
        val isListed = data.getBoolean("is_listed")
        val createdAt = data.getString("created_at")
        return Circuit(uuid, name, description, color, isPublic, isListed, createdAt, climbs, user)
    }
    return null
}

class Circuit(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val isPublic: Boolean,
    val isListed: Boolean,
    val createdAt: String,
    val climbs: List<CircuitClimb>,
    val user: Profile
)
