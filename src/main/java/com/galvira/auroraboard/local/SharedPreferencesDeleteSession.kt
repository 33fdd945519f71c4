/*
 * Removes the "session" entry that the session save and read functions share.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

fun sharedPreferencesDeleteSession(sharedPreferences: SharedPreferences) {
	with(sharedPreferences.edit()) {
		remove("session")
		commit()
	}
}
