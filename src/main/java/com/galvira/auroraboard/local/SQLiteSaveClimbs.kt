/*
 * Copies a JSON array of climb records into the climbs table within one transaction, replacing any
 * row with the same key. Each object is checked for every required field. Its values are then
 * bound as text in column order and inserted, with booleans stored as "1" or "0". Angle is the
 * only column that may be stored as NULL.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

fun sqliteSaveClimbs(sqliteDatabase: SQLiteDatabase, climbs: JSONArray) {
    // Empty input returns before a statement or transaction is created.
    if (climbs.length() < 1) return
    val statement = sqliteDatabase.compileStatement(
        """
            INSERT OR REPLACE INTO climbs (uuid, layout_id, setter_id, setter_username, name, description, hsm, edge_left, edge_right, edge_bottom, edge_top, angle, frames_count, frames_pace, frames, is_draft, is_listed, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..<climbs.length()) {
            val climb = climbs.getJSONObject(i)
            // Climbs with a null required field are skipped; all other climbs are still processed.
            if (climb.isNull("uuid") || climb.isNull("layout_id") || climb.isNull("setter_id") ||
                climb.isNull("setter_username") || climb.isNull("name") || climb.isNull("description") ||
                climb.isNull("hsm") || climb.isNull("edge_left") || climb.isNull("edge_right") ||
                climb.isNull("edge_bottom") || climb.isNull("edge_top") || climb.isNull("frames_count") ||
                climb.isNull("frames_pace") || climb.isNull("frames") || climb.isNull("is_draft") ||
                climb.isNull("is_listed") || climb.isNull("created_at")) continue
            // Clearing before each climb keeps the previous climb's bindings out of this insert.
            statement.clearBindings()
            statement.bindString(1, climb.getString("uuid"))
            // getInt throws JSONException for a value that is not numeric, and the exception
            // leaves the loop without setTransactionSuccessful, so the whole batch is rolled back.
            statement.bindString(2, climb.getInt("layout_id").toString())
            statement.bindString(3, climb.getInt("setter_id").toString())
            statement.bindString(4, climb.getString("setter_username"))
            statement.bindString(5, climb.getString("name"))
            statement.bindString(6, climb.getString("description"))
            statement.bindString(7, climb.getInt("hsm").toString())
            statement.bindString(8, climb.getInt("edge_left").toString())
            statement.bindString(9, climb.getInt("edge_right").toString())
            statement.bindString(10, climb.getInt("edge_bottom").toString())
            statement.bindString(11, climb.getInt("edge_top").toString())
            // angle is not in the required-field check, so a missing or null angle stores NULL
            // instead of skipping the climb.
            if (!climb.has("angle") || climb.isNull("angle")) statement.bindNull(12)
            else statement.bindString(12, climb.getInt("angle").toString())
            statement.bindString(13, climb.getInt("frames_count").toString())
            statement.bindString(14, climb.getInt("frames_pace").toString())
            statement.bindString(15, climb.getString("frames"))
            statement.bindString(16, if (climb.getBoolean("is_draft")) "1" else "0")
            statement.bindString(17, if (climb.getBoolean("is_listed")) "1" else "0")
            statement.bindString(18, climb.getString("created_at"))
            val result = statement.executeInsert()
            // A -1 row id means the insert failed, and the throw rolls back every climb saved
            // earlier in this call.
            if (result == -1L) throw RuntimeException("sqliteSaveClimb: Could not save climb.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
