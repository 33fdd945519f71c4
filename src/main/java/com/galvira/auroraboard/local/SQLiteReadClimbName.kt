/*
 * Looks up a climb's name by uuid and returns null when no climb row exists, and also when the
 * stored name is NULL.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadClimbName(sqliteDatabase: SQLiteDatabase, uuid: String): String? {

    val query = """
        SELECT name
        FROM climbs
        WHERE uuid = ?
    """

    val cursor = sqliteDatabase.rawQuery(query, arrayOf(uuid))

    val retVal: String?

    if (cursor != null && cursor.moveToFirst()) {
        retVal = cursor.getString(0)
    } else {
        retVal = null
    }

    cursor.close()

    return retVal

}
