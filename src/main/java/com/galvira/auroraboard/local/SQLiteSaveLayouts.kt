/*
 * Inserts or replaces a list of layouts in the layouts table within a single transaction, binding
 * each layout's fields as text in column order. Booleans become "1" or "0", and only the password
 * may be stored as NULL.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Layout

fun sqliteSaveLayouts(sqliteDatabase: SQLiteDatabase, layouts: List<Layout>) {
    if (layouts.size < 1) return
    val statement = sqliteDatabase.compileStatement(
        """
        INSERT OR REPLACE INTO layouts (id, product_id, name, instagram_caption, is_mirrored, is_listed, password, created_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (layout in layouts) {
            statement.clearBindings()
            statement.bindString(1, layout.id.toString())
            statement.bindString(2, layout.productId.toString())
            statement.bindString(3, layout.name)
            statement.bindString(4, layout.instagramCaption)
            statement.bindString(5, if (layout.isMirrored) "1" else "0")
            statement.bindString(6, if (layout.isListed) "1" else "0")
            // A layout without a password stores SQL NULL instead of text.
            if (layout.password == null) statement.bindNull(7)
            else statement.bindString(7, layout.password)
            statement.bindString(8, layout.createdAt)
            val result = statement.executeInsert()
            // The throw skips setTransactionSuccessful, so endTransaction rolls back every layout
            // written in this call.
            if (result == -1L) throw RuntimeException("SQLiteSaveLayout: Could not save layout.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
