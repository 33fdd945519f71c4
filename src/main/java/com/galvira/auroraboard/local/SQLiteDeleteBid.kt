/*
 * Deletes the bid row matching each listed uuid, rebinding one compiled statement per id; an id
 * with no row changes nothing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteDeleteBids(sqliteDatabase: SQLiteDatabase, bidUUIDs: List<String>) {
    val statement = sqliteDatabase.compileStatement("DELETE FROM bids WHERE uuid = ?")

    bidUUIDs.forEach {
        statement.clearBindings()
        statement.bindString(1, it)
        statement.executeUpdateDelete()
    }

    statement.close()
}
