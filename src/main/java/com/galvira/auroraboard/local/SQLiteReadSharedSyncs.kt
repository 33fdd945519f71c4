/*
 * Returns table_name and last_synchronized_at for every shared_syncs row, with no filter, as
 * SharedSync objects. An empty argument array is passed because the query has no placeholders.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.SharedSync

fun sqliteReadSharedSyncs(
    sqliteDatabase: SQLiteDatabase
): List<SharedSync> {
    val sql =
        """
        SELECT
            table_name,
            last_synchronized_at
        FROM shared_syncs
        """.trimIndent()

    val cursor = sqliteDatabase.rawQuery(sql, emptyArray())

    val dataList = ArrayList<SharedSync>()

    // Row order is whatever SQLite returns, since the query has no ORDER BY.
    if (cursor.moveToFirst()) {
        do {
            val data = SharedSync(
                tableName = cursor.getString(0),
                lastSynchronizedAt = cursor.getString(1)
            )
            dataList.add(data)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return dataList
}
