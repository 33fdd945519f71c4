/*
 * Finds expungements for walls owned by a user that have neither a created_at nor a
 * rejection_reason_code. It joins walls on the wall UUID so it can filter by owner.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WallExpungement

fun sqliteReadWallExpungementsForSync(
    sqliteDatabase: SQLiteDatabase,
    userId: Int
): List<WallExpungement> {
    val sql =
        """
        SELECT
            wall_expungements.wall_uuid,
            wall_expungements.created_at,
            wall_expungements.rejection_reason_code
        FROM wall_expungements
        INNER JOIN walls ON wall_expungements.wall_uuid = walls.uuid
        WHERE walls.user_id = ? AND
            wall_expungements.created_at IS NULL AND
            wall_expungements.rejection_reason_code IS NULL
        """.trimIndent()

    val cursor = sqliteDatabase.rawQuery(
        sql,
        arrayOf(
            userId.toString()
        )
    )

    val dataList = ArrayList<WallExpungement>()

    if (cursor.moveToFirst()) {
        do {
            // The WHERE clause requires both columns to be NULL, so these checks give null for
            // both fields on every row the query returns.
            val data = WallExpungement(
                wallUUID = cursor.getString(0),
                createdAt = if (cursor.isNull(1)) null else cursor.getString(1),
                rejectionReasonCode = if (cursor.isNull(2)) null else cursor.getInt(2)
            )
            dataList.add(data)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return dataList
}
