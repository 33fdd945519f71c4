/*
 * Stores and reads a string tab key for each user under a user-specific preference key, and logs
 * each save and read at debug level.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

private fun computeKey(userId: Int): String {
	return "home_selected_tab_key_for_user_id_$userId"
}

fun sharedPreferencesSaveHomeSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int, key: String) {
	Log.d("<AuroraBoard>", "<sharedPreferencesSaveHomeSelectedTabKey>" + userId + " " + key)
	with(sharedPreferences.edit()) {
		putString(computeKey(userId), key)
		commit()
	}
}

fun sharedPreferencesReadHomeSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int): String? {
	// The result is null when no tab key was ever saved for this user.
	val key = sharedPreferences.getString(computeKey(userId), null)
	Log.d("<AuroraBoard>", "<sharedPreferencesReadHomeSelectedTabKey>" + userId + " " + key)
	return key
}
