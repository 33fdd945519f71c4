/*
 * Loads one placement by id into a Placement, or returns null if the id is absent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Placement

fun sqliteReadPlacement(sqliteDatabase: SQLiteDatabase, id: Int): Placement? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, layout_id, hole_id, hold_id, rotation, default_placement_role_id FROM placements WHERE id = ?",
        arrayOf(id.toString())
    )

    var placement: Placement? = null

    // default_placement_role_id may be NULL, so it is checked with isNull before getInt. This
    // keeps a missing role distinct from a role id of 0.
    if (cursor.moveToFirst()) {
        placement = Placement(
            id = cursor.getInt(0),
            layoutId = cursor.getInt(1),
            holeId = cursor.getInt(2),
            holdId = cursor.getInt(3),
            rotation = cursor.getInt(4),
            defaultPlacementRoleId = if (cursor.isNull(5)) null else cursor.getInt(5)
        )
    }

    cursor.close()
    return placement
}
