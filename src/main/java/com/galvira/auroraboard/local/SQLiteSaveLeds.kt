/*
 * Inserts or replaces each LED's id, product size id, hole id and position in the leds table in
 * one transaction, reusing a single compiled statement; an empty list returns without opening a
 * transaction.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Led

fun sqliteSaveLeds(sqliteDatabase: SQLiteDatabase, leds: List<Led>) {
    if (leds.size < 1) return
    val statement = sqliteDatabase.compileStatement(
        """
            INSERT OR REPLACE INTO leds (id, product_size_id, hole_id, position)
            VALUES (?, ?, ?, ?)
        """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (led in leds) {
            statement.clearBindings()
            statement.bindString(1, led.id.toString())
            statement.bindString(2, led.productSizeId.toString())
            statement.bindString(3, led.holeId.toString())
            statement.bindString(4, led.position.toString())
            val result = statement.executeInsert()
            // A -1 row id means the insert failed; throwing here leaves the transaction unmarked,
            // so all LEDs from this call are rolled back.
            if (result == -1L) throw RuntimeException("SQLiteSaveLed: Could not save led.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}
