/*
 * Replaces locally stored circuits and their climb lists with the contents of a JSON array, in one
 * transaction. For each complete circuit element, its circuits_climbs rows and its circuit row are
 * deleted by uuid. The circuit is then inserted again, and each of its climbs is inserted with its
 * position. Four compiled statements are shared across all elements, with bindings cleared before
 * each use, and are closed once the transaction ends.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

/**  Save locally circuits. SQLiteDatabase with table circuits must be provided. */
fun sqliteSaveCircuits(sqliteDatabase: SQLiteDatabase, circuits: JSONArray) {

    // Empty input returns before any statement is compiled.
    if (circuits.length() < 1) return

    val deleteCircuitClimbsStatement = sqliteDatabase.compileStatement("DELETE FROM circuits_climbs WHERE circuit_uuid = ?")
    val deleteCircuitStatement = sqliteDatabase.compileStatement("DELETE FROM circuits WHERE uuid = ?")
    val insertCircuitStatement = sqliteDatabase.compileStatement("INSERT INTO circuits (uuid, name, description, color, user_id, is_public, is_listed, created_at, updated_at) values (?, ?, ?, ?, ?, ?, ?, ?, ?)")
    val insertCircuitClimbsStatement = sqliteDatabase.compileStatement("INSERT INTO circuits_climbs (circuit_uuid, climb_uuid, position) values (?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (i in 0 until circuits.length()) {
            val circuitJSON = circuits.getJSONObject(i)
            // has only checks that a key exists, so unlike the ascent and bid code this test does
            // not reject explicit JSON nulls. Elements lacking any listed key are skipped whole.
            if (
                circuitJSON.has("uuid") &&
                circuitJSON.has("name") &&
                circuitJSON.has("description") &&
                circuitJSON.has("color") &&
                circuitJSON.has("user_id") &&
                circuitJSON.has("is_public") &&
                circuitJSON.has("is_listed") &&
                circuitJSON.has("created_at") &&
                circuitJSON.has("updated_at") &&
                circuitJSON.has("climbs")
            ) {
                val uuid = circuitJSON.getString("uuid")

                // Delete circuit stuff if it already exists
                deleteCircuitClimbsStatement.apply {
                    clearBindings()
                    bindString(1, uuid)
                }

                deleteCircuitClimbsStatement.executeUpdateDelete()

                deleteCircuitStatement.apply {
                    clearBindings()
                    bindString(1, uuid)
                }

                deleteCircuitStatement.executeUpdateDelete()

                insertCircuitStatement.apply {
                    clearBindings()
                    bindString(1, uuid)
                    bindString(2, circuitJSON.getString("name"))
                    bindString(3, circuitJSON.getString("description"))
                    bindString(4, circuitJSON.getString("color"))
                    bindString(5, circuitJSON.getInt("user_id").toString())
                    // Booleans are stored as "1" or "0" text. is_listed is only saved as a column
                    // here; it does not choose between saving and deleting.
                    bindString(6, if (circuitJSON.getBoolean("is_public")) "1" else "0")
                    bindString(7, if (circuitJSON.getBoolean("is_listed")) "1" else "0")
                    bindString(8, circuitJSON.getString("created_at"))
                    bindString(9, circuitJSON.getString("updated_at"))
                }

                insertCircuitStatement.executeInsert()

                // Then save circuit climbs
                val circuitClimbs = circuitJSON.getJSONArray("climbs")
                // Each climb entry needs uuid and position. Entries missing either are skipped one
                // by one while the rest of the circuit is still saved. For example, climbs [{uuid,
                // position 0}, {uuid}] yields one circuits_climbs row.
                for (j in 0 until circuitClimbs.length()) {
                    val circuitClimbJSON = circuitClimbs.getJSONObject(j)
                    if (
                        circuitClimbJSON.has("uuid") &&
                        circuitClimbJSON.has("position")
                    ) {
                        insertCircuitClimbsStatement.apply {
                            clearBindings()
                            bindString(1, uuid)
                            bindString(2, circuitClimbJSON.getString("uuid"))
                            bindString(3, circuitClimbJSON.getInt("position").toString())
                        }

                        insertCircuitClimbsStatement.executeInsert()
                    }
                }
            }
        }
        // Success is marked only after every circuit is processed, so a JSONException thrown from
        // any element rolls back all deletes and inserts in this call.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    deleteCircuitClimbsStatement.close()
    deleteCircuitStatement.close()
    insertCircuitStatement.close()
    insertCircuitClimbsStatement.close()
}
