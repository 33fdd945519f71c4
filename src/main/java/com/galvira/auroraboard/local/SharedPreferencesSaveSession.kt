/*
 * Writes the session's token and user ID as a JSON object under "session", in the form
 * sharedPreferencesReadSession parses, and commits synchronously.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Session

import org.json.JSONObject

fun sharedPreferencesSaveSession(sharedPreferences: SharedPreferences, session: Session) {
	val json = JSONObject()
	json.put("token", session.token)
	json.put("user_id", session.userId)
	val sessionData = json.toString()
	with(sharedPreferences.edit()) {
		putString("session", sessionData)
		commit()
	}
}
