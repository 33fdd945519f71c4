/*
 * Keeps an optional auto-disconnect interval per user in SharedPreferences. Saving null removes
 * the key, which the reader then reports as null.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

private fun computeKey(userID: Int): String = "autoDisconnectInterval_for_userID_${userID}"

fun sharedPreferencesSaveAutoDisconnectInterval(sharedPreferences: SharedPreferences, userID: Int, autoDisconnectInterval: Int?) {
    Log.d("<AuroraBoard>", "<sharedPreferencesSaveAutoDisconnectInterval>${userID} ${autoDisconnectInterval}")
    val key = computeKey(userID)
    with(sharedPreferences.edit()) {
        // `!==` is an identity check against null, which here behaves like `!=`.
        if (autoDisconnectInterval !== null) {
            putInt(key, autoDisconnectInterval)
        } else {
            remove(key)
        }
        commit()
    }
}

fun sharedPreferencesReadAutoDisconnectInterval(sharedPreferences: SharedPreferences, userID: Int): Int? {
    val key = computeKey(userID)
    var result: Int? = null
    // contains tells an absent key apart from a stored value.
    if (sharedPreferences.contains(key)) {
        // -123456789 marks a stored value that could not be read as an Int
        sharedPreferences.getInt(key, -123456789).let {
            // A stored value that really equals the marker also reads back as null.
            if (it != -123456789) result = it
        }
    }
    Log.d("<AuroraBoard>", "<sharedPreferencesReadAutoDisconnectInterval> interval: ${result.toString()}, userID: ${userID}")
    return result
}
