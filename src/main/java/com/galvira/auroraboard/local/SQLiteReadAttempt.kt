/*
 * Looks up a single attempt by id and returns it, or null when no row matches; if several rows
 * share the id, only the first is read.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Attempt

fun sqliteReadAttempt(sqliteDatabase: SQLiteDatabase, id: Int): Attempt? {
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT id, position, name FROM attempts WHERE id = ?",
    arrayOf<String>(id.toString())
  )

  var attempt: Attempt? = null
  if (dbCursor.moveToFirst()) {
    attempt = Attempt(
      id = dbCursor.getInt(0),
      position = dbCursor.getInt(1),
      name = dbCursor.getString(2)
    )
  }
  dbCursor.close()

  return attempt
}
