package com.galvira.auroraboard.service

/**
 * The part of Syncer other services may use: ask for a sync at once. The callback gets true on
 * success.
 */
interface LimitedSyncer {
    fun syncNow(callback: (Boolean) -> Unit)
}
