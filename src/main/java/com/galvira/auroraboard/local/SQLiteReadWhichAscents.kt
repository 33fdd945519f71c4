/*
 * Finds whether a user has logged an ascent of a climb at a given angle in regular form, mirrored
 * form, both or neither. It runs one existence query per form and combines the two answers into a
 * WhichAscents value.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WhichAscents

private fun readWhichAscentsHelper(
    sqliteDatabase: SQLiteDatabase,
    userId: Int,
    climbUUID: String,
    angle: Int,
    isMirror: Boolean
): Boolean {
    val sql =
        """
        SELECT 1
        FROM ascents
        WHERE user_id = ? AND
            climb_uuid = ? AND
            angle = ? AND
            is_mirror = ?
        LIMIT 1
        """.trimIndent()

    val cursor = sqliteDatabase.rawQuery(
        sql,
        arrayOf(
            userId.toString(),
            climbUUID,
            angle.toString(),
            if (isMirror) "1" else "0"
        )
    )

    // SELECT 1 with LIMIT 1 makes this an existence check: moveToFirst is true when at least one
    // matching ascent exists. is_mirror is bound as "1" or "0".
    val moveToFirst = cursor.moveToFirst()

    cursor.close()

    return moveToFirst
}

fun sqliteReadWhichAscents(
    sqliteDatabase: SQLiteDatabase,
    userId: Int,
    climbUUID: String,
    angle: Int
): WhichAscents {
    val regular = readWhichAscentsHelper(sqliteDatabase, userId, climbUUID, angle, false)
    val mirror = readWhichAscentsHelper(sqliteDatabase, userId, climbUUID, angle, true)

    return if (regular) {
        if (mirror) WhichAscents.BOTH else WhichAscents.REGULAR
    } else {
        if (mirror) WhichAscents.MIRROR else WhichAscents.NONE
    }
}
