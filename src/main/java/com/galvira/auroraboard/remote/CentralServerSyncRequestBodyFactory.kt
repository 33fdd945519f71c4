/*
 * Implements SyncRequestBodyFactory by passing its five arguments unchanged, in the same order, to
 * a new CentralServerSyncRequestBody. No JSON is built here; that happens later, when the body's
 * toString is called.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.bizop.SyncRequestBodyFactory
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement

internal class CentralServerSyncRequestBodyFactory: SyncRequestBodyFactory {
    override fun execute(
        sharedSyncs: List<SharedSync>,
        session: Session?,
        walls: List<Wall>?,
        wallExpungements: List<WallExpungement>?,
        userSyncs: List<UserSync>?
    ): SyncRequestBody = CentralServerSyncRequestBody(
        sharedSyncs,
        session,
        walls,
        wallExpungements,
        userSyncs
    )
}
