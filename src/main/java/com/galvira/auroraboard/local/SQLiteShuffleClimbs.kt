/*
 * Gives every climb of one layout a fresh random key in climb_random_positions, using a single
 * INSERT…SELECT with RANDOM(). Rows that collide on a unique key are replaced, so repeated calls
 * reshuffle rather than add.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteShuffleClimbs(sqliteDatabase: SQLiteDatabase, layoutID: Int) {
    val shuffleClimbsStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO climb_random_positions SELECT climbs.uuid, RANDOM() FROM climbs WHERE climbs.layout_id = ?")

    sqliteDatabase.beginTransaction()
    try {
        shuffleClimbsStatement.clearBindings()
        shuffleClimbsStatement.bindString(1, "$layoutID")
        val count = shuffleClimbsStatement.executeUpdateDelete()
        // A layout with no climbs affects zero rows and is not treated as an error.
        if (count < 0) throw RuntimeException("sqliteShuffleClimbs: Could not shuffle climbs.")
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    shuffleClimbsStatement.close()
}
