/*
 * Loads one product size by id into a ProductSize, or returns null when absent. Unlike the
 * listed-sizes query, it reads is_listed from the row, so it also returns unlisted sizes.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ProductSize

fun sqliteReadProductSize(sqliteDatabase: SQLiteDatabase, id: Int): ProductSize? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, position, is_listed FROM product_sizes WHERE id = ?",
        arrayOf(id.toString())
    )

    // The id argument fills the id field, so each index here is one lower than in the listed
    // reader: product_id is 0 there 1, and is_listed is 9.
    val productSize: ProductSize? = if (cursor.moveToFirst()) {
        ProductSize(
            id = id,
            productId = cursor.getInt(0),
            edgeLeft = cursor.getInt(1),
            edgeRight = cursor.getInt(2),
            edgeBottom = cursor.getInt(3),
            edgeTop = cursor.getInt(4),
            name = cursor.getString(5),
            description = cursor.getString(6),
            imageFilename = cursor.getString(7),
            position = cursor.getInt(8),
            isListed = cursor.getInt(9) != 0
        )
    } else {
        null
    }

    cursor.close()
    return productSize
}
