/*
 * Builds a user's logbook by merging ascents and bids into one newest-first list of LogbookItem
 * values. The requested kinds decide which SELECT branches are included. Both branches emit the
 * same twelve columns, with NULL filling the ascent-only columns in the bid branch, so they can be
 * joined with UNION and sorted together. Each row's leading type tag then decides whether it
 * becomes an Ascent or a Bid.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.LogbookItem

fun sqliteReadLogbook(sqliteDatabase: SQLiteDatabase, userId: Int, types: Set<String>): List<LogbookItem> {
  val statements: MutableList<String> = mutableListOf()
  // One userId argument is added for each included branch, which keeps the count and order of
  // placeholders aligned with the joined SQL. Because UNION is used rather than UNION ALL, rows
  // that are identical across all twelve columns are collapsed.
  val arguments: MutableList<String> = mutableListOf()

  if (types.contains("ascent")) {
    statements.add("""
                SELECT "ascent" AS `type`,
                       uuid AS uuid,
                       climb_uuid AS climb_uuid,
                       angle AS angle,
                       is_mirror AS is_mirror,
                       attempt_id AS attempt_id,
                       bid_count AS bid_count,
                       quality AS quality,
                       difficulty AS difficulty,
                       is_benchmark AS is_benchmark,
                       comment AS comment,
                       climbed_at AS climbed_at
                  FROM ascents
                 WHERE user_id = ?
""")
    arguments.add(userId.toString())
  }

  if (types.contains("bid")) {
    statements.add("""
                SELECT "bid" AS `type`,
                       uuid AS uuid,
                       climb_uuid AS climb_uuid,
                       angle AS angle,
                       is_mirror AS is_mirror,
                       NULL AS attempt_id,
                       bid_count AS bid_count,
                       NULL AS quality,
                       NULL AS difficulty,
                       NULL AS is_benchmark,
                       comment AS comment,
                       climbed_at AS climbed_at
                  FROM bids
                 WHERE user_id = ?
""")
    arguments.add(userId.toString())
  }

  // If neither "ascent" nor "bid" is in types, no query runs; any other strings in the set are
  // ignored.
  if (statements.size < 1) {
    return emptyList()
  }

  // Merge the selected item kinds into one list, newest first
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT ccc.* FROM ( " + statements.joinToString(separator = " UNION ") + " ) AS ccc ORDER BY ccc.climbed_at DESC",
    arguments.toTypedArray<String>()
  )

  val dbItems: MutableList<LogbookItem> = mutableListOf()
  if (dbCursor.moveToFirst()) {
    do {
      // Indexes follow the shared column order, from 0 for the type through 11 for climbed_at.
      // wallUUID stays null because neither branch selects it.
      if (dbCursor.getString(0) == "ascent") {
        dbItems.add(Ascent(
          uuid = dbCursor.getString(1),
          wallUUID = null,
          climbUUID = dbCursor.getString(2),
          angle = dbCursor.getInt(3),
          isMirror = dbCursor.getInt(4) != 0,
          attemptId = dbCursor.getInt(5),
          bidCount = dbCursor.getInt(6),
          quality = dbCursor.getInt(7),
          difficulty = dbCursor.getInt(8),
          isBenchmark = dbCursor.getInt(9) != 0,
          comment = dbCursor.getString(10),
          climbedAt = dbCursor.getString(11),
          userID = userId
        ))
      } else if (dbCursor.getString(0) == "bid") {
        // A bid reads only its own columns and skips indexes 5, 7, 8 and 9, which are NULL for bid
        // rows.
        dbItems.add(Bid(
          uuid = dbCursor.getString(1),
          climbUUID = dbCursor.getString(2),
          angle = dbCursor.getInt(3),
          isMirror = dbCursor.getInt(4) != 0,
          bidCount = dbCursor.getInt(6),
          comment = dbCursor.getString(10),
          climbedAt = dbCursor.getString(11),
          userID = userId
        ))
      }
    } while (dbCursor.moveToNext())
  }
  dbCursor.close()

  return dbItems
}
