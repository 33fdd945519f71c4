package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.WallDetails

/**
 * Saves a new or edited wall locally and syncs it. A non-null oldWallUUID names the wall being
 * replaced.
 */
interface BuildWall {
    fun execute(oldWallUUID: String?, wallDetails: WallDetails)
}
