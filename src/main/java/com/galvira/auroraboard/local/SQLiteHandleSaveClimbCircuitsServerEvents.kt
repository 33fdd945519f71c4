/*
 * Replays server events that add climbs to circuits or remove them from circuits against the
 * circuits_climbs link table. One delete statement and one insert statement are compiled up front
 * and reused for each event inside a single transaction. Events are applied in array order, so a
 * removal followed by a re-add of the same pair leaves the row present. Unknown types and events
 * missing a required key are skipped.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun sqliteHandleSaveClimbCircuitsServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
  if (events.length() < 1) {
    return
  }

  val stmtDeleteCircuitClimb: SQLiteStatement = sqliteDatabase.compileStatement("DELETE FROM circuits_climbs WHERE circuit_uuid = ? AND climb_uuid = ?")
  val stmtAddCircuitClimb: SQLiteStatement = sqliteDatabase.compileStatement("INSERT OR IGNORE INTO circuits_climbs (circuit_uuid, climb_uuid, position) VALUES (?, ?, ?)")

  sqliteDatabase.beginTransaction()
  try {
    for (i in 0 until events.length()) {
      val event: JSONObject = events.getJSONObject(i)
      if (!event.has("_type")) {
        continue
      }
      val eventType: String = event.getString("_type")
      // A removal needs only the two uuids, and deleting a pair that isn't linked affects zero
      // rows without raising an error.
      if (eventType == "climb_removed_from_circuit") {
        if (event.has("climb_uuid") && event.has("circuit_uuid")) {
          stmtDeleteCircuitClimb.clearBindings()
          stmtDeleteCircuitClimb.bindString(1, event.getString("circuit_uuid"))
          stmtDeleteCircuitClimb.bindString(2, event.getString("climb_uuid"))
          stmtDeleteCircuitClimb.executeUpdateDelete()
        }
      } else if (eventType == "climb_added_to_circuit") {
        // With INSERT OR IGNORE, a row that would violate a table constraint is skipped rather
        // than aborting the batch.
        if (event.has("circuit_uuid") && event.has("climb_uuid") && event.has("position")) {
          stmtAddCircuitClimb.clearBindings()
          stmtAddCircuitClimb.bindString(1, event.getString("circuit_uuid"))
          stmtAddCircuitClimb.bindString(2, event.getString("climb_uuid"))
          stmtAddCircuitClimb.bindString(3, event.getInt("position").toString())
          stmtAddCircuitClimb.executeUpdateDelete()
        }
      }
    }
    sqliteDatabase.setTransactionSuccessful()
  } finally {
    sqliteDatabase.endTransaction()
  }

  stmtDeleteCircuitClimb.close()
  stmtAddCircuitClimb.close()
}
