/*
 * Lists summary fields of a user's listed circuits from the local cache: either all of them, or
 * only those that contain a given climb. Both overloads map each row to CircuitDetails the same
 * way. The second applies the same filter and narrows it with a join on circuits_climbs. Neither
 * query has ORDER BY, so the list comes back in whatever order SQLite returns.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.CircuitDetails

// Read from the cache:
// - A subset of circuit fields.
// - ONLY listed circuits which the given user owns.
fun sqliteReadCircuitDetails(sqliteDatabase: SQLiteDatabase, userId: Int): List<CircuitDetails> {

    val query = """
    SELECT uuid, name, description, color, is_public
    FROM circuits
    WHERE is_listed = 1 AND user_id = ?
"""

    val cursor = sqliteDatabase.rawQuery(query, arrayOf("${userId}"));

    val details  = mutableListOf<CircuitDetails>()

    // With no matching rows, moveToFirst is false and an empty list is returned rather than null.
    if (cursor != null && cursor.moveToFirst()) {

        do {
            val uuid = cursor.getString(0)
            val name = cursor.getString(1)
            val description = cursor.getString(2)
            val color = cursor.getString(3)
            val isPublic = cursor.getInt(4) != 0

            details.add(CircuitDetails(uuid, name, description, color, isPublic))

        } while (cursor.moveToNext())

    }

    cursor.close()

    return details
}

// Read from the cache:
// - A subset of circuit fields.
// - ONLY listed circuits which the given user owns and which contain the given climb.
fun sqliteReadCircuitDetails(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String): List<CircuitDetails> {

    // The inner join yields one row per matching circuits_climbs entry, so a circuit that lists
    // the same climb twice appears twice in the result.
    val query = """
    SELECT circuits.uuid, circuits.name, circuits.description, circuits.color, circuits.is_public
    FROM circuits
    INNER JOIN circuits_climbs ON circuits.uuid = circuits_climbs.circuit_uuid
    WHERE circuits.is_listed = 1
    AND circuits.user_id = ? AND circuits_climbs.climb_uuid = ?
"""

    val cursor = sqliteDatabase.rawQuery(query, arrayOf("${userId}", climbUUID));

    val details  = mutableListOf<CircuitDetails>()

    if (cursor != null && cursor.moveToFirst()) {

        do {
            val uuid = cursor.getString(0)
            val name = cursor.getString(1)
            val description = cursor.getString(2)
            val color = cursor.getString(3)
            val isPublic = cursor.getInt(4) != 0

            details.add(CircuitDetails(uuid, name, description, color, isPublic))

        } while (cursor.moveToNext())

    }

    cursor.close()

    return details
}
