/*
 * Writes each rejection's reason code onto the ascent with the matching uuid, with all updates in
 * one transaction. An empty list returns before anything is compiled.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.AscentRejection

fun sqliteUpdateAscents(sqliteDatabase: SQLiteDatabase, ascentRejections: List<AscentRejection>) {
    if (ascentRejections.size < 1) return

    val updateAscentStatement = sqliteDatabase.compileStatement("UPDATE ascents SET rejection_reason_code = ? WHERE uuid = ?")

    sqliteDatabase.beginTransaction()
    try {
        ascentRejections.forEach { ascentRejection ->
            updateAscentStatement.clearBindings()
            // The code is stored as its toString text.
            updateAscentStatement.bindString(1, ascentRejection.rejectionReasonCode.toString())
            updateAscentStatement.bindString(2, ascentRejection.uuid)
            // An unknown uuid updates zero rows and is skipped silently.
            updateAscentStatement.executeUpdateDelete()
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    updateAscentStatement.close()
}
