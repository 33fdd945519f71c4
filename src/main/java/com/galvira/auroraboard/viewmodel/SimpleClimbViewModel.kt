/*
 * Serves a climb view that holds a single climb. A factory builds the model and registers and
 * selects the given climb UUID, so the view starts with a selection. Tag changes and warnings are
 * delegated to one TagStuff instance, mirroring to one MirrorStuff instance, and the wall to show
 * comes from AllServices. Navigation, removal and reload do nothing, and setting a climb is never
 * allowed while wall reconfiguration is.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

/**
 * This view model is used when a user is being presented with a pagination of one climb.
 */
class SimpleClimbViewModel: ViewModel(), Climb2ViewModel {
    /**
     * Builds the model through the public no-argument constructor, so getConstructor throws for a
     * class without one; any model type other than SimpleClimbViewModel is returned without the
     * climb being added or selected.
     */
    class Factory(val uuid: String): ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>) : T {
            return modelClass.getConstructor().newInstance().apply {
                if (this is SimpleClimbViewModel) {
                    // The UUID must be added before goToClimb, which only selects UUIDs already in
                    // the list.
                    this.addNewlySetClimb(uuid)
                    this.goToClimb(uuid)
                }
            }
        }
    }

    /**
     * The only UUIDs that goToClimb accepts; addNewlySetClimb keeps each one at most once.
     */
    private val climbUUIDs = mutableListOf<String>()

    override var selectedClimbUUID: String? = null
        private set

    private val tagStuff = TagStuff()
    private val mirrorStuff = MirrorStuff()

    override fun getWall2(climb: Climb): Wall? {
        return AllServices.giveMeWallToDisplay(climb)
    }

    override fun addNewlySetClimb(climbUUID: String) {
        if (! climbUUIDs.contains(climbUUID)) {
            climbUUIDs.add(climbUUID)
        }
    }

    override fun canSetClimb(): Boolean {
        return false
    }

    override fun canReconfigureWall(): Boolean {
        return true
    }

    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) = tagStuff.observeWarning(owner, observer)
    override fun clearWarning() = tagStuff.clearWarning()
    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean?>) = tagStuff.observeChanged(owner, observer)
    override fun clearChanged() = tagStuff.clearChanged()
    override fun toggleTag(entityUUID: String, name: String) = tagStuff.toggleTag(entityUUID, name)

    override fun selectPreviousClimb(): Boolean {
        // No op.
        return false
    }

    override fun selectNextClimb(): Boolean {
        // No op.
        return false
    }

    override fun selectFirstClimb() {
        // No op.
    }

    override fun selectLastClimb() {
        // No op.
    }

    override fun isPreviousClimb(): Boolean {
        // No op.
        return false
    }

    override fun isNextClimb(): Boolean {
        // No op.
        return false
    }

    override fun removeClimb(uuid: String) {
        // No op.
    }

    /**
     * An unknown UUID leaves the current selection untouched and returns false.
     */
    override fun goToClimb(climbUUID: String): Boolean {
        return if (climbUUIDs.contains(climbUUID)) {
            selectedClimbUUID = climbUUID
            true
        } else {
            false
        }
    }

    override fun reloadClimb(uuid: String) {
        // No op.
    }

    override val mirrored: Boolean
        get() = mirrorStuff.mirrored
    override fun toggleMirrored() = mirrorStuff.toggleMirrored()
}
