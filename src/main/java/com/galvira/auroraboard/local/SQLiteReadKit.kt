package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Kit

/**
 * Looks up a Kit by serial number and returns null when no row has that serial.
 */
fun sqliteReadKit(sqliteDatabase: SQLiteDatabase, serialNumber: String): Kit? {

    // Query the Kit for the specified serial number.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT name, is_autoconnect, is_listed, created_at, updated_at " +
        "FROM kits " +
        "WHERE serial_number = ?",
        arrayOf(serialNumber)
    )

    // Read the first kit row, if anything was found.
    val kit: Kit?
    if (cursor.moveToFirst()) {
        // Name is the only column checked for null, so a kit may have no name.
        val name = if (cursor.isNull(0)) null else cursor.getString(0)
        // The flag columns are integers, and any nonzero value reads as true.
        val isAutoconnect = cursor.getInt(1) != 0
        val isListed = cursor.getInt(2) != 0
        val createdAt = cursor.getString(3)
        val updatedAt = cursor.getString(4)

        kit = Kit(
            serialNumber,
            name,
            isAutoconnect,
            isListed,
            createdAt,
            updatedAt
        )
    } else {
        // A missing kit gives null, and only the first matching row is used.
        kit = null
    }
    cursor.close()

    return kit
}
