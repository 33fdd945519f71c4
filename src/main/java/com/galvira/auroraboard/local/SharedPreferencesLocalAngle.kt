/*
 * Saves and reads an integer angle for each user and wall, and logs each call. Reading returns
 * null instead of an Int when no angle is stored for that pair.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

private fun computeKey(userId: Int, wallUUID: String): String {
	return "localAngle_for_userId_${userId}_wallUUID_$wallUUID"
}

fun sharedPreferencesSaveLocalAngle(sharedPreferences: SharedPreferences, angle: Int, userId: Int, wallUUID: String) {
	Log.d("<AuroraBoard>", "<sharedPreferencesSaveLocalAngle> angle: $angle, userId: $userId, wallUUID: $wallUUID")
	with(sharedPreferences.edit()) {
		putInt(computeKey(userId = userId, wallUUID = wallUUID), angle)
		commit()
	}
}

fun sharedPreferencesReadLocalAngle(sharedPreferences: SharedPreferences, userId: Int, wallUUID: String): Int? {
	val key = computeKey(userId = userId, wallUUID = wallUUID)
	var angle : Int? = null
	// contains is checked first because getInt always needs a default and cannot itself report
	// that the key is absent.
	if (sharedPreferences.contains(key)) {
		// -123456789 marks a missing value
		angle = sharedPreferences.getInt(key, -123456789)
		// A stored value equal to the sentinel is also read back as null, the same as a missing
		// key.
		if (angle == -123456789) {
			angle = null
		}
	}
	Log.d("<AuroraBoard>", "<sharedPreferencesReadLocalAngle> angle: $angle, userId: $userId, wallUUID: $wallUUID")
	return angle
}
