package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Edges

// Read the minimal bounding box coordinates required to contain all of the provided Placements.
//
fun sqliteReadEdges(sqliteDatabase: SQLiteDatabase,
                    placementIds: List<Int>): Edges? {

    // Handle nothing as a special case.
    //
    if (placementIds.size < 1) {
        // Returning early avoids building a query with an empty IN list.
        return null
    }

    // Build the placeholders and the list of arguments to bind to the IN clause.
    val questionMarks = placementIds.map { "?" }.joinToString(",")
    // One placeholder per id, bound as strings in the same order.
    val bindArgs = placementIds.map { it.toString() }.toTypedArray()

    // Query the coordinates of the holes of the provided placements.
    //
    val cursor = sqliteDatabase.rawQuery(
        "SELECT holes.x, holes.y " +

                "FROM holes " +
                "INNER JOIN placements ON holes.id == placements.hole_id " +

                "WHERE placements.id IN (" + questionMarks + ")",
        bindArgs
    )


    // Read each of the {x, y} coordinates and determine the overall bounds.
    var edgeLeft: Int? = null
    var edgeRight: Int? = null
    var edgeBottom: Int? = null
    var edgeTop: Int? = null
    if (cursor.moveToFirst()) {

        do {
            val x = cursor.getInt(0)
            val y = cursor.getInt(1)
            // The first row seeds all four edges and later rows only widen them. For example,
            // holes (4,8) and (12,2) give left 4, right 12, bottom 2, top 8.
            if ((edgeLeft == null) || (x < edgeLeft)) edgeLeft = x
            if ((edgeRight == null) || (edgeRight < x)) edgeRight = x
            if ((edgeBottom == null) || (y < edgeBottom)) edgeBottom = y
            if ((edgeTop == null) || (edgeTop < y)) edgeTop = y

        } while (cursor.moveToNext())
    }
    cursor.close()

    // Handle no Placements providing any coordinates.
    if ((edgeLeft == null) || (edgeRight == null) || (edgeBottom == null) || (edgeTop == null)) {
        // Reached when none of the ids match a placement with a hole.
        return null
    }


    // The null check above guarantees these assertions hold.
    return Edges(
        left = edgeLeft!!,
        right = edgeRight!!,
        bottom = edgeBottom!!,
        top = edgeTop!!
    )
}
