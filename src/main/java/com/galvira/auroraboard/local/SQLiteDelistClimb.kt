/*
 * Marks each listed climb as unlisted by setting is_listed to 0 instead of deleting the row,
 * rebinding one statement per uuid.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteDelistClimb(sqliteDatabase: SQLiteDatabase, climbUUIDs: List<String>) {
    val statement = sqliteDatabase.compileStatement("UPDATE climbs SET is_listed = 0 WHERE uuid = ?")

    climbUUIDs.forEach {
        statement.clearBindings()
        statement.bindString(1, it)
        statement.executeUpdateDelete()
    }

    statement.close()
}
