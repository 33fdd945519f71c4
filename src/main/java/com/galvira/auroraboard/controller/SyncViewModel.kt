/*
 * Keeps the sync state in LiveData and runs AllServices.syncNow on a new background thread. sync
 * sets SYNCING at once, and the completion callback posts FINISHED or ERROR. Observers registered
 * through observeState receive each change.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.service.AllServices

class SyncViewModel: ViewModel() {
    private val state: MutableLiveData<SyncViewModelState> = MutableLiveData<SyncViewModelState>()

    fun observeState(owner: LifecycleOwner, observer: Observer<SyncViewModelState>) {
        state.observe(owner, observer)
    }

    fun sync() {
        // Stops overlapping syncs; after FINISHED or ERROR a new run is allowed.
        if (state.value == SyncViewModelState.SYNCING) {
            return
        }
        state.value = SyncViewModelState.SYNCING
        Thread(
            Runnable {
                AllServices.syncNow { success -> onSyncFinished(success) }
            }
        )
            .start()
    }

    internal fun onSyncFinished(success: Boolean) {
        // postValue is used because the callback can run on the worker thread, where setting the
        // value directly is not allowed.
        state.postValue(if (success) SyncViewModelState.FINISHED else SyncViewModelState.ERROR)
    }
}
