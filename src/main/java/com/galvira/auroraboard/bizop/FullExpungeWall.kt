package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

/**
 * Removes the wall locally first, then syncs at once so the server learns of it. The empty
 * callback ignores the result.
 */
class FullExpungeWall(private val syncer: LimitedSyncer) : ExpungeWall {
    override fun execute(wallUUID: String) {
        // Expunge the wall in local storage:
        AllServices.localExpungeWall(wallUUID)

        // Synchronize with the server immediately:
        syncer.syncNow { }
    }
}
