/*
 * Helpers for the climb-setting view models: a whitespace-only text check, a case-insensitive word
 * filter, route frame-count limits, parsing of a comma-separated frame list, and grouping of climb
 * placements into one compressed entry per climb, placement and role.
 */
package com.galvira.auroraboard.viewmodel

import com.galvira.auroraboard.model.ClimbPlacement

/**
 * Empty text counts as blank, and the scan stops at the first non-whitespace character, so "  a"
 * gives false.
 */
internal fun CharSequence.isBlank(): Boolean {
    if (this.length == 0) {
        return true
    }
    for (c in this) {
        if (!c.isWhitespace()) {
            return false
        }
    }
    return true
}

/**
 * Matches substrings anywhere in the lowercased text, so a listed word inside a longer word also
 * returns true.
 */
internal fun String.isVulgar(): Boolean {
    // Case-insensitive check against a small, non-comprehensive list of vulgar words.
    val vulgars = listOf("fuck", "cunt", "cocksucker", "shit")
    val lower = this.lowercase()
    vulgars.forEach {
        if (lower.contains(it)) {
            return true
        }
    }
    return false
}

internal val magicMinNumberOfFramesInRoute = 5
internal val magicMaxNumberOfFramesInRoute = 100
internal val magicStartFinishMin = 1
internal val magicStartFinishMax = 2

/**
 * Each comma-separated piece must parse as an Int or toInt throws NumberFormatException; an empty
 * input splits into one empty piece, which also throws.
 */
internal fun decompressFrames(compressedFrames: String): List<Int> {
    val result = mutableListOf<Int>()
    compressedFrames.split(",").iterator().forEach {
        result.add(it.toInt())
    }
    return result
}

/**
 * Placements sharing climbUUID, placementId and roleId collapse into one entry whose frames are
 * added in input order, so (A,1,2,frame 10) and (A,1,2,frame 20) give one entry that got
 * addFrame(10) then addFrame(20); the map keeps first-seen order, so output follows the first
 * occurrence of each key.
 */
internal fun compressClimbPlacements(climbPlacements: List<ClimbPlacement>): List<CompressedClimbPlacement> {
    val definition = mutableMapOf<String, CompressedClimbPlacement>()
    climbPlacements.iterator().forEach {
        val key = it.climbUUID + '_' + it.placementId + '_' + it.roleId
        var compressedClimbPlacement = definition[key]
        if (compressedClimbPlacement == null) {
            compressedClimbPlacement = CompressedClimbPlacement(climbUUID = it.climbUUID, placementId = it.placementId, roleId = it.roleId)
        }
        compressedClimbPlacement.addFrame(it.frame)
        definition[key] = compressedClimbPlacement
    }
    return definition.values.toList()
}
