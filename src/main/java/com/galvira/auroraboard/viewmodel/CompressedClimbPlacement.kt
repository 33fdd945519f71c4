/*
 * Gathers distinct frame numbers for one climb, placement and role.
 */
package com.galvira.auroraboard.viewmodel

internal class CompressedClimbPlacement(
    val climbUUID: String,
    val placementId: Int,
    val roleId: Int
) {
    private val _frames: MutableSet<Int> = mutableSetOf()

    /**
     * Adding 5, 2, 5 gives "2,5".
     */
    val frames: String
        get() = _frames.sorted().joinToString(",")

    fun addFrame(frame: Int) {
        _frames.add(frame)
    }
}
