/*
 * Applies a batch of server sync events to the local circuits table, writing one row for each
 * well-formed "circuit_saved" event. One compiled INSERT OR REPLACE statement is reused for every
 * event inside a single transaction, so the whole batch is committed together or not at all.
 * Events with no type, with another type, or missing any circuit field are skipped without error.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun sqliteHandleSaveCircuitServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
  // An empty batch returns before any statement is compiled or any transaction is opened.
  if (events.length() < 1) {
    return
  }

  val stmtSaveCircuit: SQLiteStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO circuits (uuid, name, description, color, user_id, is_public, is_listed, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")

  sqliteDatabase.beginTransaction()
  try {
    for (i in 0 until events.length()) {
      val event: JSONObject = events.getJSONObject(i)
      if (!event.has("_type")) {
        continue
      }
      val eventType: String = event.getString("_type")
      if (eventType == "circuit_saved" && event.has("circuit")) {
        val circuit: JSONObject = event.getJSONObject("circuit")
        // All nine keys must be present, so a circuit missing even one of them, such as
        // updated_at, is dropped rather than partly written.
        if (circuit.has("uuid") && circuit.has("name") && circuit.has("description") && circuit.has("color") && circuit.has("user_id") && circuit.has("is_public") && circuit.has("is_listed") && circuit.has("created_at") && circuit.has("updated_at")) {
          stmtSaveCircuit.clearBindings()
          stmtSaveCircuit.bindString(1, circuit.getString("uuid"))
          stmtSaveCircuit.bindString(2, circuit.getString("name"))
          stmtSaveCircuit.bindString(3, circuit.getString("description"))
          stmtSaveCircuit.bindString(4, circuit.getString("color"))
          // user_id is read with getInt, so a non-numeric value throws JSONException;
          // setTransactionSuccessful is then skipped and every row from the batch is rolled back.
          stmtSaveCircuit.bindString(5, circuit.getInt("user_id").toString())
          stmtSaveCircuit.bindString(6, if (circuit.getBoolean("is_public")) "1" else "0")
          stmtSaveCircuit.bindString(7, if (circuit.getBoolean("is_listed")) "1" else "0")
          stmtSaveCircuit.bindString(8, circuit.getString("created_at"))
          stmtSaveCircuit.bindString(9, circuit.getString("updated_at"))
          stmtSaveCircuit.executeInsert()
        }
      }
    }
    sqliteDatabase.setTransactionSuccessful()
  } finally {
    sqliteDatabase.endTransaction()
  }

  stmtSaveCircuit.close()
}
