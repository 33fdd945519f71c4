/*
 * Holds Int request codes 0 to 6, one per search setting, plus two helpers for the search screen.
 * mapSort turns a sort key into a label from string resources, and populateSomeCircuitChips
 * narrows the known circuits to the selected ones before handing them to populateCircuitChips.
 */
@file:JvmName("SearchFragmentKt")

package com.galvira.auroraboard.controller

import android.content.res.Resources
import android.view.ViewGroup
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails

internal const val REQUEST_ALL_OF_CIRCUIT_UUIDS = 4

internal const val REQUEST_ANY_OF_CIRCUIT_UUIDS = 3

internal const val REQUEST_MAX_DIFFICULTY = 2

internal const val REQUEST_MIN_DIFFICULTY = 1

internal const val REQUEST_NONE_OF_CIRCUIT_UUIDS = 5

internal const val REQUEST_SETTER_NAME = 0

internal const val REQUEST_SORT = 6

/**
 * Transform a SearchClimbs sort string into an almost user-friendly string with a few
 * translations. Unknown sort strings are returned unchanged.
 */

internal fun mapSort(sort: String, resources: Resources): String = when (sort) {
    "easiest" -> resources.getString(R.string.easiest)
    "most_repeats" -> resources.getString(R.string.most_repeats)
    "newest" -> resources.getString(R.string.newest)
    "oldest" -> resources.getString(R.string.oldest)
    "random" -> resources.getString(R.string.random)
    "least_repeats" -> resources.getString(R.string.least_repeats)
    "best" -> resources.getString(R.string.best)
    "hardest" -> resources.getString(R.string.hardest)
    else -> sort
}


internal fun populateSomeCircuitChips(
    root: ViewGroup,
    circuits: List<CircuitDetails>,
    selectedCircuitUUIDs: List<String>
) {
    // Output follows the order of selectedCircuitUUIDs, not of circuits. UUIDs with no matching
    // circuit are dropped, and a repeated UUID gives a repeated chip. For example, selected ["b",
    // "x", "a"] with circuits a and b gives [b, a].
    populateCircuitChips(root, selectedCircuitUUIDs.mapNotNull { uuid ->
        circuits.firstOrNull { it.uuid == uuid }
    })
}
