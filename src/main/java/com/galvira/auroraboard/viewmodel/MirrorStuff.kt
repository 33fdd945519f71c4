package com.galvira.auroraboard.viewmodel

/**
 * The mirror switch shared by the climb view models: whether climbs are shown mirrored.
 */
class MirrorStuff {
    var mirrored: Boolean = false

    fun toggleMirrored() {
        mirrored = !mirrored
    }
}
