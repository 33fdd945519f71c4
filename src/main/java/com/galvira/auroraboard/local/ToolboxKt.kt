/*
 * Stores per-user frame pace values for each climb, and per-user toolbox unit choices, in
 * SharedPreferences under keys built from the user id and the climb UUID. The save, read and
 * delete functions for frame pace each build the same key string separately, so a change to one
 * must be made in all three. Every write calls commit(), which writes synchronously.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.view.ToolboxUnits

fun sharedPreferencesSaveFramesPace(
    sharedPreferences: SharedPreferences,
    framesPace: Int,
    userId: Int,
    climbUUID: String
) {
    // Paces of zero or less are never written, which keeps them consistent with the read side,
    // where 0 or less means no value.
    if (framesPace <= 0) {
        return
    }
    sharedPreferences.edit().apply {
        putInt("frames_pace_for_user_id_${userId}_climb_uuid_$climbUUID", framesPace)
        commit()
    }
}

fun sharedPreferencesReadFramesPace(
    sharedPreferences: SharedPreferences,
    userId: Int,
    climbUUID: String
): Int? {
    val key = "frames_pace_for_user_id_${userId}_climb_uuid_$climbUUID"
    // A missing key falls back to 0, so both an absent pace and a non-positive one come back as
    // null.
    val framesPace = sharedPreferences.getInt(key, 0)
    if (framesPace <= 0) {
        return null
    }
    return framesPace
}

fun sharedPreferencesDeleteFramesPace(
    sharedPreferences: SharedPreferences,
    userId: Int,
    climbUUID: String
) {
    sharedPreferences.edit().apply {
        remove("frames_pace_for_user_id_${userId}_climb_uuid_$climbUUID")
        commit()
    }
}

fun sharedPreferencesSaveToolboxUnits(
    sharedPreferences: SharedPreferences,
    userId: Int,
    toolboxUnits: ToolboxUnits
) {
    sharedPreferences.edit().apply {
        // The enum ordinal is stored, so reordering the ToolboxUnits constants changes what
        // already-saved values mean.
        putInt("toolbox_units_for_user_id_${userId}", toolboxUnits.ordinal)
        commit()
    }
}

fun sharedPreferencesReadToolboxUnits(
    sharedPreferences: SharedPreferences,
    userId: Int
): ToolboxUnits? {
    // A missing key defaults to index 0, so the first ToolboxUnits constant is returned; null
    // comes back only for a stored ordinal outside the range.
    val index = sharedPreferences.getInt("toolbox_units_for_user_id_${userId}", 0)
    val units = ToolboxUnits.values()
    if (index < 0 || index >= units.size) {
        return null
    }
    return units[index]
}
