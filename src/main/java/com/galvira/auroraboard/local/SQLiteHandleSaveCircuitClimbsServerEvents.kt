/*
 * Replaces the climb list of each circuit named by a circuit_climbs_saved event. The existing
 * circuits_climbs rows for that circuit are deleted, then one row is inserted for each listed
 * climb with its position. All events run in one transaction, so the batch is applied whole or
 * rolled back.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

fun sqliteHandleSaveCircuitClimbsServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    val deleteStatement = sqliteDatabase.compileStatement("DELETE FROM circuits_climbs WHERE circuit_uuid = ?")
    val insertStatement = sqliteDatabase.compileStatement("INSERT OR IGNORE INTO circuits_climbs (circuit_uuid, climb_uuid, position) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (i in 0 until events.length()) {
            val item = events.getJSONObject(i)

            if (!item.has("_type")) continue

            val type = item.getString("_type")

            if (type == "circuit_climbs_saved" && item.has("circuit_uuid") && item.has("climbs")) {
                val circuitUUID = item.getString("circuit_uuid")
                val circuitClimbs = item.getJSONArray("climbs")

                deleteStatement.clearBindings()
                deleteStatement.bindString(1, circuitUUID)
                // Deleting first makes each event a full replacement. An empty climbs array leaves
                // the circuit with no rows, and a later event for the same circuit wipes the rows
                // written by an earlier one.
                deleteStatement.executeUpdateDelete()

                for (j in 0 until circuitClimbs.length()) {
                    val climb = circuitClimbs.getJSONObject(j)

                    // A climb that lacks uuid or position is skipped, while the rest of the
                    // circuit is still written.
                    if (!climb.has("uuid") || !climb.has("position")) continue

                    insertStatement.clearBindings()
                    insertStatement.bindString(1, circuitUUID)
                    insertStatement.bindString(2, climb.getString("uuid"))
                    // Position is read as an int and bound as text, so a numeric string such as
                    // "3" is also accepted.
                    insertStatement.bindString(3, climb.getInt("position").toString())
                    insertStatement.executeUpdateDelete()
                }
            }
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    deleteStatement.close()
    insertStatement.close()
}
