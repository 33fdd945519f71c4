/*
 * Stores and reads back, per user, the key of the selected boards tab in SharedPreferences.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

/**
 * For user 5 this gives "boards_selected_tab_key_for_user_id_5".
 */
private fun computeKey(userId: Int): String = "boards_selected_tab_key_for_user_id_${userId}"

fun sharedPreferencesSaveBoardsSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int, key: String) {
    Log.d("<AuroraBoard>", "<sharedPreferencesSaveBoardsSelectedTabKey>${userId} ${key}")
    with(sharedPreferences.edit()) {
        putString(computeKey(userId), key)
        commit()
    }
}

fun sharedPreferencesReadBoardsSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int): String? {
    // Returns null if no tab was ever saved.
    val result = sharedPreferences.getString(computeKey(userId), null)
    Log.d("<AuroraBoard>", "<sharedPreferencesReadBoardsSelectedTabKey>${userId} ${result}")
    return result
}
