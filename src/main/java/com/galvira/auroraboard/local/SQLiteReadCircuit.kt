/*
 * Builds one full Circuit from the local cache using three queries: the circuit row, the owner's
 * username from users, and the circuit's ordered climb UUIDs from circuits_climbs.
 * sqliteReadCircuit runs the circuit query first. It calls the two private helpers only after that
 * row is found, so they share the same database while the circuit cursor is still open. The
 * circuit and the profile must both exist or the result is null, but the climb list may be empty.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitClimb
import com.galvira.auroraboard.model.Profile

// Read from the cache: profile fields.
private fun sqliteReadProfile(sqliteDatabase: SQLiteDatabase, userId: Int): Profile? {

    val query = """
    SELECT username
    FROM users
    WHERE id = ?
"""

    // rawQuery takes selection arguments only as strings, so the integer id is formatted as text.
    val cursor = sqliteDatabase.rawQuery(query, arrayOf("${userId}"));

    val profile: Profile?

    if (cursor != null && cursor.moveToFirst()) {

        val username = cursor.getString(0)

        profile = Profile(userId, username)

    } else {
        profile = null
    }

    cursor.close()

    return profile
}

// Read from the cache: climb UUID associations of a circuit, based on the circuit UUID.
private fun sqliteReadCircuitClimbs(sqliteDatabase: SQLiteDatabase, circuitUUID: String): List<CircuitClimb> {

    // ORDER BY position keeps climbs in circuit order, so index 0 of the returned list is the
    // circuit's first climb.
    val query = """
    SELECT climb_uuid
    FROM circuits_climbs
    WHERE circuit_uuid = ?
    ORDER BY position
"""

    val cursor = sqliteDatabase.rawQuery(query, arrayOf(circuitUUID));

    val climbs  = mutableListOf<CircuitClimb>()

    if (cursor != null && cursor.moveToFirst()) {

        do {
            val climbUUID = cursor.getString(0)

            climbs.add(CircuitClimb(climbUUID))

        } while (cursor.moveToNext())

    }

    cursor.close()

    return climbs
}

// Read from the cache:
// - Circuit fields AND climb UUID associations.
// - Associated profile of the circuit.
// - ONLY circuits which the given user owns.
fun sqliteReadCircuit(sqliteDatabase: SQLiteDatabase, userID: Int, circuitUUID: String): Circuit? {

    val query = """
    SELECT name, description, color, is_public, is_listed, created_at
    FROM circuits
    WHERE user_id = ? AND uuid = ?
"""

    val cursor = sqliteDatabase.rawQuery(query, arrayOf("${userID}", circuitUUID));

    var circuit: Circuit? = null

    if (cursor != null && cursor.moveToFirst()) {

        // A circuit whose owner has no users row yields null, even though the circuit row itself
        // was found.
        val profile = sqliteReadProfile(sqliteDatabase, userID)

        if (profile != null) {

            val climbs = sqliteReadCircuitClimbs(sqliteDatabase, circuitUUID)

            val name = cursor.getString(0)
            val description = cursor.getString(1)
            val color = cursor.getString(2)
            val isPublic = cursor.getInt(3) != 0
            val isListed = cursor.getInt(4) != 0
            val createdAt = cursor.getString(5)

            circuit = Circuit(circuitUUID,
                name,
                description,
                color,
                isPublic,
                isListed,
                createdAt,
                climbs,
                profile)

        }

    }

    cursor.close()

    return circuit
}
