/*
 * Fetches a user's latest ascent of one climb at one angle, picking the row with the greatest
 * climbed_at. Returns null when that user has no ascent there.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Ascent

fun sqliteReadMostRecentAscent(sqliteDatabase: SQLiteDatabase, climbUUID: String, angle: Int, userId: Int): Ascent? {

    // LIMIT 1 after the descending sort keeps only the top row. If two rows tie on climbed_at,
    // SQLite chooses which one is kept.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT uuid, wall_uuid, is_mirror, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at FROM ascents WHERE climb_uuid = ? AND angle = ? AND user_id = ? ORDER BY climbed_at DESC LIMIT 1",
        arrayOf(climbUUID, angle.toString(), userId.toString())
    )

    var ascent: Ascent? = null

    if (cursor.moveToFirst()) {
        // climbUUID, angle and userID come from the arguments. attempt_id is index 3 and bid_count
        // index 4, so the named arguments are not in column order. A NULL wall_uuid stays null.
        ascent = Ascent(
            uuid = cursor.getString(0),
            wallUUID = if (cursor.isNull(1)) null else cursor.getString(1),
            climbUUID = climbUUID,
            angle = angle,
            isMirror = cursor.getInt(2) != 0,
            bidCount = cursor.getInt(4),
            userID = userId,
            attemptId = cursor.getInt(3),
            quality = cursor.getInt(5),
            difficulty = cursor.getInt(6),
            isBenchmark = cursor.getInt(7) != 0,
            comment = cursor.getString(8),
            climbedAt = cursor.getString(9)
        )
    }

    cursor.close()
    return ascent
}
