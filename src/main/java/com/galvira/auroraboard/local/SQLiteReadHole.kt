/*
 * Reads one hole row by id, including its coordinates and mirror data, and maps it to a Hole, or
 * returns null when the id is absent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Hole

// Read the Hole specified by id from the database.
fun sqliteReadHole(sqliteDatabase: SQLiteDatabase,
                   id: Int): Hole? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, name, x, y, mirrored_hole_id, mirror_group " +
        "FROM holes " +
        "WHERE id = ?",
        arrayOf(id.toString())
    )

    val hole: Hole?

    if (cursor.moveToFirst()) {
        val holeId = cursor.getInt(0)
        val productId = cursor.getInt(1)
        val name = cursor.getString(2)
        val x = cursor.getInt(3)
        val y = cursor.getInt(4)
        // A hole without a mirrored partner keeps null here instead of a number.
        val mirroredHoleId = if (cursor.isNull(5)) null else cursor.getInt(5)
        val mirrorGroup = cursor.getInt(6)

        // The constructor is called positionally, so these arguments must follow Hole's parameter
        // order.
        hole = Hole(
            holeId,
            productId,
            name,
            x, y,
            mirroredHoleId, mirrorGroup
        )
    } else {
        // Only the first row is read, and no row yields null.
        hole = null
    }
    cursor.close()

    return hole
}
