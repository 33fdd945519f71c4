/*
 * Lists the angles available for a climb by joining the climb to its layout and that layout's
 * product angles, sorted low to high.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadListedAnglesForClimb(sqliteDatabase: SQLiteDatabase, climbUUID: String): List<Int> {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT products_angles.angle FROM products_angles INNER JOIN layouts ON products_angles.product_id = layouts.product_id INNER JOIN climbs ON layouts.id = climbs.layout_id WHERE climbs.uuid = ? ORDER BY products_angles.angle ASC",
        arrayOf(climbUUID)
    )

    val angles = mutableListOf<Int>()

    // An unknown climb uuid yields an empty list. Because the query has no DISTINCT, repeated
    // angle rows would each appear.
    if (cursor.moveToFirst()) {
        do {
            angles.add(cursor.getInt(0))
        } while (cursor.moveToNext())
    }

    cursor.close()
    return angles
}
