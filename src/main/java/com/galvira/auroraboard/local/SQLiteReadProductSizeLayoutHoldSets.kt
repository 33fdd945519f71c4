/*
 * Loads every hold-set row tied to one product size and layout pair from
 * product_sizes_layouts_sets and maps each row to a ProductSizeLayoutHoldSet; when no row matches,
 * the list is empty.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet

fun sqliteReadProductSizeLayoutHoldSets(
    sqliteDatabase: SQLiteDatabase,
    productSizeId: Int,
    layoutId: Int
): List<ProductSizeLayoutHoldSet> {
    val sql =
        """
        SELECT
            id,
            set_id,
            image_filename,
            is_listed
        FROM product_sizes_layouts_sets
        WHERE product_size_id = ? AND
            layout_id = ?
        """.trimIndent()

    val cursor = sqliteDatabase.rawQuery(
        sql,
        arrayOf(
            productSizeId.toString(),
            layoutId.toString()
        )
    )

    val dataList = ArrayList<ProductSizeLayoutHoldSet>()

    if (cursor.moveToFirst()) {
        do {
            // The product size and layout ids come from the arguments rather than the cursor,
            // because the WHERE clause already fixes them. Any nonzero is_listed reads as true.
            val data = ProductSizeLayoutHoldSet(
                id = cursor.getInt(0),
                productSizeId = productSizeId,
                layoutId = layoutId,
                setId = cursor.getInt(1),
                imageFilename = cursor.getString(2),
                isListed = cursor.getInt(3) != 0
            )
            dataList.add(data)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return dataList
}
