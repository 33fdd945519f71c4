/*
 * Passes the raw sync reply text, unchanged, into a new CentralServerSyncResponseBody.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncResponseBody
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory

internal class CentralServerSyncResponseBodyFactory: SyncResponseBodyFactory {
    override fun execute(body: String): SyncResponseBody =
        CentralServerSyncResponseBody(body)
}
