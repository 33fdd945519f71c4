/*
 * Saves products into the products table in one transaction, replacing a row that clashes on a
 * unique key. The two frame counts are optional and are stored as SQL NULL when absent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Product

fun sqliteSaveProducts(sqliteDatabase: SQLiteDatabase, products: List<Product>) {
    if (products.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO products (id, name, is_listed, min_count_in_frame, max_count_in_frame) VALUES (?, ?, ?, ?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (product in products) {
            statement.clearBindings()
            statement.bindString(1, product.id.toString())
            statement.bindString(2, product.name)
            statement.bindString(3, if (product.isListed) "1" else "0")
            // The explicit null branch is needed because toString on a null value yields the text
            // null, which would be stored as a string.
            if (product.minCountInFrame == null) {
                statement.bindNull(4)
            } else {
                statement.bindString(4, product.minCountInFrame.toString())
            }
            if (product.maxCountInFrame == null) {
                statement.bindNull(5)
            } else {
                statement.bindString(5, product.maxCountInFrame.toString())
            }
            // Any failure throws and rolls back all products of this call.
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveProduct: Could not save product.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
