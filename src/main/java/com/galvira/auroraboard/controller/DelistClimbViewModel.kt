/*
 * Runs a delist request for one climb on a background thread and reports its progress through
 * three LiveData fields: saving, warning and complete. The activity observes these fields and
 * calls clearWarning after showing a warning.
 */
package com.galvira.auroraboard.controller

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.service.AllServices

class DelistClimbViewModel: ViewModel() {

    val saving = MutableLiveData<Boolean>()

    fun observeSaving(owner: LifecycleOwner, observer: Observer<Boolean>) {
        this.saving.observe(owner, observer)
    }

    val warning = MutableLiveData<String?>()

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        this.warning.observe(owner, observer)
    }

    fun clearWarning() {
        this.warning.postValue(null)
    }

    val complete = MutableLiveData<Boolean>()

    fun observeComplete(owner: LifecycleOwner, observer: Observer<Boolean>) {
        this.complete.observe(owner, observer)
    }

    fun delistClimb(climbUUID: String) {
        Log.d("<AuroraBoard>", "<DelistClimbViewModel><delistClimb> BEGIN")
        // This is set directly on the calling main thread so the progress bar shows before the
        // worker starts, while the worker uses postValue.
        saving.value = true

        val thread = Thread ( Runnable {
            try {
                Log.d("<AuroraBoard>", "<DelistClimbViewModel><delistClimb> Will call service to delist climb.")
                val results = AllServices.delistClimb(climbUUID)
                // saving is posted as false before the outcome, on both the success and failure
                // paths.
                saving.postValue(false)
                if (results) {
                    complete.postValue(true)
                } else {
                    warning.postValue("Could not save changes. Check your Internet connection.")
                }
            } catch (e: Exception) {
                // Any exception from the service is reported with the same message as a false
                // result.
                saving.postValue(false)
                warning.postValue("Could not save changes. Check your Internet connection.")
            }
        })
        thread.start()
        Log.d("<AuroraBoard>", "<DelistClimbViewModel><delistClimb> END")
    }
}
