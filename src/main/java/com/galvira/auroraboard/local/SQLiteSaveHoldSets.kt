/*
 * Inserts or replaces a list of hold sets in the sets table in a single transaction, binding id,
 * name and hsm as text; an empty list returns before any SQL is compiled.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.HoldSet

fun sqliteSaveHoldSets(sqliteDatabase: SQLiteDatabase, holdSets: List<HoldSet>) {
    if (holdSets.isEmpty()) return
    val statement = sqliteDatabase.compileStatement(
        """
            INSERT OR REPLACE INTO sets (id, name, hsm)
            VALUES (?, ?, ?)
        """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (holdSet in holdSets) {
            statement.clearBindings()
            statement.bindString(1, holdSet.id.toString())
            statement.bindString(2, holdSet.name)
            statement.bindString(3, holdSet.hsm.toString())
            val result = statement.executeInsert()
            // A failure exits the loop before setTransactionSuccessful, so endTransaction discards
            // every set written so far.
            if (result == -1L) throw RuntimeException("sqliteSaveHoldSets: Could not save hold set.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
