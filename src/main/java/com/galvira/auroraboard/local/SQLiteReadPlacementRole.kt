/*
 * Looks up one placement role by id and returns it as a PlacementRole, or null when no row has
 * that id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.PlacementRole

fun sqliteReadPlacementRole(sqliteDatabase: SQLiteDatabase, id: Int): PlacementRole? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, position, name, full_name, led_color, screen_color FROM placement_roles WHERE id = ?",
        arrayOf(id.toString())
    )

    // Every field, including id, is read from the row. led_color and screen_color are kept as the
    // stored strings, with no conversion into colour values here.
    val placementRole: PlacementRole? = if (cursor.moveToFirst()) {
        PlacementRole(
            id = cursor.getInt(0),
            productId = cursor.getInt(1),
            position = cursor.getInt(2),
            name = cursor.getString(3),
            fullName = cursor.getString(4),
            ledColor = cursor.getString(5),
            screenColor = cursor.getString(6)
        )
    } else {
        null
    }

    cursor.close()
    return placementRole
}
