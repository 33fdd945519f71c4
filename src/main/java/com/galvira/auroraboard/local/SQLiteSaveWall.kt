/*
 * Saves one wall by handing sqliteSaveWalls a one-item list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Wall

fun sqliteSaveWall(sqliteDatabase: SQLiteDatabase, wall: Wall) {
    return sqliteSaveWalls(sqliteDatabase, listOf(wall))
}
