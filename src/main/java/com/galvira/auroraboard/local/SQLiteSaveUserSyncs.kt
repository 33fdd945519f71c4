/*
 * Stores per-user, per-table last synchronized timestamps in user_syncs inside one transaction,
 * replacing any row that clashes on a unique key.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.UserSync

fun sqliteSaveUserSyncs(sqliteDatabase: SQLiteDatabase, userSyncs: List<UserSync>) {
    if (userSyncs.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO user_syncs (user_id, table_name, last_synchronized_at) VALUES (?, ?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (userSync in userSyncs) {
            statement.clearBindings()
            // The user id goes in as its toString text, so id 42 is bound as 42.
            statement.bindString(1, userSync.userId.toString())
            statement.bindString(2, userSync.tableName)
            statement.bindString(3, userSync.lastSynchronizedAt)
            // A -1 result throws, rolling back every sync row of this call.
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveUserSync: Could not save user sync.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
