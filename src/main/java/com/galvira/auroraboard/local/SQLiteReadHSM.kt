package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

// Use a bitwise OR to combine the bitflag hsm columns from each given hold_set into one hsm.
fun sqliteReadHSM(sqliteDatabase: SQLiteDatabase,
                  holdSetIds: Set<Int>): Int {

    Log.d("<AuroraBoard>", "<sqliteReadHSM> BEGIN ${holdSetIds.size}")

    // An empty set yields a mask of 0 and skips the query.
    if (holdSetIds.size < 1) return 0

    // Format HoldSetIds to use in the query as placeholders and bind args.
    val questionMarks = holdSetIds.map { "?" }.joinToString(",")
    val bindArgs = holdSetIds.map { it.toString() }.toTypedArray()

    val cursor = sqliteDatabase.rawQuery(
        "SELECT sets.hsm " +
                "FROM sets " +
                "WHERE sets.id IN (" + questionMarks + ")",
        bindArgs
    )

    // Bitwise or the hsm of each of the hold sets into one result.
    var holdSetMask = 0
    if (cursor.moveToFirst()) {
        do {
            // Flags are combined with OR, so hsm 1 and 4 give 5. Ids with no row contribute
            // nothing.
            holdSetMask = holdSetMask or cursor.getInt(0)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return holdSetMask
}
