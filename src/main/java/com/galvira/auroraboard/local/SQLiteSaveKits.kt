/*
 * Inserts or replaces a list of kits in the kits table in one transaction, storing each kit's
 * serial number, optional name, two flags and timestamps as text.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Kit

fun sqliteSaveKits(sqliteDatabase: SQLiteDatabase, kits: List<Kit>) {
    // An empty list returns before any statement is compiled.
    if (kits.size < 1) return
    val statement = sqliteDatabase.compileStatement(
        """
        INSERT OR REPLACE INTO kits (serial_number, name, is_autoconnect, is_listed, created_at, updated_at)
        VALUES (?, ?, ?, ?, ?, ?)
        """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (kit in kits) {
            statement.clearBindings()
            statement.bindString(1, kit.serialNumber)
            // A null name is bound as SQL NULL, while the other fields are always bound as text.
            if (kit.name == null) statement.bindNull(2)
            else statement.bindString(2, kit.name)
            // Flags are stored as "1" for true and "0" for false.
            statement.bindString(3, if (kit.isAutoConnect) "1" else "0")
            statement.bindString(4, if (kit.isListed) "1" else "0")
            statement.bindString(5, kit.createdAt)
            statement.bindString(6, kit.updatedAt)
            val result = statement.executeInsert()
            if (result == -1L) throw RuntimeException("SQLiteSaveKits: Could not save kit.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
