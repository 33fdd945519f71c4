/*
 * Persists an AscentsFilter as JSON text under a key built from both the session user and the
 * logbook user, so each pair keeps its own filter.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.ascentsFilterFromJSON
import org.json.JSONObject

/**
 * For session 7 and logbook 12 the key is "ascents_filter_for_sessionUserID_7_logbookUserID_12".
 */
private fun computeKey(sessionUserID: Int, logbookUserID: Int): String = "ascents_filter_for_sessionUserID_${sessionUserID}_logbookUserID_${logbookUserID}"

fun sharedPreferencesSaveAscentsFilter(sharedPreferences: SharedPreferences, sessionUserID: Int, logbookUserID: Int, filter: AscentsFilter) {
    val key = computeKey(sessionUserID, logbookUserID)
    with(sharedPreferences.edit()) {
        putString(key, filter.toData().toString())
        // commit writes synchronously before returning.
        commit()
    }
}

fun sharedPreferencesReadAscentsFilter(sharedPreferences: SharedPreferences, sessionUserID: Int, logbookUserID: Int): AscentsFilter? {
    val key = computeKey(sessionUserID, logbookUserID)
    val jsonString = sharedPreferences.getString(key, null)
    if (jsonString != null) {
        // Malformed stored text makes JSONObject throw JSONException, which is not caught here.
        val jObject = JSONObject(jsonString)
        return ascentsFilterFromJSON(jObject)
    }
    // Returns null when no filter was ever saved for this pair.
    return null
}
