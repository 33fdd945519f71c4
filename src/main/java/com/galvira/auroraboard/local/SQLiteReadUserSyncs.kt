/*
 * Lists the sync timestamp recorded for each table for one user from user_syncs, as UserSync
 * objects.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.UserSync

fun sqliteReadUserSyncs(
    sqliteDatabase: SQLiteDatabase,
    userId: Int
): List<UserSync> {
    val sql =
        """
        SELECT
            table_name,
            last_synchronized_at
        FROM user_syncs
        WHERE user_id = ?
        """.trimIndent()

    val cursor = sqliteDatabase.rawQuery(
        sql,
        arrayOf(
            userId.toString()
        )
    )

    val dataList = ArrayList<UserSync>()

    if (cursor.moveToFirst()) {
        do {
            // userId comes from the argument, because the query filters on it and does not select
            // it. The timestamp is read as a string with no null check.
            val data = UserSync(
                userId = userId,
                tableName = cursor.getString(0),
                lastSynchronizedAt = cursor.getString(1)
            )
            dataList.add(data)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return dataList
}
