/*
 * Gives process-wide access to string resources and to one FullBuildWall built from the shared
 * syncer.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.bizop.FullBuildWall
import java.util.HashMap

object WallWizardServices {

    private lateinit var _syncServices: SyncServices
    fun setSyncServices(syncServices: SyncServices) {
        _syncServices = syncServices
    }

    private lateinit var _stringResources: HashMap<String, String>
    var stringResources: HashMap<String, String>
        set(value) { _stringResources = value }
        get() = _stringResources

    /**
     * The wall is built on first access, so setSyncServices must run before then or the lateinit
     * read throws.
     */
    private val _buildWall: BuildWall by lazy { FullBuildWall(_syncServices.syncer) }
    val buildWall: BuildWall
        get() {return _buildWall}
}
