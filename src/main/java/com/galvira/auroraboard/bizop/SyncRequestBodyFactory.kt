/*
 * Builds a SyncRequestBody, the type RemoteSync sends, from shared syncs plus an optional session
 * and optional lists of walls, wall expungements and user syncs.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement

interface SyncRequestBodyFactory {
    fun execute(
        sharedSyncs: List<SharedSync>,
        session: Session?,
        walls: List<Wall>?,
        wallExpungements: List<WallExpungement>?,
        userSyncs: List<UserSync>?
    ): SyncRequestBody
}
