/*
 * Reads a climb's cached ascensionist count and returns 0 when climb_cache_fields has no row for
 * that climb, so a missing row looks the same as a count of zero.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadClimbAscensionistCount(sqliteDatabase: SQLiteDatabase, climbUUID: String): Int {

    val query = """
        SELECT ascensionist_count
        FROM climb_cache_fields
        WHERE climb_uuid = ?
    """

    val cursor = sqliteDatabase.rawQuery(query, arrayOf(climbUUID))

    val retVal: Int

    if (cursor != null && cursor.moveToFirst()) {
        retVal = cursor.getInt(0)
    } else {
        retVal = 0
    }

    cursor.close()

    return retVal

}
