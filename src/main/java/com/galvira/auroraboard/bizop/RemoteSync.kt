package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.Session

/**
 * Sends one sync request to the server and returns its decoded reply.
 */
interface RemoteSync {
    fun execute(session: Session?, requestBody: SyncRequestBody): SyncResponseBody
}
