/*
 * Stores shape ids and names in shapes inside one transaction, replacing a row that clashes on a
 * unique key.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Shape

fun sqliteSaveShapes(sqliteDatabase: SQLiteDatabase, shapes: List<Shape>) {
    // An empty list writes nothing and opens no transaction.
    if (shapes.size < 1) return
    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO shapes (id, name) VALUES (?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (shape in shapes) {
            statement.clearBindings()
            statement.bindString(1, shape.id.toString())
            statement.bindString(2, shape.name)
            // On -1 the throw aborts the loop and the whole batch is rolled back.
            if (statement.executeInsert() == -1L) {
                throw RuntimeException("SQLiteSaveShape: Could not save shape.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
