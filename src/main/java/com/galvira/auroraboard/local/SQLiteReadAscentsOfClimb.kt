/*
 * Lists one user's ascents of a single climb, newest first, as Ascent objects whose climbUUID and
 * userID come from the arguments.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Ascent

fun sqliteReadAscentsOfClimb(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String): MutableList<Ascent> {
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT uuid, wall_uuid, angle, is_mirror, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at FROM ascents WHERE user_id = ? AND climb_uuid = ? ORDER BY climbed_at DESC",
    arrayOf<String>(userId.toString(), climbUUID)
  )

  val dbItems: MutableList<Ascent> = mutableListOf()
  // An empty result leaves the list empty.
  if (dbCursor.moveToFirst()) {
    do {
      // wall_uuid is the only column tested with isNull and is mapped to null explicitly. The
      // angle varies per row here, so it is read from index 2.
      dbItems.add(Ascent(
        uuid = dbCursor.getString(0),
        wallUUID = if (dbCursor.isNull(1)) null else dbCursor.getString(1),
        climbUUID = climbUUID,
        userID = userId,
        angle = dbCursor.getInt(2),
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
