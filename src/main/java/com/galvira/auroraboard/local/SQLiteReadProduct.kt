/*
 * Loads one product by id into a Product, returning null when none matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Product

fun sqliteReadProduct(sqliteDatabase: SQLiteDatabase, id: Int): Product? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, name, is_listed, min_count_in_frame, max_count_in_frame FROM products WHERE id = ?",
        arrayOf(id.toString())
    )

    var product: Product? = null

    // The min and max frame counts are nullable, so a NULL column becomes null rather than 0.
    // is_listed counts any nonzero value as true.
    if (cursor.moveToFirst()) {
        product = Product(
            id = cursor.getInt(0),
            name = cursor.getString(1),
            isListed = cursor.getInt(2) != 0,
            minCountInFrame = if (cursor.isNull(3)) null else cursor.getInt(3),
            maxCountInFrame = if (cursor.isNull(4)) null else cursor.getInt(4)
        )
    }

    cursor.close()
    return product
}
