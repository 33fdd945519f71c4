/*
 * Builds unsaved Wall candidates for a climb from product data in the database and keeps those
 * that can show it. sqliteSynthesizeWallsToDisplay reads the climb's layout and that product's
 * sizes in position order. For each size it gathers hold sets, their HSM and a default angle, then
 * filters the resulting walls through sqliteCanWallDisplayClimb. sqliteSynthesizeWallToDisplay
 * picks the first survivor. Nothing is written back.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import java.util.UUID

/**
 * Returns true only when the layouts match, the wall's HSM covers every bit of the climb's HSM,
 * the product size exists, and the climb's edges lie strictly inside the size's edges.
 */
fun sqliteCanWallDisplayClimb(sqliteDatabase: SQLiteDatabase, wall: Wall, climb: Climb): Boolean {
    if (wall.layoutId != climb.layoutId) {
        Log.d("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END The layout is not correct. Return false.")
        return false
    }
    // Bitwise subset test: climb 0b101 against wall 0b110 gives 0b100, which is not 0b101, so the
    // result is false.
    if ((wall.hsm and climb.hsm) != climb.hsm) {
        Log.d("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END The wall's hold set HSM is not enough. Return false.")
        return false
    }
    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)
    if (productSize == null) {
        Log.d("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END Product size not found. Return false.")
        return false
    }
    // The comparisons are strict, so a climb edge equal to a size edge fails.
    if (
        !(
            productSize.edgeLeft < climb.edgeLeft
            && productSize.edgeRight > climb.edgeRight
            && productSize.edgeBottom < climb.edgeBottom
            && productSize.edgeTop > climb.edgeTop
        )
    ) {
        Log.d("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END This product size is not large enough. Return false.")
        return false
    }
    Log.d("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END All looks ok for the wall to display the climb. Return true.")
    return true
}

/**
 * Returns one candidate per product size that passes the display check, ordered by size position;
 * it returns empty if the layout is missing.
 */
fun sqliteSynthesizeWallsToDisplay(sqliteDatabase: SQLiteDatabase, climb: Climb, userID: Int): List<Wall> {
    Log.d("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallsToDisplay> BEGIN")
    val layout = sqliteReadLayout(sqliteDatabase, climb.layoutId)
    if (layout == null) {
        Log.d("<AuroraBoard>", "<determineWall><sqliteSynthesizesWallToDisplay> END Could not read layout. Return empty list.")
        return emptyList()
    }
    val walls: MutableList<Wall> = mutableListOf()
    val productSizes = sqliteReadProductSizes(sqliteDatabase, layout.productId).sortedWith( compareBy { it.position } )
    productSizes.forEach { productSize ->
        val layoutProductSizeLayoutHoldSets = sqliteReadProductSizeLayoutHoldSets(sqliteDatabase, productSize.id, climb.layoutId)
        // The set removes duplicate set ids across layout hold-set rows.
        val holdSetIds = layoutProductSizeLayoutHoldSets.map { it.setId }.toSet()
        val wallProductHSM = sqliteReadHSM(sqliteDatabase, holdSetIds)

        val angles = sqliteReadAngles(sqliteDatabase, layout.productId)
        // A product with no angles yields no wall for this size.
        if (angles.count() < 1) return@forEach

        // An angle of 40 is preferred; otherwise the middle entry is used, so angles [20,30,45]
        // give index 1 and angle 30.
        var idx = (angles.count() / 2)
        if (idx > angles.count() - 1) idx = angles.count() - 1
        if (idx < 0) idx = 0
        val angle = if (angles.contains(40)) 40 else angles[idx].toInt()

        // The uuid is a random UUID with its dashes removed, 32 hex characters. isAdjustable is
        // always true, and the serial, creation time and rejection code are null.
        val wall = Wall(
            uuid = UUID.randomUUID().toString().replace("-", ""),
            userId = userID,
            name = productSize.name,
            productId = layout.productId,
            isAdjustable = true,
            angle = angle,
            layoutId = climb.layoutId,
            productSizeId = productSize.id,
            hsm = wallProductHSM,
            serialNumber = null,
            createdAt = null,
            rejectionReasonCode = null,
            holdSetIds = holdSetIds,
        )

        if (sqliteCanWallDisplayClimb(sqliteDatabase, wall, climb)) walls.add(wall)
    }
    Log.d("<AuroraBoard>", "<determineWall><sqliteSynthesizesWallToDisplay> END Return ${walls.size} walls.")
    return walls
}

/**
 * Returns the first candidate in size-position order that passes sqliteCanWallDisplayClimb, or
 * null.
 */
fun sqliteSynthesizeWallToDisplay(sqliteDatabase: SQLiteDatabase, climb: Climb, userID: Int): Wall? {
    Log.d("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallToDisplay> BEGIN")
    val productSizeWalls = sqliteSynthesizeWallsToDisplay(sqliteDatabase, climb, userID)
    for (wall in productSizeWalls) {
        if (sqliteCanWallDisplayClimb(sqliteDatabase, wall, climb)) {
            Log.d("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallToDisplay> END Return wall.")
            return wall
        }
    }
    Log.d("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallToDisplay> END Return null.")
    return null
}
