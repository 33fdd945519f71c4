/*
 * Turns a body string into a SyncResponseBody, the type RemoteSync returns.
 */
package com.galvira.auroraboard.bizop

interface SyncResponseBodyFactory {
    fun execute(body: String): SyncResponseBody
}
