/*
 * Remembers the UUID of the last logbook entry viewed for each pair of signed-in user and logbook
 * owner, and returns null when none was stored.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * Both IDs form the key, so user 3 viewing user 7's logbook
 * ("lva_session_user_id_3_logbook_user_id_7") is tracked apart from user 7 viewing their own.
 */
private fun computeKey(sessionUserId: Int, logbookUserId: Int): String {
	return "lva_session_user_id_${sessionUserId}_logbook_user_id_${logbookUserId}"
}

fun sharedPreferencesSaveLastViewedLogbookEntryUUID(sharedPreferences: SharedPreferences, sessionUserId: Int, logbookUserId: Int, entryUUID: String) {
	with(sharedPreferences.edit()) {
		putString(computeKey(sessionUserId = sessionUserId, logbookUserId = logbookUserId), entryUUID)
		commit()
	}
}

fun sharedPreferencesReadLastViewedLogbookEntryUUID(sharedPreferences: SharedPreferences, sessionUserId: Int, logbookUserId: Int): String? {
	return sharedPreferences.getString(computeKey(sessionUserId = sessionUserId, logbookUserId = logbookUserId), null)
}
