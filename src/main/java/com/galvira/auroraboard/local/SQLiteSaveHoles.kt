/*
 * Inserts or replaces a list of holes in the holes table in one transaction, writing each hole's
 * ids, name, coordinates and mirror data as text. An empty list returns without touching the
 * database.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Hole

fun sqliteSaveHoles(sqliteDatabase: SQLiteDatabase, holes: List<Hole>) {
  if (holes.size < 1) return
  val statement = sqliteDatabase.compileStatement(
    """
            INSERT OR REPLACE INTO holes (id, product_id, name, x, y, mirrored_hole_id, mirror_group)
            VALUES (?, ?, ?, ?, ?, ?, ?)
          """.trimIndent()
  )
  sqliteDatabase.beginTransaction()
  try {
    for (hole in holes) {
      statement.clearBindings()
      statement.bindString(1, hole.id.toString())
      statement.bindString(2, hole.productId.toString())
      statement.bindString(3, hole.name)
      statement.bindString(4, hole.x.toString())
      statement.bindString(5, hole.y.toString())
      // A hole with no mirroredHoleId stores SQL NULL rather than the text "null" that toString
      // would give.
      if (hole.mirroredHoleId == null) statement.bindNull(6)
      else statement.bindString(6, hole.mirroredHoleId.toString())
      statement.bindString(7, hole.mirrorGroup.toString())
      val result = statement.executeInsert()
      // A failed insert throws, and endTransaction then rolls back the whole batch.
      if (result == -1L) throw RuntimeException("sqliteSaveHole: Could not save hole.")
    }
    sqliteDatabase.setTransactionSuccessful()
  } finally {
    sqliteDatabase.endTransaction()
  }
  statement.close()
}
