/*
 * Stores product and angle pairs in products_angles as one all-or-nothing transaction, replacing
 * any row that clashes on a unique key.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ProductAngle

fun sqliteSaveProductAngles(sqliteDatabase: SQLiteDatabase, productAngles: List<ProductAngle>) {
    // An empty list returns before a statement is compiled or a transaction begun.
    if (productAngles.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO products_angles (product_id, angle) VALUES (?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (productAngle in productAngles) {
            statement.clearBindings()
            statement.bindString(1, productAngle.productId.toString())
            statement.bindString(2, productAngle.angle.toString())
            // A result of -1 means nothing was inserted, and the throw skips
            // setTransactionSuccessful so the batch rolls back.
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveProductAngle: Could not save product angle.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
