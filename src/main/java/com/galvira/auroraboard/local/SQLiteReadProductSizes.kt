/*
 * Reads all sizes of one product from product_sizes into ProductSize objects, keeping the
 * ascending position order that the query sets.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ProductSize

fun sqliteReadProductSizes(
    sqliteDatabase: SQLiteDatabase,
    productId: Int
): List<ProductSize> {
    val productSizes = ArrayList<ProductSize>()

    val sql =
        """
        SELECT
            id,
            product_id,
            edge_left,
            edge_right,
            edge_bottom,
            edge_top,
            name,
            description,
            image_filename,
            position,
            is_listed
        FROM product_sizes
        WHERE product_id = ?
        ORDER BY position ASC
        """.trimIndent()

    val cursor = sqliteDatabase.rawQuery(
        sql,
        arrayOf(
            productId.toString()
        )
    )

    // moveToFirst returns false on an empty result, so a product with no sizes gives an empty list
    // and no row is read.
    if (cursor.moveToFirst()) {
        do {
            // The column indexes follow the SELECT list, so reordering or adding a column there
            // means renumbering these reads. is_listed maps to true for any nonzero value.
            val productSize = ProductSize(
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
                isListed = cursor.getInt(10) != 0
            )
            productSizes.add(productSize)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return productSizes
}
