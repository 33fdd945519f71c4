/*
 * Loads every attempt in ascending position order, so callers receive them already sorted; an
 * empty table gives an empty list.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Attempt

/**
 * The query has no placeholders, so an empty argument array is passed.
 */
fun sqliteReadAttempts(sqliteDatabase: SQLiteDatabase): MutableList<Attempt> {
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT id, position, name FROM attempts ORDER BY position ASC",
    arrayOf<String>()
  )

  val dbItems: MutableList<Attempt> = mutableListOf()
  if (dbCursor.moveToFirst()) {
    do {
      dbItems.add(Attempt(
        id = dbCursor.getInt(0),
        position = dbCursor.getInt(1),
        name = dbCursor.getString(2)
      ))
    } while (dbCursor.moveToNext())
  }
  dbCursor.close()

  return dbItems
}
