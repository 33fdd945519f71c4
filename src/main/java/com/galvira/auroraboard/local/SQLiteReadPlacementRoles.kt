/*
 * Reads the whole placement_roles table into PlacementRole objects, using the same column mapping
 * as the single-role lookup.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.PlacementRole

fun sqliteReadPlacementRoles(sqliteDatabase: SQLiteDatabase): List<PlacementRole> {

    // The query has no WHERE or ORDER BY, so roles for every product are returned in whatever
    // order SQLite produces.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, position, name, full_name, led_color, screen_color FROM placement_roles",
        arrayOf()
    )

    val placementRoles = mutableListOf<PlacementRole>()

    // An empty table skips the loop and yields an empty list.
    if (cursor.moveToFirst()) {
        do {
            placementRoles.add(
                PlacementRole(
                    id = cursor.getInt(0),
                    productId = cursor.getInt(1),
                    position = cursor.getInt(2),
                    name = cursor.getString(3),
                    fullName = cursor.getString(4),
                    ledColor = cursor.getString(5),
                    screenColor = cursor.getString(6)
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()
    return placementRoles
}
