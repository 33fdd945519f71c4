/*
 * Holds a circuit's editable fields across activity recreation and runs the save. save() moves the
 * state from INITIAL to SAVING and calls AllServices.saveCircuit on a new thread, passing itself
 * as the callback. The callbacks post to the main looper, where SAVED or FAILED is set;
 * clearFailed then returns the state to INITIAL. Factory builds it from a CircuitDetails through
 * the secondary constructor.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.service.AllServices

internal class EditCircuitViewModel(
        initialUuid: String, initialName: String, initialDescription: String, initialColor: String,
        initialPublicity: Boolean)
    : ViewModel(), SaveCircuitCallbacks {

    enum class State {
        INITIAL, SAVING, SAVED, FAILED
    }

    /**
     * Set only by a successful save, before the state becomes SAVED.
     */
    var savedDetails: CircuitDetails? = null
        private set

    var uuid: String = initialUuid

    var name: String = initialName
        set(value) {
            field = value
        }

    var description: String = initialDescription

    var color: String = initialColor

    var isPublic: Boolean = initialPublicity

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    // Region: Getting and setting the details.

    constructor(details: CircuitDetails) : this(details.uuid,
                                                details.name,
                                                details.description,
                                                details.color,
                                                details.isPublic)

    /**
     * An empty name yields null, which blocks Save and makes save() a no-op; the activity stores
     * the name already trimmed.
     */
    fun toCircuitDetails(): CircuitDetails? = when (name) {
        "" -> null
        else -> CircuitDetails(uuid, name, description, color, isPublic)
    }

    fun done(): Boolean = toCircuitDetails() != null

    // End Region: Getting and setting the details.

    // Region: Saving.

    fun save() {
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><save> BEGIN")
        // A save already running is not started twice.
        if (_state.value == State.SAVING) {
            return
        }
        val saved = toCircuitDetails() ?: return

        // The state is set before the thread starts, so the observer shows the spinner and drops
        // the Save item before any callback can arrive.
        _state.value = State.SAVING

        // Save in new thread.
        Thread { AllServices.saveCircuit(saved, this) }.start()
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><save> END")
    }

    // SaveCircuitCallbacks interface.
    override fun onSaveCircuitSuccess(details: CircuitDetails) {
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><onSaveCircuitSuccess> BEGIN")
        // The callback may run on the worker thread, while LiveData.setValue must run on the main
        // thread. savedDetails is assigned before the state so that update finds it.
        Handler(Looper.getMainLooper())
                .post {
                    savedDetails = details
                    _state.value = State.SAVED
                }
    }

    override fun onSaveCircuitFailure() {
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><onSaveCircuitFailure> BEGIN")
        // FAILED is posted to the main thread for the same reason as success.
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    // End Region: Saving.

    class Factory(val label: CircuitDetails) : ViewModelProvider.Factory {
        /**
         * Reflection calls the constructor that takes one CircuitDetails; a class without such a
         * constructor throws NoSuchMethodException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.getConstructor(CircuitDetails::class.java).newInstance(label)
    }
}
