/*
 * Stores and reads an auto-connect flag for each user under a user-specific key, logs each access
 * at debug level and commits writes synchronously.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

private fun computeKey(userId: Int): String {
	return "is_auto_connect_for_user_id_$userId"
}

fun sharedPreferencesSaveIsAutoConnect(sharedPreferences: SharedPreferences, userId: Int, isAutoConnect: Boolean) {
	Log.d("<AuroraBoard>", "<sharedPreferencesSaveIsAutoConnect>" + userId + " " + isAutoConnect)
	with(sharedPreferences.edit()) {
		putBoolean(computeKey(userId), isAutoConnect)
		commit()
	}
}

fun sharedPreferencesReadIsAutoConnect(sharedPreferences: SharedPreferences, userId: Int): Boolean {
	// Unlike the color-blind and contrast-blind flags, the default here is true, so a user who
	// never saved a choice reads as auto-connect on.
	val result = sharedPreferences.getBoolean(computeKey(userId), true)
	Log.d("<AuroraBoard>", "<sharedPreferencesReadIsAutoConnect>" + userId + " " + result)
	return result
}
