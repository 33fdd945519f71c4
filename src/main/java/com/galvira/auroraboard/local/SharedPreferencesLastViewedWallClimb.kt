/*
 * Tracks the UUID of the last viewed climb for each user and wall UUID. Saving null deletes the
 * entry, so a later read returns null.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun computeKey(userID: Int, wallUUID: String): String {
	return "lvwc_userID_${userID}_wallUUID_$wallUUID"
}

fun sharedPreferencesSaveLastViewedWallClimbUUID(sharedPreferences: SharedPreferences, userID: Int, wallUUID: String, climbUUID: String?) {
	with (sharedPreferences.edit()) {
		val key = computeKey(userID = userID, wallUUID = wallUUID)
		// Removing the key instead of storing a placeholder keeps the read's null default as the
		// only "no climb" signal.
		if (climbUUID != null) {
			putString(key, climbUUID)
		} else {
			remove(key)
		}

		commit()
	}
}

fun sharedPreferencesReadLastViewedWallClimbUUID(sharedPreferences: SharedPreferences, userID: Int, wallUUID: String): String? {
	return sharedPreferences.getString(computeKey(userID = userID, wallUUID = wallUUID), null)
}
