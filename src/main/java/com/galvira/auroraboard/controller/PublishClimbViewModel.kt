/*
 * Publishes a stored climb by reading it through AllServices, copying its fields into a
 * ClimbDetails and saving that on a background thread. Three LiveData fields report back: saving
 * while the call runs, climb with the saved result, and warning with a message on any failure.
 * clearWarning resets warning once it has been shown.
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

internal class PublishClimbViewModel: ViewModel() {
    internal val saving = MutableLiveData<Boolean>()
    internal val climb = MutableLiveData<Climb?>()
    internal val warning = MutableLiveData<String?>()

    fun observeSaving(owner: LifecycleOwner, observer: Observer<Boolean>) {
        return saving.observe(owner, observer)
    }

    fun observeClimb(owner: LifecycleOwner, observer: Observer<Climb?>) {
        return climb.observe(owner, observer)
    }

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        return warning.observe(owner, observer)
    }

    fun clearWarning() {
        warning.postValue(null)
    }

    fun publishClimb(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><PublishClimbViewModel><saveClimb> BEGIN")
        // A missing climb only posts a warning and never sets saving.
        val climb: Climb? = AllServices.readClimb(climbUUID)
        if (climb == null) {
            warning.postValue("Could not find climb.")
            return
        }
        val details = ClimbDetails(
            climb.uuid,
            climb.layoutId,
            climb.setterId,
            climb.name,
            climb.description,
            climb.placements,
            climb.angle,
            climb.framesCount,
            climb.framesPace,
            false
        )
        // setValue hides the button at once, before a second tap can start another publish, so
        // this method must run on the main thread.
        saving.value = true
        Thread {
            try {
                Log.d("<AuroraBoard>", "<PublishClimbViewModel><publishClimb> Will call service to saveClimb.")
                val climb: Climb? = AllServices.saveClimb(details)
                // saving is reset on both the null-result and exception paths, so the button
                // returns whenever the work ends.
                saving.postValue(false)
                if (climb != null) {
                    this.climb.postValue(climb)
                } else {
                    warning.postValue("Could not save changes. Check your Internet connection. [1]")
                }
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", e.toString())
                saving.postValue(false)
                warning.postValue("Could not save changes. Check your Internet connection. [2]")
            }
        }.start()
        Log.d("<AuroraBoard>", "<setting><PublishClimbViewModel><saveClimb> END")
    }
}
