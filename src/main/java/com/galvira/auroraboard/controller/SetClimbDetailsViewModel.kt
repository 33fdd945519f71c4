/*
 * Saves climb details on a background thread and reports the outcome through three LiveData
 * streams: a saving flag, the saved climb, and a warning message. Views subscribe with the observe
 * methods and then call saveClimb. saveClimb sets saving to true at once, and the worker thread
 * posts false before it posts either the returned climb or a warning. A null result from the
 * service and a thrown exception both end in the same warning text. clearWarning posts null, so
 * observers must treat null as "no warning".
 */
package com.galvira.auroraboard.controller

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.service.AllServices

class SetClimbDetailsViewModel : ViewModel()
{
    /**
     * Holds the climb returned by a successful save and stays unset until the first success.
     */
    private val climb: MutableLiveData<Climb> = MutableLiveData()
    private val warning: MutableLiveData<String?> = MutableLiveData()

    fun observeSaving(owner: LifecycleOwner, observer: Observer<Boolean>) {
        saving.observe(owner, observer)
    }

    fun observeClimb(owner: LifecycleOwner, observer: Observer<Climb>) {
        climb.observe(owner, observer)
    }

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        warning.observe(owner, observer)
    }

    /**
     * Uses postValue, so it may be called from any thread, but observers see the null only after
     * the main thread runs it.
     */
    fun clearWarning() = warning.postValue(null)

    private val saving = MutableLiveData<Boolean>()

    fun saveClimb(climbDetails: ClimbDetails)
    {
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsViewModel><saveClimb> BEGIN")
        // Set with value, so saveClimb must be called on the main thread; the worker thread below
        // can only use postValue.
        saving.value = true
        val backgroundThread = Thread(object : Runnable {
            override fun run() {
                try {
                    Log.d("<AuroraBoard>", "<SetClimbDetailsViewModel><saveClimb> Will call service to saveClimb.")
                    val climb = AllServices.saveClimb(climbDetails)
                    // Saving is cleared on both the success and the catch path before the outcome
                    // is posted.
                    saving.postValue(false)
                    if (climb!= null) {
                        // The label is needed because the local val climb shadows the LiveData
                        // field.
                        this@SetClimbDetailsViewModel.climb.postValue(climb)
                    } else {
                        warning.postValue("Could not save changes. Check your Internet connection.")
                    }
                } catch (ex: Exception) {
                    saving.postValue(false)
                    warning.postValue("Could not save changes. Check your Internet connection.")
                }

            }
        })
        // Returns at once, so the END log comes before the save finishes.
        backgroundThread.start()
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsViewModel><saveClimb> END")
    }
}
