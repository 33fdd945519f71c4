/*
 * Returns the angles stored for one product in ascending order as plain integers, and an empty
 * list when the product has none.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

fun sqliteReadAngles(sqliteDatabase: SQLiteDatabase, productId: Int): MutableList<Int> {
  val dbCursor: Cursor = sqliteDatabase.rawQuery(
    "SELECT angle FROM products_angles WHERE products_angles.product_id = ? ORDER BY angle ASC",
    arrayOf<String>(productId.toString())
  )

  val dbItems: MutableList<Int> = mutableListOf()
  if (dbCursor.moveToFirst()) {
    do {
      dbItems.add(dbCursor.getInt(0))
    } while (dbCursor.moveToNext())
  }
  dbCursor.close()

  return dbItems
}
