/*
 * Returns the listed sizes of one product, ordered by their position column, each as a
 * ProductSize. The edge columns are read as integers. isListed is set to true because the WHERE
 * clause only admits rows with is_listed = 1.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ProductSize

fun sqliteReadListedProductSizes(sqliteDatabase: SQLiteDatabase, productId: Int): List<ProductSize> {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, position FROM product_sizes WHERE is_listed = 1 AND product_id = ? ORDER BY position ASC",
        arrayOf(productId.toString())
    )

    val productSizes = mutableListOf<ProductSize>()

    // When the product has no listed sizes the cursor is empty and an empty list comes back.
    if (cursor.moveToFirst()) {
        do {
            // Indexes 0 to 9 follow the select order, so adding a column to the query means
            // shifting every later index.
            productSizes.add(
                ProductSize(
                    id = cursor.getInt(0),
                    productId = cursor.getInt(1),
                    edgeLeft = cursor.getInt(2),
                    edgeRight = cursor.getInt(3),
                    edgeBottom = cursor.getInt(4),
                    edgeTop = cursor.getInt(5),
                    name = cursor.getString(6),
                    description = cursor.getString(7),
                    imageFilename = cursor.getString(8),
                    position = cursor.getInt(9),
                    isListed = true
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()
    return productSizes
}
