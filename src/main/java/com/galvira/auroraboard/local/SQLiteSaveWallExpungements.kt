/*
 * Saves wall expungements into wall_expungements in one transaction, replacing a row that clashes
 * on a unique key. Each is keyed by wall UUID and has an optional creation time and rejection
 * reason code.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WallExpungement

fun sqliteSaveWallExpungements(sqliteDatabase: SQLiteDatabase, wallExpungements: List<WallExpungement>) {
    if (wallExpungements.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO wall_expungements (wall_uuid, created_at, rejection_reason_code) VALUES (?, ?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (wallExpungement in wallExpungements) {
            statement.clearBindings()
            statement.bindString(1, wallExpungement.wallUUID)
            // The value is copied into a local so the null check and bindString read the same
            // value, which lets Kotlin smart-cast it to String.
            val createdAt = wallExpungement.createdAt
            if (createdAt == null) {
                statement.bindNull(2)
            } else {
                statement.bindString(2, createdAt)
            }
            // This is checked explicitly because toString on null would store the text null.
            if (wallExpungement.rejectionReasonCode == null) {
                statement.bindNull(3)
            } else {
                statement.bindString(3, wallExpungement.rejectionReasonCode.toString())
            }
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveWallExpungement: Could not save wall expungement.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
