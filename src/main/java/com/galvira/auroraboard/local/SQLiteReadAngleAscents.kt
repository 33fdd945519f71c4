/*
 * Lists one user's ascents at a single board angle, newest first, turning each result row into an
 * Ascent.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Ascent

fun sqliteReadAngleAscents(sqliteDatabase: SQLiteDatabase, userId: Int, angle: Int): MutableList<Ascent> {
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT uuid, wall_uuid, climb_uuid, is_mirror, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at FROM ascents WHERE user_id = ? AND angle = ? ORDER BY climbed_at DESC",
    arrayOf<String>(userId.toString(), angle.toString())
  )

  val dbItems: MutableList<Ascent> = mutableListOf()
  // moveToFirst returns false on an empty result, which leaves the list empty.
  if (dbCursor.moveToFirst()) {
    do {
      // userId and angle come from the arguments rather than the row because the WHERE clause
      // fixes both. Column indexes follow the SELECT order, so adding a column shifts every later
      // index.
      dbItems.add(Ascent(
        uuid = dbCursor.getString(0),
        wallUUID = dbCursor.getString(1),
        climbUUID = dbCursor.getString(2),
        userID = userId,
        angle = angle,
        isMirror = dbCursor.getInt(3) != 0,
        attemptId = dbCursor.getInt(4),
        bidCount = dbCursor.getInt(5),
        quality = dbCursor.getInt(6),
        difficulty = dbCursor.getInt(7),
        isBenchmark = dbCursor.getInt(8) != 0,
        comment = dbCursor.getString(9),
        climbedAt = dbCursor.getString(10)
      ))
    } while (dbCursor.moveToNext())
  }
  dbCursor.close()

  return dbItems
}
