package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall

/**
 * What Climb2Fragment needs from the list of climbs it pages through: the selection, paging,
 * mirroring, tagging, and the wall a climb is shown on.
 */
interface Climb2ViewModel {
    val selectedClimbUUID: String?
    val mirrored: Boolean
    fun toggleMirrored()

    fun isPreviousClimb(): Boolean
    fun isNextClimb(): Boolean
    fun selectPreviousClimb(): Boolean
    fun selectNextClimb(): Boolean
    fun selectFirstClimb()
    fun selectLastClimb()
    fun goToClimb(climbUUID: String): Boolean

    fun addNewlySetClimb(climbUUID: String)
    fun reloadClimb(uuid: String)
    fun removeClimb(uuid: String)

    fun getWall2(climb: Climb): Wall?
    fun canReconfigureWall(): Boolean
    fun canSetClimb(): Boolean

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearWarning()
    fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean?>)
    fun clearChanged()
    fun toggleTag(entityUUID: String, name: String)
}
