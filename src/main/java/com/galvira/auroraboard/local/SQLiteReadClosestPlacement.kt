/*
 * Finds the one Placement whose hole lies nearest a point. It builds a single SQL query, growing
 * the WHERE text step by step while bindArgs collects one value for each ? in the same order. The
 * query joins placements to holes for coordinates and to holds for the hold set, filters, then
 * orders by squared distance and keeps one row.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.Wall

// Find the closest Placement compatible with the Wall and 'mirror_group' to the provided coordinates.
fun sqliteReadClosestPlacement(sqliteDatabase: SQLiteDatabase,
                               wall: Wall,
                               mirrorGroup: Int?,
                               x: Float,
                               y: Float): Placement? {

    // Load the Placements of the HoldSets assigned to the Wall and near the requested location.
    val bindArgs = mutableListOf<String>()
    bindArgs.add(wall.layoutId.toString())
    var whereStr =  " placements.layout_id = ? "
    whereStr += " AND holds.set_id IN ("
    val holdSetIdQuestionMarks = mutableListOf<String>()
    for (holdSetId in wall.holdSetIds) {
        holdSetIdQuestionMarks.add("?")
        bindArgs.add(holdSetId.toString())
    }
    // Each hold set id adds one ? so the IN list and bindArgs stay the same length; for example,
    // two ids give "IN (?,?)".
    whereStr += holdSetIdQuestionMarks.joinToString(",") + ") "

    // Filter Placements by size/position bounds.
    //
    sqliteReadProductSize(sqliteDatabase, wall.productSizeId)?.let { productSize ->
        whereStr += " AND ? < holes.x "
        // The bounds use strict <, so a hole lying exactly on an edge is excluded; if no product
        // size is found, no bounds are applied.
        bindArgs.add(productSize.edgeLeft.toString())
        whereStr += " AND holes.x < ? "
        bindArgs.add(productSize.edgeRight.toString())
        whereStr += " AND ? < holes.y "
        bindArgs.add(productSize.edgeBottom.toString())
        whereStr += " AND holes.y < ? "
        bindArgs.add(productSize.edgeTop.toString())
    }

    // Filter Placements by mirror_group.
    //
    if (mirrorGroup != null) {
        whereStr += " AND holes.mirror_group = ? "
        bindArgs.add(mirrorGroup.toString())
    }

    // Bind args for the squared-distance ordering.
    bindArgs.add(x.toString())
    bindArgs.add(x.toString())
    bindArgs.add(y.toString())
    bindArgs.add(y.toString())

    // The ORDER BY placeholders come after every WHERE placeholder, which is why the four
    // coordinates are appended last; for a point (10, 20), a hole at (13, 24) scores 9 + 16 = 25
    // and beats one at (10, 26), which scores 36.
    val query = """
        SELECT placements.id, placements.layout_id, placements.hole_id, placements.hold_id, placements.rotation, placements.default_placement_role_id
        FROM placements
        INNER JOIN holes ON placements.hole_id = holes.id
        INNER JOIN holds ON placements.hold_id = holds.id
        WHERE """ + whereStr +
        """
        ORDER BY 
            ((holes.x - ?) * (holes.x - ?) + (holes.y - ?) * (holes.y - ?)) ASC
         LIMIT 1
    """
    val cursor = sqliteDatabase.rawQuery(query, bindArgs.toTypedArray())

    var closestPlacement: Placement? = null
    if (cursor.moveToFirst()) {
        // No matching row leaves the result null, and a null default role column stays null.
        closestPlacement = Placement(
            id = cursor.getInt(0),
            layoutId = cursor.getInt(1),
            holeId = cursor.getInt(2),
            holdId = cursor.getInt(3),
            rotation = cursor.getInt(4),
            defaultPlacementRoleId = if (cursor.isNull(5)) null else cursor.getInt(5)
        )
    }
    cursor.close()

    return closestPlacement
}
