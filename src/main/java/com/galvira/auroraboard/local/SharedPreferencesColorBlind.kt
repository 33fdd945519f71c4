/*
 * Stores a per-user color-blind flag in SharedPreferences under a key built from the user ID.
 * Saving writes synchronously with commit, and reading returns false when nothing was saved.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun colorBlindKey(userID: Int): String {
	return "color_blind_for_user_id_$userID"
}

fun sharedPreferencesSaveColorBlind(sharedPreferences: SharedPreferences, userID: Int, colorBlind: Boolean) {
	val key = colorBlindKey(userID)
	with(sharedPreferences.edit()) {
		putBoolean(key, colorBlind)
		commit()
	}
}

fun sharedPreferencesReadColorBlind(sharedPreferences: SharedPreferences, userID: Int): Boolean {
	val key = colorBlindKey(userID)
	return sharedPreferences.getBoolean(key, false)
}
