package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Wall

/**
 * The purpose of this class is to know what to display about each wall
 */
internal class WallSummary(
    val wall: Wall,
    val count: Int,
    val layoutName: String?
) {
    /**
     * Both properties read through to wall on every access instead of keeping their own values.
     */
    val uuid: String
        get() = wall.uuid

    val name: String?
        get() = wall.name
}
