/*
 * Saves and reads one circuits query string per user.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun key(userID: Int): String = "circuits_query_for_user_id_${userID}"

fun sharedPreferencesSaveCircuitsQuery(sharedPreferences: SharedPreferences, userID: Int, query: String) {
    val key = key(userID)
    with(sharedPreferences.edit()) {
        putString(key, query)
        commit()
    }
}

fun sharedPreferencesReadCircuitsQuery(sharedPreferences: SharedPreferences, userID: Int): String {
    val string = sharedPreferences.getString(key(userID), null)
    // An unsaved query reads back as an empty string.
    return string ?: ""
}
