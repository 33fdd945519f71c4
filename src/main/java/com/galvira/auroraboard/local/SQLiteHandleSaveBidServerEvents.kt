/*
 * Gathers the bid object from each bid_saved event into one JSONArray and passes it to
 * sqliteSaveBids. Events of other types, or without _type or bid, are skipped.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

fun sqliteHandleSaveBidServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    var bids = JSONArray()

    for (i in 0 until events.length()) {
        val item = events.getJSONObject(i)

        if (!item.has("_type")) continue

        val type = item.getString("_type")

        if (type == "bid_saved" && item.has("bid")) {
            bids.put(item.getJSONObject("bid"))
        }
    }

    sqliteSaveBids(sqliteDatabase, bids)
}
