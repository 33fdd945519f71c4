/*
 * Holds a climb-list filter as an immutable value and converts it to and from a JSONObject. Each
 * field has its own top-level default. climbFilterFromJSON uses that default for every absent key,
 * and toData leaves out only null nullable fields. A filter written by toData and read back
 * therefore compares equal under data-class equality. The newChanging functions each return a
 * one-field copy, and isActiveAdvanced compares against a copy that keeps only the name.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The ClimbFilter constructor and climbFilterFromJSON share these defaults, so changing one
 * changes both a new filter and what a missing JSON key reads as. It also changes what
 * isActiveAdvanced treats as inactive.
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
/**
 * The three empty circuit lists come from listOf, so they are read-only and shared by every filter
 * built without those values.
 */
internal val defaultAnyOfCircuitUUIDs = listOf<String>()
internal val defaultAllOfCircuitUUIDs = listOf<String>()
internal val defaultNoneOfCircuitUUIDs = listOf<String>()
/**
 * A null bound is never written by toData, so it reads back as this same null default.
 */
internal val defaultMinDifficulty: Int? = null
internal val defaultMaxDifficulty: Int? = null
internal val defaultSort = "best"

/**
 * Copies the strings into a new array in list order; an empty list gives an empty array.
 */
fun listOfStringToJSONArray(a: List<String>) : JSONArray {
    val arr = JSONArray()
    for (i in a) { arr.put(i) }
    return arr
}

/**
 * Reverses listOfStringToJSONArray in the same order, so the result has exactly a.length()
 * entries.
 */
fun jsonArrayToListOfString(a: JSONArray) : List<String> {
    val arr = mutableListOf<String>()
    for (i in 0 until a.length()) {
        arr.add(a.getString(i))
    }
    return arr
}

/**
 * A present key is read with the typed getter for its field, and an absent key takes the matching
 * default. For example, {"sort":"x"} gives a filter equal to ClimbFilter(sort = "x"). A value the
 * getter cannot convert makes it throw JSONException instead of falling back.
 */
fun climbFilterFromJSON(data: JSONObject): ClimbFilter {
    // A present circuit key must hold an array, because getJSONArray throws for any other value.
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

/**
 * A wall's climb list filter. climbName is the search field; every other field is "advanced"
 * (the search screen's filter and sort).
 */
data class ClimbFilter(
    val climbName: String? = defaultClimbName,
    val setterName: String? = defaultSetterName,
    val includeBoulders: Boolean = defaultIncludeBoulders,
    val includeRoutes: Boolean = defaultIncludeRoutes,
    val includeEstablisheds: Boolean = defaultIncludeEstablisheds,
    val includeProjects: Boolean = defaultIncludeProjects,
    val includeDrafts: Boolean = defaultIncludeDrafts,
    val includeClimbedClimbs: Boolean = defaultIncludeClimbedClimbs,
    val includeAttemptedClimbs: Boolean = defaultIncludeAttemptedClimbs,
    val includeUnattemptedClimbs: Boolean = defaultIncludeUnattemptedClimbs,
    val requireLike: Boolean = defaultRequireLike,
    val includeBlocked: Boolean = defaultIncludeBlocked,
    val requireBetaLinks: Boolean = defaultRequireBetaLinks,
    val requireTall: Boolean = defaultRequireTall,
    val requireBenchmark: Boolean = defaultRequireBenchmark,
    val anyOfCircuitUUIDs: List<String> = defaultAnyOfCircuitUUIDs,
    val allOfCircuitUUIDs: List<String> = defaultAllOfCircuitUUIDs,
    val noneOfCircuitUUIDs: List<String> = defaultNoneOfCircuitUUIDs,
    val minDifficulty: Int? = defaultMinDifficulty,
    val maxDifficulty: Int? = defaultMaxDifficulty,
    val sort: String = defaultSort,
) {
    /**
     * The keys climbFilterFromJSON reads; null values are left out so they read back as defaults.
     */
    fun toData(): JSONObject = JSONObject().apply {
        climbName?.let { put("climb_name", it) }
        setterName?.let { put("setter_name", it) }
        // Booleans are written even when they equal their defaults, so a saved filter fully sets
        // every switch when read back.
        put("include_boulders", includeBoulders)
        put("include_routes", includeRoutes)
        put("include_establisheds", includeEstablisheds)
        put("include_projects", includeProjects)
        put("include_drafts", includeDrafts)
        put("include_climbed_climbs", includeClimbedClimbs)
        put("include_attempted_climbs", includeAttemptedClimbs)
        put("include_unattempted_climbs", includeUnattemptedClimbs)
        put("require_like", requireLike)
        put("include_blocked", includeBlocked)
        put("require_beta_links", requireBetaLinks)
        put("require_tall", requireTall)
        put("require_benchmark", requireBenchmark)
        // Circuit lists are always written, even when empty, so the reader takes the array path
        // and gets an equal empty list.
        put("any_of_circuit_uuids", listOfStringToJSONArray(anyOfCircuitUUIDs))
        put("all_of_circuit_uuids", listOfStringToJSONArray(allOfCircuitUUIDs))
        put("none_of_circuit_uuids", listOfStringToJSONArray(noneOfCircuitUUIDs))
        // The difficulty bounds are written only when set, matching the has() checks on read.
        minDifficulty?.let { put("min_difficulty", it) }
        maxDifficulty?.let { put("max_difficulty", it) }
        // Sort can't be null, so it is always written and always read back as it was.
        put("sort", sort)
    }

    /**
     * Only climbName is carried over, so every other field returns to its default. For example,
     * name "a" with sort "x" becomes ClimbFilter(climbName = "a").
     */
    fun newWithAdvancedDefaults(): ClimbFilter = ClimbFilter(climbName = climbName)

    /**
     * Equality checks every field, with lists compared by content. So minDifficulty = 10 makes
     * this true, while changing only climbName leaves it false.
     */
    fun isActiveAdvanced(): Boolean = this != newWithAdvancedDefaults()

    /**
     * Each newChanging function copies one field and never modifies the receiver, so callers must
     * keep the returned filter.
     */
    fun newChangingClimbName(v: String?) = copy(climbName = v)
    fun newChangingSetterName(v: String?) = copy(setterName = v)
    fun newChangingMinDifficulty(v: Int?) = copy(minDifficulty = v)
    fun newChangingMaxDifficulty(v: Int?) = copy(maxDifficulty = v)
    fun newChangingIncludeBoulders(v: Boolean) = copy(includeBoulders = v)
    fun newChangingIncludeRoutes(v: Boolean) = copy(includeRoutes = v)
    fun newChangingIncludeEstablisheds(v: Boolean) = copy(includeEstablisheds = v)
    fun newChangingIncludeProjects(v: Boolean) = copy(includeProjects = v)
    fun newChangingIncludeDrafts(v: Boolean) = copy(includeDrafts = v)
    fun newChangingIncludeClimbedClimbs(v: Boolean) = copy(includeClimbedClimbs = v)
    fun newChangingIncludeAttemptedClimbs(v: Boolean) = copy(includeAttemptedClimbs = v)
    fun newChangingIncludeUnattemptedClimbs(v: Boolean) = copy(includeUnattemptedClimbs = v)
    fun newChangingRequireLike(v: Boolean) = copy(requireLike = v)
    fun newChangingIncludeBlocked(v: Boolean) = copy(includeBlocked = v)
    fun newChangingRequireBetaLinks(v: Boolean) = copy(requireBetaLinks = v)
    fun newChangingRequireTall(v: Boolean) = copy(requireTall = v)
    fun newChangingRequireBenchmark(v: Boolean) = copy(requireBenchmark = v)
    fun newChangingAnyOfCircuitUUIDs(v: List<String>) = copy(anyOfCircuitUUIDs = v)
    fun newChangingAllOfCircuitUUIDs(v: List<String>) = copy(allOfCircuitUUIDs = v)
    fun newChangingNoneOfCircuitUUIDs(v: List<String>) = copy(noneOfCircuitUUIDs = v)
    fun newChangingSort(v: String) = copy(sort = v)
}
