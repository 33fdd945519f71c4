/*
 * Saves a batch of walls and their hold-set links to SQLite in one transaction. Each wall row is
 * upserted with INSERT OR REPLACE. Its walls_sets rows are then deleted and rewritten from
 * holdSetIds, so the link table matches the in-memory set. Three compiled statements are reused
 * for every wall and rebound for each row. A failed insert throws, which skips
 * setTransactionSuccessful, so the whole batch rolls back.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Wall

fun sqliteSaveWalls(sqliteDatabase: SQLiteDatabase, walls: List<Wall>) {
    // An empty list returns before any statement is compiled or any transaction is opened.
    if (walls.size < 1) return

    val insertWallStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO walls (uuid, user_id, name, product_id, is_adjustable, angle, layout_id, product_size_id, hsm, serial_number, created_at, rejection_reason_code) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
    val deleteWallSetsStatement = sqliteDatabase.compileStatement("DELETE FROM walls_sets WHERE wall_uuid = ?")
    val insertWallSetsStatement = sqliteDatabase.compileStatement("INSERT INTO walls_sets (wall_uuid, set_id) VALUES (?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        walls.forEach { wall ->
            insertWallStatement.clearBindings()
            insertWallStatement.bindString(1, wall.uuid)
            // Numeric fields are bound as text through string templates, so SQLite does any
            // conversion.
            insertWallStatement.bindString(2, "${wall.userId}")
            insertWallStatement.bindString(3, wall.name)
            insertWallStatement.bindString(4, "${wall.productId}")
            insertWallStatement.bindString(5, if (wall.isAdjustable) "1" else "0")
            insertWallStatement.bindString(6, "${wall.angle}")
            insertWallStatement.bindString(7, "${wall.layoutId}")
            insertWallStatement.bindString(8, "${wall.productSizeId}")
            insertWallStatement.bindString(9, "${wall.hsm}")
            // Nullable fields are bound as SQL NULL, because a string template would store the
            // text "null".
            if (wall.serialNumber != null) insertWallStatement.bindString(10, "${wall.serialNumber}") else insertWallStatement.bindNull(10)
            if (wall.createdAt == null) insertWallStatement.bindNull(11) else insertWallStatement.bindString(11, wall.createdAt)
            if (wall.rejectionReasonCode == null) insertWallStatement.bindNull(12) else insertWallStatement.bindString(12, "${wall.rejectionReasonCode}")
            val id = insertWallStatement.executeInsert()
            // executeInsert returns -1 on failure, and throwing here rolls back every wall in the
            // batch.
            if (id == -1L) throw RuntimeException("sqliteSaveWall: Could not save wall.")

            // Links are cleared first so a replaced wall keeps no stale sets; for example, sets
            // {1,2} changed to {2,3} leave exactly rows 2 and 3.
            deleteWallSetsStatement.clearBindings()
            deleteWallSetsStatement.bindString(1, wall.uuid)
            deleteWallSetsStatement.executeUpdateDelete()
            wall.holdSetIds.forEach { setId ->
                insertWallSetsStatement.clearBindings()
                insertWallSetsStatement.bindString(1, wall.uuid)
                insertWallSetsStatement.bindString(2, "$setId")
                val id = insertWallSetsStatement.executeInsert()
                if (id == -1L) throw RuntimeException("sqliteSaveWall: Could not save wall set.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertWallStatement.close()
    deleteWallSetsStatement.close()
    insertWallSetsStatement.close()
}
