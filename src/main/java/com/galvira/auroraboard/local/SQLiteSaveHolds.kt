/*
 * Inserts or replaces each hold's id, set id and shape id in the holds table inside one
 * transaction, reusing one compiled statement; an empty list does nothing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Hold

fun sqliteSaveHolds(sqliteDatabase: SQLiteDatabase, holds: List<Hold>) {
    if (holds.size < 1) return
    val statement = sqliteDatabase.compileStatement(
        """
            INSERT OR REPLACE INTO holds (id, set_id, shape_id)
            VALUES (?, ?, ?)
        """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (hold in holds) {
            // Bindings are reset for each hold so the statement starts clean.
            statement.clearBindings()
            statement.bindString(1, hold.id.toString())
            statement.bindString(2, hold.holdSetId.toString())
            statement.bindString(3, hold.shapeId.toString())
            val result = statement.executeInsert()
            // Throwing before setTransactionSuccessful makes endTransaction roll back all holds
            // inserted in this call.
            if (result == -1L) throw RuntimeException("SQLiteSaveHold: Could not save hold.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
