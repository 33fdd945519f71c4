/*
 * Writes a batch of placements into the placements table inside one transaction, reusing one
 * compiled statement for every row. A row that clashes on a unique or primary key is replaced
 * rather than rejected. Any failed insert throws, which skips setTransactionSuccessful, so
 * endTransaction rolls back every row of the batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Placement

fun sqliteSavePlacements(sqliteDatabase: SQLiteDatabase, placements: List<Placement>) {
    if (placements.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO placements (id, layout_id, hole_id, hold_id, rotation, default_placement_role_id) VALUES (?, ?, ?, ?, ?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (placement in placements) {
            statement.clearBindings()
            statement.bindString(1, placement.id.toString())
            statement.bindString(2, placement.layoutId.toString())
            statement.bindString(3, placement.holeId.toString())
            statement.bindString(4, placement.holdId.toString())
            statement.bindString(5, placement.rotation.toString())
            // Binding NULL here matters because toString on a null value yields the text null,
            // which would be stored as a string.
            if (placement.defaultPlacementRoleId == null) {
                statement.bindNull(6)
            } else {
                statement.bindString(6, placement.defaultPlacementRoleId.toString())
            }
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSavePlacement: Could not save placement.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
