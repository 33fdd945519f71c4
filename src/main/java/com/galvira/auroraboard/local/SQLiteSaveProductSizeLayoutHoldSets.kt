/*
 * Saves rows linking a product size, a layout and a set, with an image filename and a listed flag,
 * into product_sizes_layouts_sets in one transaction. Each row reuses the same compiled statement,
 * and a clash on a unique key replaces the old row.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet

fun sqliteSaveProductSizeLayoutHoldSets(sqliteDatabase: SQLiteDatabase, productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>) {
    if (productSizeLayoutHoldSets.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO product_sizes_layouts_sets (id, product_size_id, layout_id, set_id, image_filename, is_listed) VALUES (?, ?, ?, ?, ?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (productSizeLayoutHoldSet in productSizeLayoutHoldSets) {
            // Clears parameters left from the previous row before rebinding.
            statement.clearBindings()
            statement.bindString(1, productSizeLayoutHoldSet.id.toString())
            statement.bindString(2, productSizeLayoutHoldSet.productSizeId.toString())
            statement.bindString(3, productSizeLayoutHoldSet.layoutId.toString())
            statement.bindString(4, productSizeLayoutHoldSet.setId.toString())
            statement.bindString(5, productSizeLayoutHoldSet.imageFilename)
            // The listed flag is stored as the text 1 or 0, so true becomes 1.
            statement.bindString(6, if (productSizeLayoutHoldSet.isListed) "1" else "0")
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveProductSizeLayoutHoldSet: Could not save productSizeLayoutHoldSet.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
