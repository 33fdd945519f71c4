/*
 * Stores each wall rejection's reason code on the walls row with the matching uuid, all inside one
 * transaction. It returns early on an empty list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WallRejection

fun sqliteUpdateWalls(sqliteDatabase: SQLiteDatabase, wallRejections: List<WallRejection>) {
    if (wallRejections.size < 1) return
    val updateWallStatement = sqliteDatabase.compileStatement("UPDATE walls SET rejection_reason_code = ? WHERE uuid = ?")
    sqliteDatabase.beginTransaction()
    try {
        wallRejections.forEach { wallRejection ->
            updateWallStatement.clearBindings()
            updateWallStatement.bindString(1, wallRejection.rejectionReasonCode.toString())
            updateWallStatement.bindString(2, wallRejection.uuid)
            // Missing uuids update zero rows without error.
            updateWallStatement.executeUpdateDelete()
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        // Rolls back all updates if any of them threw.
        sqliteDatabase.endTransaction()
    }
    updateWallStatement.close()
}
