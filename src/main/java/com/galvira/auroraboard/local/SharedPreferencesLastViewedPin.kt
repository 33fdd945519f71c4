/*
 * Keeps the last viewed Pin for each user as the JSON string from Pin.toData. Reading rebuilds it
 * with pinFromJSONData, and the clear function deletes the entry so a later read returns null.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Pin
import com.galvira.auroraboard.model.pinFromJSONData

import org.json.JSONObject

private fun computeKey(userId: Int) : String {
	return "last_viewed_pin_for_user_id_${userId}"
}

fun sharedPreferencesClearLastViewedPin(sharedPreferences: SharedPreferences, userId: Int) {
	with(sharedPreferences.edit()) {
		remove(computeKey(userId))
		commit()
	}
}

fun sharedPreferencesSaveLastViewedPin(sharedPreferences: SharedPreferences, userId: Int, pin: Pin) {
	with(sharedPreferences.edit()) {
		putString(computeKey(userId), pin.toData().toString())
		commit()
	}
}

fun sharedPreferencesReadLastViewedPin(sharedPreferences: SharedPreferences, userId: Int): Pin? {
	val data = sharedPreferences.getString(computeKey(userId), null)
	if (data != null) {
		// A stored string that is not valid JSON makes the JSONObject constructor throw
		// JSONException, and the exception reaches the caller.
		return pinFromJSONData(JSONObject(data))
	}
	return null
}
