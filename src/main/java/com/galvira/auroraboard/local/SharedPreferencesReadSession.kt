/*
 * Loads the session saved as JSON under "session" and returns a Session only when both the token
 * and user_id fields are present.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Session

import org.json.JSONObject

fun sharedPreferencesReadSession(sharedPreferences: SharedPreferences): Session? {
	val sessionData = sharedPreferences.getString("session", null)
	if (sessionData != null) {
		val json = JSONObject(sessionData)
		val token = if (json.has("token")) { json.getString("token") } else { null }
		val userId = if (json.has("user_id")) { json.getInt("user_id") } else { null }
		// An entry missing either field is deleted, so the next read finds nothing and returns
		// null without parsing again.
		if (token != null && userId != null) {
			return Session(token = token, userId = userId)
		} else {
			sharedPreferencesDeleteSession(sharedPreferences)
		}
	}
	return null
}
