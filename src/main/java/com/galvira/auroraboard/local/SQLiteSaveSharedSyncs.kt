/*
 * Records a last synchronized timestamp per table name in shared_syncs within one transaction. A
 * row that clashes on a unique key is replaced, so the value written last wins.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.SharedSync

fun sqliteSaveSharedSyncs(sqliteDatabase: SQLiteDatabase, sharedSyncs: List<SharedSync>) {
    if (sharedSyncs.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO shared_syncs (table_name, last_synchronized_at) VALUES (?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (sharedSync in sharedSyncs) {
            statement.clearBindings()
            statement.bindString(1, sharedSync.tableName)
            // The timestamp is stored exactly as the string given, with no parsing.
            statement.bindString(2, sharedSync.lastSynchronizedAt)
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveSharedSync: Could not save shared sync.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
