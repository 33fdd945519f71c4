/*
 * Holds one shared LimitedSyncer; reading it before setting it throws.
 */
package com.galvira.auroraboard.service

object SyncServices {
  private lateinit var _syncer: LimitedSyncer
  var syncer: LimitedSyncer
    set(value) { _syncer = value }
    get() = _syncer
}
