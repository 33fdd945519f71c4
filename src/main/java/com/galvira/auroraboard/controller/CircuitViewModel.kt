/*
 * Holds one circuit, identified by uuid, for the circuit screens. load reads it on a worker
 * thread, and the read callbacks post back to the main thread to rebuild items (an optional
 * circuit header followed by its climbs), reset the selection and publish the outcome through
 * state. moveItem and removeItem edit items in place, and save sends the climb UUIDs in their
 * current order, again off the main thread. The Climb2ViewModel side keeps a selected index over
 * the climbs in items, so the selected climb is looked up anew from items on each read. Tag and
 * mirror handling are handed to TagStuff and MirrorStuff.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitClimb
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.Climb2ViewModel
import com.galvira.auroraboard.viewmodel.MirrorStuff
import com.galvira.auroraboard.viewmodel.TagStuff

class CircuitViewModel(val uuid: String) : ViewModel(), ReadCircuitCallbacks, SaveCircuitClimbsCallbacks, Climb2ViewModel {

    /**
     * Builds the view model by reflection through a public constructor taking one String, and
     * passes uuid to it. Any class requested must have such a constructor, or getConstructor
     * throws NoSuchMethodException.
     */
    class Factory(val uuid: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(String::class.java).newInstance(uuid)
        }
    }

    var circuit: Circuit? = null
        private set
    var coveredByClimbFragment = false
    /**
     * 1 when items starts with the circuit as a header, else 0. A climb at index i of the
     * shown climbs sits at items[i + magicOffset], so with a description the first climb is
     * items[1].
     */
    var magicOffset = 0
        private set

    /**
     * Indexes the shown climbs, not items, so magicOffset does not apply.
     */
    private var selectedPosition: Int? = null

    var requiresDataLoad = true

    /**
     * LOADING and SAVING also act as guards against repeated load and save calls. EDITING is set
     * only by startEditing, and the failure states are left through clearFailure.
     */
    enum class State { INITIAL, LOADING, LOADED, NOT_FOUND, LOAD_FAILED, EDITING, SAVING, SAVE_FAILED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Sets LOADED whatever the current state is, leaving circuit and items untouched.
     */
    fun clearFailure() {
        _state.value = State.LOADED
    }

    /**
     * Switches to edit mode.
     */
    fun startEditing() {
        // Only the state changes here; the list itself is edited through moveItem and removeItem
        // and sent by save.
        _state.value = State.EDITING
    }

    /**
     * removes the item from the given position and inserts it at the new position
     * the size of the item list does not change
     */
    fun moveItem(from: Int, to: Int) {
        // Indices are into items, header included. With items [circuit, A, B], moveItem(1, 2)
        // removes A to leave [circuit, B], then inserts A at 2 to give [circuit, B, A]. The to
        // index therefore applies to the shortened list.
        val item = items[from]
        items.removeAt(from)
        items.add(to, item)
    }

    /**
     * Removes the item at the given position from the list
     */
    fun removeItem(at: Int) {
        // at also indexes items, so with a header the first climb is at 1. selectedPosition is
        // left as it is and is checked against the shorter climb list by selectedClimbUUID.
        items.removeAt(at)
    }

    fun save() {
        Log.d("<AuroraBoard>", "<CircuitViewModel><save> BEGIN")
        // A call made while a save is running returns here, so repeated calls during a save start
        // no further threads.
        if (_state.value == State.SAVING) return
        _state.value = State.SAVING
        val climbUUIDs = mutableListOf<String>()
        // Only CircuitClimb items are sent, in list order, so the header is skipped: [circuit, B,
        // A] yields [B.uuid, A.uuid].
        for (item in items) {
            if (item is CircuitClimb) {
                val uuid = item.uuid
                Log.d("<AuroraBoard>", "<CircuitViewModel><save> Will save: Climb $uuid")
                climbUUIDs.add(uuid)
            }
        }
        // The service call runs on a new thread, with this object passed as its callbacks.
        Thread {
            AllServices.saveCircuitClimbs(uuid, climbUUIDs, this)
        }.start()
        Log.d("<AuroraBoard>", "<CircuitViewModel><save> END")
    }

    override fun onSaveCircuitClimbsSuccess() {
        // Callbacks may arrive off the main thread, and MutableLiveData.value may only be set on
        // it, so each result is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.LOADED
        }
    }

    override fun onSaveCircuitClimbsFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVE_FAILED
        }
    }

    fun load() {
        Log.d("<AuroraBoard>", "<CircuitViewModel><load> BEGIN")
        if (_state.value == State.LOADING) return
        // state is set before the thread starts, so a repeat call made before the result arrives
        // returns at the check above.
        _state.value = State.LOADING
        Thread {
            AllServices.readCircuit(uuid, this)
        }.start()
        Log.d("<AuroraBoard>", "<CircuitViewModel><load> END")
    }

    override fun onReadCircuitSuccess(circuit: Circuit) {
        Log.d("<AuroraBoard>", "<CircuitViewModel><onReadCircuitSuccess> BEGIN")
        Handler(Looper.getMainLooper()).post {
            // Everything is replaced inside the posted block, so circuit, items, magicOffset and
            // the selection change together on the main thread. A non-blank description with
            // climbs [A, B] gives items [circuit, A, B] and magicOffset 1; a blank one gives [A,
            // B] and 0.
            this.circuit = circuit
            val items = mutableListOf<Any>()
            if (circuit.description.isNotBlank()) {
                items.add(circuit)
                magicOffset = 1
            } else {
                magicOffset = 0
            }
            items.addAll(circuit.climbs)
            this.items = items
            // Cleared because an old index could name a different climb in the new list.
            selectedPosition = null
            _state.value = State.LOADED
        }
    }

    override fun onReadCircuitNotFound() {
        Log.d("<AuroraBoard>", "<CircuitViewModel><onReadCircuitNotFound> BEGIN")
        Handler(Looper.getMainLooper()).post {
            // Not found and failure both empty the list and the selection, so nothing from an
            // earlier circuit is still offered.
            this.circuit = null
            this.items = mutableListOf()
            magicOffset = 0
            selectedPosition = null
            _state.value = State.NOT_FOUND
        }
    }

    override fun onReadCircuitFailure() {
        Log.d("<AuroraBoard>", "<CircuitViewModel><onReadCircuitFailure> BEGIN")
        Handler(Looper.getMainLooper()).post {
            this.circuit = null
            this.items = mutableListOf()
            magicOffset = 0
            selectedPosition = null
            _state.value = State.LOAD_FAILED
        }
    }

    var items = mutableListOf<Any>()
        private set

    /** The climbs in the order items shows them. */
    private fun shownClimbs(): List<CircuitClimb> = items.filterIsInstance<CircuitClimb>()

    /**
     * Returns null when nothing is selected, no circuit is loaded, or the index no longer fits the
     * climbs, for example index 2 after one of three climbs was removed.
     */
    override val selectedClimbUUID: String? get() {
        val selected = selectedPosition ?: return null
        val circuit = this.circuit ?: return null
        val climbs = shownClimbs()
        if (selected < 0 || selected >= climbs.size) return null
        return climbs[selected].uuid
    }

    override fun isPreviousClimb(): Boolean {
        val selected = selectedPosition ?: return false
        val circuit = this.circuit ?: return false
        // True for any selected index above 0, and false with no selection or no circuit.
        return selected > 0
    }

    override fun isNextClimb(): Boolean {
        val selected = selectedPosition ?: return false
        val circuit = this.circuit ?: return false
        // With three climbs, index 1 gives 1 < 2, which is true; index 2 gives false.
        return selected < (shownClimbs().size - 1)
    }

    override fun selectPreviousClimb(): Boolean {
        val selected = selectedPosition ?: return false
        // select does the bounds check, so at either end this returns false and leaves the
        // selection unchanged.
        return select(selected - 1)
    }

    override fun selectNextClimb(): Boolean {
        val selected = selectedPosition ?: return false
        return select(selected + 1)
    }

    override fun selectFirstClimb() {
        val circuit = this.circuit ?: return
        // An empty climb list leaves the selection as it was.
        if (shownClimbs().size <= 0) return
        selectedPosition = 0
    }

    override fun selectLastClimb() {
        val circuit = this.circuit ?: return
        val climbs = shownClimbs()
        if (climbs.size <= 0) return
        selectedPosition = climbs.size - 1
    }

    /**
     * Rejects indices outside the current climbs and any call made before a circuit is loaded.
     * position counts climbs only, never the header.
     */
    fun select(position: Int): Boolean {
        val circuit = this.circuit ?: return false
        if (position < 0 || position >= shownClimbs().size) return false
        selectedPosition = position
        return true
    }

    override fun addNewlySetClimb(climbUUID: String) {
    }

    override fun getWall2(climb: Climb): Wall? {
        return AllServices.giveMeWallToDisplay(climb)
    }

    /**
     * true keeps the reconfigure wall menu item visible in Climb2Fragment.
     */
    override fun canReconfigureWall(): Boolean {
        return true
    }

    /**
     * false hides the set boulder and set route menu items in Climb2Fragment.
     */
    override fun canSetClimb(): Boolean {
        return false
    }

    override fun reloadClimb(uuid: String) {
    }

    override fun removeClimb(uuid: String) {
    }

    override fun goToClimb(climbUUID: String): Boolean {
        val circuit = this.circuit ?: return false
        // indexOfFirst gives -1 when the UUID is absent, and the first match when the UUID appears
        // twice.
        val position = shownClimbs().indexOfFirst { it.uuid == climbUUID }
        if (-1 < position) return select(position)
        return false
    }

    /**
     * Warnings, the changed flag and tag toggling are all forwarded to this one TagStuff instance.
     */
    private val tagStuff = TagStuff()

    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        tagStuff.observeWarning(owner, observer)
    }

    override fun clearWarning() {
        tagStuff.clearWarning()
    }

    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean?>) {
        tagStuff.observeChanged(owner, observer)
    }

    override fun clearChanged() {
        tagStuff.clearChanged()
    }

    override fun toggleTag(entityUUID: String, name: String) {
        tagStuff.toggleTag(entityUUID, name)
    }

    /**
     * The mirrored flag lives in this MirrorStuff instance, and the fragment reads it when it asks
     * for placements.
     */
    private val mirrorStuff = MirrorStuff()

    override val mirrored: Boolean get() {
        return mirrorStuff.mirrored
    }

    override fun toggleMirrored() {
        mirrorStuff.toggleMirrored()
    }

}
