package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

// Returns:
// - true: if there is a climb that has "name" (and does NOT have "excludingClimbUUID").
// - false: if there is NO climb that has "name" (except for "excludingClimbUUID").

fun sqliteReadClimbExistsWithName(sqliteDatabase: SQLiteDatabase, name: String, excludingClimbUUID: String): Boolean {

    val query = """
    SELECT 1
    FROM climbs
    WHERE name = ? COLLATE NOCASE AND uuid != ? COLLATE NOCASE
"""

    // Argument order matches the placeholders: the name, then the UUID to skip.
    val cursor = sqliteDatabase.rawQuery(query, arrayOf("${name}", excludingClimbUUID));

    // Only the existence of a row matters, so its contents are never read.
    val retVal = cursor.moveToFirst()

    cursor.close()

    return retVal
}
