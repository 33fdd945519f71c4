/*
 * Inserts or replaces a list of placement roles in the placement_roles table in one transaction.
 * Every field, including name, full name and both colours, is converted to text with toString
 * before binding. An empty list returns without compiling the statement.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.PlacementRole

fun sqliteSavePlacementRoles(sqliteDatabase: SQLiteDatabase, placementRoles: List<PlacementRole>) {
    if (placementRoles.size < 1) return
    val statement = sqliteDatabase.compileStatement(
        """
        INSERT OR REPLACE INTO placement_roles (id, product_id, position, name, full_name, led_color, screen_color)
        VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (placementRole in placementRoles) {
            // Clearing bindings before each role keeps values from the previous iteration out of
            // this insert.
            statement.clearBindings()
            statement.bindString(1, placementRole.id.toString())
            statement.bindString(2, placementRole.productId.toString())
            statement.bindString(3, placementRole.position.toString())
            statement.bindString(4, placementRole.name.toString())
            statement.bindString(5, placementRole.fullName.toString())
            statement.bindString(6, placementRole.ledColor.toString())
            statement.bindString(7, placementRole.screenColor.toString())
            val result = statement.executeInsert()
            // A failed insert throws before setTransactionSuccessful, so endTransaction discards
            // every role already written in this call.
            if (result == -1L) throw RuntimeException("SQLiteSavePlacementRole: Could not save placementRole.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
