/*
 * Stores a sync services object and a string table given through setters and exposes the syncer
 * and the table; reading a getter before its setter throws, since both fields are lateinit.
 */
package com.galvira.auroraboard.service

import java.util.HashMap

object SignUpInServices {

    private lateinit var _syncServices: SyncServices
    private lateinit var _stringResources: HashMap<String, String>

    fun setStringResources(stringResources: HashMap<String, String>): Unit {

        _stringResources = stringResources
    }

    fun setSyncServices(syncServices: SyncServices): Unit {

        _syncServices = syncServices
    }

    val syncer: LimitedSyncer get() {

        return _syncServices.syncer
    }

    val stringResources: HashMap<String, String> get() {

        return _stringResources
    }
}
