/*
 * Reads climbs from the local cache. sqliteReadClimb loads the climb row and parses its frames
 * string into placements. It then checks each placement against two lookup sets built by the
 * private helpers: the placement ids of the climb's own layout, and all placement role ids.
 * Placements that fail either check are logged and dropped, and a frames string that cannot be
 * parsed makes the whole read return null. sqliteReadClimbType reads only frames_count, so it
 * classifies a climb without parsing its frames.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.parseFrames

/**
 * Collects the ids of the placements that belong to one layout. An unknown layout gives an empty
 * set, which makes sqliteReadClimb discard every placement.
 */
private fun sqliteReadPlacementIDs(sqliteDatabase: SQLiteDatabase, layoutId: Int): Set<Int> {

    val query = """
        SELECT id
        FROM placements
        WHERE layout_id = ?
    """

    val cursor = sqliteDatabase.rawQuery(query, arrayOf("${layoutId}"))

    val placementIds = mutableSetOf<Int>()

    if (cursor != null && cursor.moveToFirst()) {
        do {
            val id = cursor.getInt(0)
            placementIds.add(id)
        } while (cursor.moveToNext())
    }

    // Release database resources.
    cursor.close()

    return placementIds
}

/**
 * Collects every role id in placement_roles without filtering, so the empty argument array matches
 * a query with no placeholders.
 */
private fun sqliteReadRoleIDs(sqliteDatabase: SQLiteDatabase): Set<Int> {

    val query = """
        SELECT id
        FROM placement_roles
    """

    val cursor = sqliteDatabase.rawQuery(query, arrayOf<String>())

    val roleIds = mutableSetOf<Int>()

    if (cursor != null && cursor.moveToFirst()) {
        do {
            val id = cursor.getInt(0)
            roleIds.add(id)
        } while (cursor.moveToNext())
    }

    // Release database resources.
    cursor.close()

    return roleIds
}

// Read from the cache.
fun sqliteReadClimb(sqliteDatabase: SQLiteDatabase, uuid: String): Climb? {

    val query = """
        SELECT layout_id, setter_id, setter_username, name, description, hsm, edge_left, edge_right, edge_bottom, edge_top, angle, frames_count, frames_pace, frames, is_draft, is_listed, created_at
        FROM climbs
        WHERE uuid = ?
    """

    val cursor = sqliteDatabase.rawQuery(query, arrayOf(uuid))

    var climb: Climb? = null

    if (cursor != null && cursor.moveToFirst()) {
        // Frames are parsed before any other column is read, so an unparseable frames value skips
        // everything else and leaves climb null.
        val framesString = cursor.getString(13)
        val framesList = parseFrames(uuid, framesString)
        if (framesList != null) {

            val layoutId = cursor.getInt(0)
            val setterId = cursor.getInt(1)
            val setterUsername = cursor.getString(2)
            val name = cursor.getString(3)
            val description = cursor.getString(4)
            val hsm = cursor.getInt(5)
            val edgeLeft = cursor.getInt(6)
            val edgeRight = cursor.getInt(7)
            val edgeBottom = cursor.getInt(8)
            val edgeTop = cursor.getInt(9)
            // The angle column may be NULL.
            val angle = if (cursor.isNull(10)) {
                // isNull is checked because getInt cannot return null, so a NULL angle stays null
                // instead of being turned into a number.
                null
            } else {
                cursor.getInt(10)
            }
            val framesCount = cursor.getInt(11)
            val framesPace = cursor.getInt(12)
            val isDraft = cursor.getInt(14) != 0
            val isListed = cursor.getInt(15) != 0
            val createdAt = cursor.getString(16)

            // placementIds is a set of valid placement ids that the current layout (board) has.
            val placementIds = sqliteReadPlacementIDs(sqliteDatabase, layoutId)

            // roleIds is a set of all valid placement role ids.
            val roleIds = sqliteReadRoleIDs(sqliteDatabase)

            // We use LinkedHashSet because we need the ordered, unique property.

            val placements = LinkedHashSet<ClimbPlacement>()

            // Only keep placements whose placement id AND role id are both known.
            framesList.forEach { frame ->
                frame.placements.forEach { placement ->
                    if ((placementIds.contains(placement.placementId)) && (roleIds.contains(placement.roleId))) {
                         // Adding to a LinkedHashSet keeps the first occurrence in frame order and
                         // ignores later placements that are equal to it.
                         placements += placement
                    } else {
                        // Only a debug log is written here, and the climb is still built from the
                        // remaining placements.
                        Log.d(
                            "<AuroraBoard>",
                            "<sqliteReadClimb> Discarding corrupt placement."
                        )
                    }
                }
            }

            climb = Climb(
                uuid,
                layoutId,
                setterId,
                setterUsername,
                name,
                description,
                hsm,
                edgeLeft,
                edgeRight,
                edgeBottom,
                edgeTop,
                angle,
                framesCount,
                framesPace,
                placements,
                isDraft,
                isListed,
                createdAt
            )
        } else {
            Log.d(
                "<AuroraBoard>",
                "<sqliteReadClimb> Could not parse frames."
            )
        }
    }

    // Release database resources.
    cursor.close()

    return climb
}

// Returns Route if the climb has more than one frame, Boulder otherwise,
// or null if the climb is not found.
fun sqliteReadClimbType(sqliteDatabase: SQLiteDatabase, climbUUID: String): ClimbType? {

    val query = """
        SELECT frames_count
        FROM climbs
        WHERE uuid = ?
    """

    val cursor = sqliteDatabase.rawQuery(query, arrayOf(climbUUID))

    val climbType: ClimbType?

    if (cursor != null && cursor.moveToFirst()) {
        // A frames_count of 2 or more gives Route, while 1 or 0 gives Boulder.
        climbType = if (cursor.getInt(0) > 1) {
            ClimbType.Route
        } else {
            ClimbType.Boulder
        }
    } else {
        // A uuid with no row yields null, which keeps a missing climb distinct from a Boulder.
        climbType = null
    }

    // Release database resources.
    cursor.close()

    return climbType
}
