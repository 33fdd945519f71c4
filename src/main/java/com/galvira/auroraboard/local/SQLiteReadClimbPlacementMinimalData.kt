/*
 * Converts the placements of one frame of a climb into board coordinates and LED positions for a
 * given product size. It first loads the climb through sqliteReadClimb, which has already dropped
 * placements outside the climb's layout or with unknown roles. It then runs one joined query for
 * each remaining placement in the requested frame. In mirror mode the query follows
 * holes.mirrored_hole_id, so x, y and the LED come from the mirror-image hole.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.galvira.auroraboard.model.ClimbPlacementMinimalData

// Read from the cache.
fun sqliteReadClimbPlacementMinimalData(sqliteDatabase: SQLiteDatabase, climbUUID: String, productSizeId: Int, isMirror: Boolean, frame: Int): List<ClimbPlacementMinimalData> {

    val climbPlacements  = mutableListOf<ClimbPlacementMinimalData>()

    val climb = sqliteReadClimb(sqliteDatabase, climbUUID)

    if (climb == null) {
        Log.d(
            "<AuroraBoard>",
            "<sqliteReadClimbPlacementMinimalData> END Could not read climb. Bailing out!"
        )
        // A missing or unparseable climb gives an empty list, the same result as a frame with no
        // placements.
        return climbPlacements
    }

    // A mirrored climb uses the coordinates and LEDs of the mirrored holes.
    val query: String = if (isMirror) {
        """
        SELECT mirrored_holes.x, mirrored_holes.y, leds.position
        FROM placements
        INNER JOIN holes ON placements.hole_id = holes.id
        INNER JOIN holes AS mirrored_holes ON holes.mirrored_hole_id = mirrored_holes.id
        INNER JOIN leds ON mirrored_holes.id = leds.hole_id
        WHERE placements.id = ? AND placements.layout_id = ? AND leds.product_size_id = ?
    """
    } else {
        """
        SELECT holes.x, holes.y, leds.position
        FROM placements
        INNER JOIN holes ON placements.hole_id = holes.id
        INNER JOIN leds ON holes.id = leds.hole_id
        WHERE placements.id = ? AND placements.layout_id = ? AND leds.product_size_id = ?
    """
    }

    var x: Int
    var y: Int
    var position: Int
    var cursor: Cursor

    // Perform queries.
    climb.placements.forEach { placement ->
        if (placement.frame == frame) {
            // Query the database to obtain assigned placement details.

            cursor =
                sqliteDatabase.rawQuery(
                    query,
                    arrayOf(
                        "${placement.placementId}",
                        "${climb.layoutId}",
                        "$productSizeId"
                    )
                )

            // A placement with no LED for this product size returns no row and is skipped
            // silently, and when several rows match only the first is used.
            if (cursor != null && cursor.moveToFirst()) {
                x = cursor.getInt(0)
                y = cursor.getInt(1)
                position = cursor.getInt(2)

                climbPlacements.add(
                    ClimbPlacementMinimalData(
                        x,
                        y,
                        position,
                        placement.frame,
                        placement.roleId
                    )
                )
            }

            // Each cursor opened for a placement is closed inside the loop before the next query
            // opens.
            cursor.close()

        }
    }

    return climbPlacements
}
