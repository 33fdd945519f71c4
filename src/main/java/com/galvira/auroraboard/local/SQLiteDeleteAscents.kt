/*
 * Deletes each ascent whose uuid is in the list, rebinding one compiled statement per id; an empty
 * list deletes nothing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteDeleteAscents(sqliteDatabase: SQLiteDatabase, ascentUUIDs: List<String>) {
    val statement = sqliteDatabase.compileStatement("DELETE FROM ascents WHERE uuid = ?")

    ascentUUIDs.forEach {
        statement.clearBindings()
        statement.bindString(1, it)
        statement.executeUpdateDelete()
    }

    statement.close()
}
