/*
 * Reads listed beta links, either for one climb or for one Instagram username, newest first, into
 * BetaLink objects. Both functions select only rows with is_listed = 1, so isListed is set to true
 * without being read. Optional columns such as username, angle and thumbnail become null when the
 * column is NULL.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.BetaLink

fun sqliteReadBetaLinks(sqliteDatabase: SQLiteDatabase, climbUUID: String): MutableList<BetaLink> {
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT link, foreign_username, angle, thumbnail, created_at FROM beta_links WHERE is_listed = 1 AND climb_uuid = ? ORDER BY created_at DESC",
    arrayOf<String>(climbUUID)
  )

  val dbItems: MutableList<BetaLink> = mutableListOf()
  if (dbCursor.moveToFirst()) {
    do {
      dbItems.add(BetaLink(
        climbUUID = climbUUID,
        link = dbCursor.getString(0),
        foreignUsername = if (dbCursor.isNull(1)) null else dbCursor.getString(1),
        angle = if (dbCursor.isNull(2)) null else dbCursor.getInt(2),
        thumbnail = if (dbCursor.isNull(3)) null else dbCursor.getString(3),
        isListed = true,
        createdAt = dbCursor.getString(4)
      ))
    } while (dbCursor.moveToNext())
  }
  dbCursor.close()

  return dbItems
}

/**
 * A null username returns an empty list before any query runs.
 */
fun sqliteReadUserBetaLinks(sqliteDatabase: SQLiteDatabase, instagramUsername: String?): MutableList<BetaLink> {
  val dbItems: MutableList<BetaLink> = mutableListOf()
  if (instagramUsername == null) {
    return dbItems
  }

  // The username must match exactly, and LIKE's wildcards accept "instagram" anywhere in the link.
  // The climb uuid comes from each row because the results can span many climbs.
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT climb_uuid, link, foreign_username, angle, thumbnail, created_at FROM beta_links WHERE is_listed = 1 AND (foreign_username = ? AND link LIKE '%instagram%') ORDER BY created_at DESC",
    arrayOf<String>(instagramUsername)
  )

  if (dbCursor.moveToFirst()) {
    do {
      dbItems.add(BetaLink(
        climbUUID = dbCursor.getString(0),
        link = dbCursor.getString(1),
        foreignUsername = if (dbCursor.isNull(2)) null else dbCursor.getString(2),
        angle = if (dbCursor.isNull(3)) null else dbCursor.getInt(3),
        thumbnail = if (dbCursor.isNull(4)) null else dbCursor.getString(4),
        isListed = true,
        createdAt = dbCursor.getString(5)
      ))
    } while (dbCursor.moveToNext())
  }
  dbCursor.close()

  return dbItems
}
