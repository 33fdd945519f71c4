package com.galvira.auroraboard.bizop

/**
 * One full sync round with the server. Syncer runs it on its own thread.
 */
interface Sync {
    fun execute()
}
