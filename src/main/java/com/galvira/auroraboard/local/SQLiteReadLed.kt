/*
 * Finds the LED tied to one hole on one product size and returns null when none exists. If several
 * rows match, only the first is used.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Led

fun sqliteReadLed(sqliteDatabase: SQLiteDatabase, productSizeId: Int, holeId: Int): Led? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, position FROM leds WHERE product_size_id = ? AND hole_id = ?",
        arrayOf(productSizeId.toString(), holeId.toString())
    )

    // Product size and hole id are copied from the arguments; only id and position come from the
    // row.
    val led: Led? = if (cursor.moveToFirst()) {
        Led(
            id = cursor.getInt(0),
            productSizeId = productSizeId,
            holeId = holeId,
            position = cursor.getInt(1)
        )
    } else {
        null
    }

    cursor.close()
    return led
}
