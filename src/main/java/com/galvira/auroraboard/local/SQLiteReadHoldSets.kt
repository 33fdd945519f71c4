/*
 * Builds the HoldSets for a given collection of ids by reading every row of the sets table and
 * keeping only the matching ones.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.HoldSet

fun sqliteReadHoldSets(sqliteDatabase: SQLiteDatabase,
                       holdSetIds: Collection<Int>): Set<HoldSet> {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT sets.id, sets.name, sets.hsm FROM sets",
        arrayOf<String>()
    )

    val holdSets = mutableSetOf<HoldSet>()
    if (cursor.moveToFirst()) {

        do {
            // Filtering happens in Kotlin rather than SQL, so an empty id collection simply
            // returns an empty set after scanning all rows.
            val queryId = cursor.getInt(0)

            // Add the HoldSets that were specified by id.
            if (holdSetIds.contains(queryId)) {
                holdSets.add(HoldSet(
                    id = queryId,
                    name = cursor.getString(1),
                    hsm = cursor.getInt(2)
                ))
            }

        } while (cursor.moveToNext())
    }

    cursor.close()

    return holdSets
}
