/*
 * Stores a ClimbFilter for each user and wall UUID as JSON text from toData and rebuilds it with
 * climbFilterFromJSON. The read returns null when no entry exists or when parsing gives null.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.climbFilterFromJSON

import org.json.JSONObject

/**
 * For example, user 3 and wall "abc" map to "wcf_for_userID_3_wallUUID_abc".
 */
private fun computeKey(userID: Int, wallUUID: String): String {
	return "wcf_for_userID_${userID}_wallUUID_$wallUUID"
}

fun sharedPreferencesSaveWallClimbFilter(sharedPreferences: SharedPreferences, userID: Int, wallUUID: String, filter: ClimbFilter) {
	val key = computeKey(userID = userID, wallUUID = wallUUID)
	with(sharedPreferences.edit()) {
		putString(key, filter.toData().toString())
		commit()
	}
}

fun sharedPreferencesReadWallClimbFilter(sharedPreferences: SharedPreferences, userID: Int, wallUUID: String): ClimbFilter? {
	val key = computeKey(userID = userID, wallUUID = wallUUID)
	val data = sharedPreferences.getString(key, null)
	if (data != null) {
		// Invalid stored JSON throws here instead of returning null.
		val filter = climbFilterFromJSON(JSONObject(data))
		if (filter != null) {
			return filter
		}
	}
	return null
}
