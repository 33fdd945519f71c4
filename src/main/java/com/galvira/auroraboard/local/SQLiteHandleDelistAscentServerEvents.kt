/*
 * Applies a batch of server events. Each ascent_delisted event adds its ascent uuid to a list of
 * rows to delete, and each climb_stat_saved event adds its stat object for sqliteSaveClimbStats2.
 * Events that lack _type or the needed field are skipped. Deletions run before the stats are
 * saved.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

fun sqliteHandleDelistAscentServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    var ascentUUIDs = mutableListOf<String>()
    var climbStats = JSONArray()

    for (i in 0 until events.length()) {
        val item = events.getJSONObject(i)

        if (!item.has("_type")) continue

        val type = item.getString("_type")

        if (type == "ascent_delisted" && item.has("ascent_uuid")) {
            val uuid = item.getString("ascent_uuid")
            ascentUUIDs.add(uuid)
        } else if (type == "climb_stat_saved" && item.has("climb_stat")) {
            climbStats.put(item.getJSONObject("climb_stat"))
        }
    }

    sqliteDeleteAscents(sqliteDatabase, ascentUUIDs)
    sqliteSaveClimbStats2(sqliteDatabase, climbStats)
}
