/*
 * Toggles a named tag on an entity on a background thread and reports the result through two
 * LiveData streams: a warning message on failure and a changed flag on success. Callers observe
 * each stream with a lifecycle owner and reset it with the matching clear method.
 */
package com.galvira.auroraboard.viewmodel

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galvira.auroraboard.service.AllServices

class TagStuff {
    private val warning: MutableLiveData<String?> = MutableLiveData()
    private val changed: MutableLiveData<Boolean?> = MutableLiveData()

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        warning.observe(owner, observer)
    }

    fun clearWarning() {
        warning.postValue(null)
    }

    fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean?>) {
        changed.observe(owner, observer)
    }

    fun clearChanged() {
        changed.postValue(false)
    }

    fun toggleTag(entityUUID: String, name: String) {
        // The new state is the opposite of the current one and is read on the calling thread
        // before the worker starts; e.g. a tag that is present now leads to false being passed to
        // saveTag.
        val isListed = !AllServices.readEntityHasTagWithName(entityUUID, name)
        // Both streams are reset before the save so observers stop showing the result of an
        // earlier toggle while this one runs.
        warning.postValue(null)
        changed.postValue(false)
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    Log.d(
                        "<AuroraBoard>",
                        "<WallClimbsViewModel><toggleTag> Will call service to saveTag."
                    )
                    AllServices.saveTag(entityUUID, name, isListed)
                    changed.postValue(true)
                } catch (e: Exception) {
                    // Any exception from saveTag becomes a user-facing message, and changed keeps
                    // the false posted above.
                    warning.postValue("Could not save changes. Check your Internet connection.")
                }
            }
        }
        thread.start()
    }
}
