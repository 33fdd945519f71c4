/*
 * Stores a NotificationsFilter for each user as JSON text from toData and restores it through
 * notificationsFilterFromJSON. The read returns null when nothing is stored or when parsing yields
 * null.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.notificationsFilterFromJSON

import org.json.JSONObject

private fun computeKey(userID: Int): String {
	return "notifications_filter_2_for_userID_$userID"
}

fun sharedPreferencesSaveNotificationsFilter(sharedPreferences: SharedPreferences, userID: Int, filter: NotificationsFilter) {
	val key = computeKey(userID)
	with(sharedPreferences.edit()) {
		putString(key, filter.toData().toString())
		commit()
	}
}

fun sharedPreferencesReadNotificationsFilter(sharedPreferences: SharedPreferences, userID: Int): NotificationsFilter? {
	val key = computeKey(userID)
	val data = sharedPreferences.getString(key, null)
	if (data != null) {
		// Malformed JSON throws from the JSONObject constructor here. Only a null from
		// notificationsFilterFromJSON becomes a null result.
		val filter = notificationsFilterFromJSON(JSONObject(data))
		if (filter != null) {
			return filter
		}
	}
	return null
}
