/*
 * Saves tags, keyed by entity UUID with a user id, name and listed flag, into tags within one
 * transaction.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Tag

fun sqliteSaveTags(sqliteDatabase: SQLiteDatabase, tags: List<Tag>) {
    if (tags.size < 1) return
    // REPLACE INTO is SQLite's short form of INSERT OR REPLACE, so a tag that clashes on a unique
    // key overwrites the old row.
    val statement = sqliteDatabase.compileStatement("REPLACE INTO tags (entity_uuid, user_id, name, is_listed) VALUES (?, ?, ?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (tag in tags) {
            statement.clearBindings()
            statement.bindString(1, tag.entityUUID)
            statement.bindString(2, tag.userID.toString())
            statement.bindString(3, tag.name)
            // A true flag is stored as 1 and a false one as 0.
            statement.bindString(4, if (tag.isListed) "1" else "0")
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveTags: Could not save tag.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
