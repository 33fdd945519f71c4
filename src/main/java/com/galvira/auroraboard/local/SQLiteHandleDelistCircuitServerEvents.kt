/*
 * Marks each circuit named by a circuit_delisted event as unlisted by setting is_listed to 0 in
 * place. All updates share one transaction, so a failure partway through, such as a JSONException
 * from a non-object element, rolls back every update in the batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

fun sqliteHandleDelistCircuitServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    val statement = sqliteDatabase.compileStatement("UPDATE circuits SET is_listed = 0 WHERE uuid = ?")

    sqliteDatabase.beginTransaction()

    try {
        for (i in 0 until events.length()) {
            val item = events.getJSONObject(i)

            if (!item.has("_type")) continue

            val type = item.getString("_type")

            if (type == "circuit_delisted" && item.has("circuit_uuid")) {
                statement.clearBindings()
                statement.bindString(1, item.getString("circuit_uuid"))
                statement.executeUpdateDelete()
            }
        }

        // Without this call, endTransaction rolls the updates back.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
