/*
 * Splits a batch of server events into saved ascent objects and climb stat objects, then hands
 * each group to its save function, ascents first. Events that lack _type or the matching payload
 * key are dropped, and an empty batch returns before anything is saved.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

fun sqliteHandleSaveAscentServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    var ascents = JSONArray()
    var climbStats = JSONArray()

    for (i in 0 until events.length()) {
        val item = events.getJSONObject(i)

        if (!item.has("_type")) continue

        val type = item.getString("_type")

        if (type == "ascent_saved" && item.has("ascent")) {
            ascents.put(item.getJSONObject("ascent"))
        } else if (type == "climb_stat_saved" && item.has("climb_stat")) {
            climbStats.put(item.getJSONObject("climb_stat"))
        }
    }

    sqliteSaveAscents2(sqliteDatabase, ascents)
    sqliteSaveClimbStats2(sqliteDatabase, climbStats)
}
