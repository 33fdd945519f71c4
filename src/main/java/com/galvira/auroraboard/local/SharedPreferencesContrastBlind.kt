/*
 * Stores a per-user contrast-blind flag in SharedPreferences under a key built from the user ID.
 * Saving commits synchronously, and reading returns false when the user never saved a value.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun contrastBlindKey(userID: Int): String {
	return "contrast_blind_for_user_id_$userID"
}

fun sharedPreferencesSaveContrastBlind(sharedPreferences: SharedPreferences, userID: Int, contrastBlind: Boolean) {
	val key = contrastBlindKey(userID)
	with(sharedPreferences.edit()) {
		putBoolean(key, contrastBlind)
		commit()
	}
}

fun sharedPreferencesReadContrastBlind(sharedPreferences: SharedPreferences, userID: Int): Boolean {
	val key = contrastBlindKey(userID)
	return sharedPreferences.getBoolean(key, false)
}
