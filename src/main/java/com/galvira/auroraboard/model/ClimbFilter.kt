package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Defaults that climbFilterFromJSON uses whenever a key is absent from the JSON.
 */
internal val defaultClimbName: String? = null
internal val defaultSetterName: String? = null
internal val defaultIncludeBoulders = true
internal val defaultIncludeRoutes = true
internal val defaultIncludeEstablisheds = true
internal val defaultIncludeProjects = true
internal val defaultIncludeDrafts = true
internal val defaultIncludeClimbedClimbs = true
internal val defaultIncludeAttemptedClimbs = true
internal val defaultIncludeUnattemptedClimbs = true
internal val defaultRequireLike = false
internal val defaultIncludeBlocked = false
internal val defaultRequireBetaLinks = false
internal val defaultRequireTall = false
internal val defaultRequireBenchmark = false
internal val defaultAnyOfCircuitUUIDs = listOf<String>()
internal val defaultAllOfCircuitUUIDs = listOf<String>()
internal val defaultNoneOfCircuitUUIDs = listOf<String>()
internal val defaultMinDifficulty: Int? = null
internal val defaultMaxDifficulty: Int? = null
internal val defaultSort = "best"

/**
 * Copies the elements in order, so an empty list gives an empty array.
 */
fun listOfStringToJSONArray(a: List<String>) : JSONArray {
    val arr = JSONArray()
    for (i in a) { arr.put(i) }
    return arr
}

/**
 * Keeps element order, and an empty array gives an empty list.
 */
fun jsonArrayToListOfString(a: JSONArray) : List<String> {
    val arr = mutableListOf<String>()
    for (i in 0 until a.length()) {
        arr.add(a.getString(i))
    }
    return arr
}

/**
 * A key is read only when has() finds it. An absent key takes its default, but a present key of
 * the wrong type throws JSONException instead of falling back.
 */
fun climbFilterFromJSON(data: JSONObject): ClimbFilter {
    // The three circuit lists each fall back to their own empty default when their key is absent.
    val anyOfCircuitUUIDs =
        if (data.has("any_of_circuit_uuids"))
            jsonArrayToListOfString(data.getJSONArray("any_of_circuit_uuids"))
        else
            defaultAnyOfCircuitUUIDs
    val allOfCircuitUUIDs =
        if (data.has("all_of_circuit_uuids"))
            jsonArrayToListOfString(data.getJSONArray("all_of_circuit_uuids"))
        else
            defaultAllOfCircuitUUIDs
    val noneOfCircuitUUIDs =
        if (data.has("none_of_circuit_uuids"))
            jsonArrayToListOfString(data.getJSONArray("none_of_circuit_uuids"))
        else
            defaultNoneOfCircuitUUIDs
    return ClimbFilter(
        climbName = if (data.has("climb_name")) data.getString("climb_name") else defaultClimbName,
        setterName = if (data.has("setter_name")) data.getString("setter_name") else defaultSetterName,
        includeBoulders = if (data.has("include_boulders")) data.getBoolean("include_boulders") else defaultIncludeBoulders,
        includeRoutes = if (data.has("include_routes")) data.getBoolean("include_routes") else defaultIncludeRoutes,
        includeEstablisheds = if (data.has("include_establisheds")) data.getBoolean("include_establisheds") else defaultIncludeEstablisheds,
        includeProjects = if (data.has("include_projects")) data.getBoolean("include_projects") else defaultIncludeProjects,
        includeDrafts = if (data.has("include_drafts")) data.getBoolean("include_drafts") else defaultIncludeDrafts,
        includeClimbedClimbs = if (data.has("include_climbed_climbs")) data.getBoolean("include_climbed_climbs") else defaultIncludeClimbedClimbs,
        includeAttemptedClimbs = if (data.has("include_attempted_climbs")) data.getBoolean("include_attempted_climbs") else defaultIncludeUnattemptedClimbs,
        includeUnattemptedClimbs = if (data.has("include_unattempted_climbs")) data.getBoolean("include_unattempted_climbs") else defaultIncludeUnattemptedClimbs,
        requireLike = if (data.has("require_like")) data.getBoolean("require_like") else defaultRequireLike,
        includeBlocked = if (data.has("include_blocked")) data.getBoolean("include_blocked") else defaultIncludeBlocked,
        requireBetaLinks = if (data.has("require_beta_links")) data.getBoolean("require_beta_links") else defaultRequireBetaLinks,
        requireTall = if (data.has("require_tall")) data.getBoolean("require_tall") else defaultRequireTall,
        requireBenchmark = if (data.has("require_benchmark")) data.getBoolean("require_benchmark") else defaultRequireBenchmark,
        anyOfCircuitUUIDs = anyOfCircuitUUIDs,
        allOfCircuitUUIDs = allOfCircuitUUIDs,
        noneOfCircuitUUIDs = noneOfCircuitUUIDs,
        minDifficulty = if (data.has("min_difficulty")) data.getInt("min_difficulty") else defaultMinDifficulty,
        maxDifficulty = if (data.has("max_difficulty")) data.getInt("max_difficulty") else defaultMaxDifficulty,
        sort = if (data.has("sort")) data.getString("sort") else defaultSort
    )
}
