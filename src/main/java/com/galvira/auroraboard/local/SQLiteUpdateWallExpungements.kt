/*
 * Sets a rejection reason code on wall_expungements rows, matched by wall_uuid, for a batch of
 * rejections in one transaction. Matching by wall uuid means every expungement row for that wall
 * receives the code.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WallExpungementRejection

fun sqliteUpdateWallExpungements(
    sqliteDatabase: SQLiteDatabase,
    wallExpungementRejections: List<WallExpungementRejection>,
) {
    if (wallExpungementRejections.size < 1) return
    val updateWallExpungementStatement = sqliteDatabase.compileStatement("UPDATE wall_expungements SET rejection_reason_code = ? WHERE wall_uuid = ?")
    sqliteDatabase.beginTransaction()
    try {
        wallExpungementRejections.forEach { wallExpungementRejection ->
            updateWallExpungementStatement.clearBindings()
            updateWallExpungementStatement.bindString(
                1,
                wallExpungementRejection.rejectionReasonCode.toString(),
            )
            updateWallExpungementStatement.bindString(2, wallExpungementRejection.wallUUID)
            // If no row has this wall uuid, nothing is updated and nothing is reported.
            updateWallExpungementStatement.executeUpdateDelete()
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        // An exception from any update leaves the transaction unmarked, so every update in the
        // batch is rolled back.
        sqliteDatabase.endTransaction()
    }
    updateWallExpungementStatement.close()
}
