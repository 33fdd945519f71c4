/*
 * Upserts a list of Attempt objects into the attempts table in a single transaction, reusing one
 * compiled statement whose bindings are cleared for each item.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Attempt

/** Save locally attempts. SQLiteDatabase with table attempts must be provided. */
fun sqliteSaveAttempts(sqliteDatabase: SQLiteDatabase, attempts: List<Attempt>) {

    // An empty list returns before a statement or transaction is created.
    if (attempts.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO attempts (id, position, name) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (attempt: Attempt in attempts) {
            statement.apply {
                clearBindings()
                bindString(1, attempt.id.toString())
                bindString(2, attempt.position.toString())
                bindString(3, attempt.name)
            }

            // A -1 result throws, which skips setTransactionSuccessful, so endTransaction rolls
            // back every attempt saved in this call.
            val statementResult = statement.executeInsert()
            if (statementResult == -1L) {
                throw RuntimeException("SQLiteSaveAttempt: Could not save attempt.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
