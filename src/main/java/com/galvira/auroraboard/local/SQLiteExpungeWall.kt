/*
 * Inserts the wall uuid into wall_expungements; because of OR IGNORE, a row rejected by a
 * constraint is skipped rather than raising an error.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteExpungeWall(sqliteDatabase: SQLiteDatabase, wallUUID: String) {
    val statement = sqliteDatabase.compileStatement("INSERT OR IGNORE INTO wall_expungements (wall_uuid) VALUES (?)")

    statement.clearBindings()
    statement.bindString(1, wallUUID)
    statement.executeInsert()

    statement.close()
}
