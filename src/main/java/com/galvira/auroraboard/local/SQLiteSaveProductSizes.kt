/*
 * Writes product sizes into product_sizes as one transaction, each with its four edge values,
 * name, description, image filename, position and listed flag. Every value goes in through
 * bindString, so numbers are passed as their toString text and booleans as 1 or 0.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ProductSize

fun sqliteSaveProductSizes(sqliteDatabase: SQLiteDatabase, productSizes: List<ProductSize>) {
    if (productSizes.size < 1) return
    // The eleven placeholders are bound by position in the column order listed here, so a column
    // added to this list needs its bind index to match.
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO product_sizes (id, product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, position, is_listed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (productSize in productSizes) {
            statement.clearBindings()
            statement.bindString(1, productSize.id.toString())
            statement.bindString(2, productSize.productId.toString())
            statement.bindString(3, productSize.edgeLeft.toString())
            statement.bindString(4, productSize.edgeRight.toString())
            statement.bindString(5, productSize.edgeBottom.toString())
            statement.bindString(6, productSize.edgeTop.toString())
            statement.bindString(7, productSize.name)
            statement.bindString(8, productSize.description)
            statement.bindString(9, productSize.imageFilename)
            statement.bindString(10, productSize.position.toString())
            statement.bindString(11, if (productSize.isListed) "1" else "0")
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveProductSize: Could not save product size.")
            }
        }
        // This is reached only when every row was inserted; otherwise endTransaction discards them
        // all.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
