/*
 * Collects the uuid of every bid_delisted event that carries bid_uuid and deletes those bids
 * together. Other event types and events without _type are ignored, and an empty array returns at
 * once.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

fun sqliteHandleDelistBidServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    var bidUUIDs = mutableListOf<String>()

    for (i in 0 until events.length()) {
        val item = events.getJSONObject(i)

        if (!item.has("_type")) continue

        val type = item.getString("_type")

        if (type == "bid_delisted" && item.has("bid_uuid")) {
            val uuid = item.getString("bid_uuid")
            bidUUIDs.add(uuid)
        }
    }

    sqliteDeleteBids(sqliteDatabase, bidUUIDs)
}
