/*
 * Backs a screen for choosing which circuits belong to one climb. load reads every circuit and the
 * climb's own circuits on a worker thread, marks a circuit selected when the climb already has it,
 * and hands the finished index to the main thread. recomputeItems derives the visible, sorted list
 * from that index and the query, while addOrReplace and remove edit the index and then refresh the
 * list. save sends the selected uuids from a worker thread, and the two callback methods report
 * the outcome through state.
 */
package com.galvira.auroraboard.controller

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.CircuitPickerItemView

internal class CircuitClimbViewModel(
    val climbUUID: String,
) : ViewModel(), SaveClimbCircuitsCallbacks {
    class Factory(
        val climbUUID: String,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflection needs a constructor taking exactly one String, so this factory only works
            // for view models shaped like this class; any other class throws
            // NoSuchMethodException.
            return modelClass.getConstructor(String::class.java).newInstance(climbUUID)
        }
    }

    inner class Item(private val label: CircuitDetails, override var selected: Boolean):
        CircuitPickerItemView.Item {
        val uuid: String get() { return label.uuid }
        override val name: String get() { return label.name }
        override val color: String get() { return label.color }
        fun toCircuitDetails(): CircuitDetails { return label }
    }

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        SAVING,
        SAVED,
        SAVE_FAILED,
    }

    val sortNameHelper = { name: String -> name.lowercase() }

    private var _itemIndex: MutableMap<String, Item> = mutableMapOf()

    private var items_: List<Item> = listOf()
    val items get() = items_

    var query: String = ""
        set(value) {
            field = value; AllServices.saveCircuitsQuery(value); recomputeItems()
        }

    val state = MutableLiveData(State.INITIAL)

    fun recomputeItems() {
        var items = _itemIndex.values.toList()

        // A query of "  Red " becomes "red" and keeps "Dark Red"; a blank query keeps every item.
        val queryNormalized = this.query.trim().lowercase()
        if (queryNormalized != "") {
            items = items.filter { it.name.lowercase().contains(queryNormalized) }
        }

        items_ = items.sortedWith(compareBy { sortNameHelper(it.name) })
    }

    fun addOrReplace(label: CircuitDetails) {
        // A known uuid keeps its current selection, while a circuit not yet in the index starts
        // selected.
        val selected = _itemIndex[label.uuid]?.selected ?: true
        val item = Item(label, selected)
        _itemIndex[label.uuid] = item
        recomputeItems()
    }

    fun remove(circuitUUID: String) {
        _itemIndex.remove(circuitUUID)
        recomputeItems()
    }

    fun load() {
        // Only the first call loads; any later call returns at once, whatever the current state.
        if (state.value != State.INITIAL) {
            return
        }
        this.state.value = State.LOADING

        Thread {
            val circuits = AllServices.readCircuitDetails()
            val climbCircuits = AllServices.readCircuitDetails(climbUUID)
            val selectedUUIDs = climbCircuits.map { it.uuid }.toSet()

            val index = mutableMapOf<String, Item>()
            for (circuit in circuits) {
                index[circuit.uuid] = Item(circuit, selectedUUIDs.contains(circuit.uuid))
            }

            // LiveData's value setter must run on the main thread, so the finished index and the
            // LOADED state are applied there.
            android.os.Handler(Looper.getMainLooper()).post {
                _itemIndex = index
                recomputeItems()
                this.state.value = State.LOADED
            }
        }.start()
    }

    fun save() {
        this.state.value = State.SAVING
        // The selection is captured before the thread starts, so toggles made after this call do
        // not change what this save sends.
        val finalLabelUUIDsOnClimb = _itemIndex.values.filter { it.selected }.map { it.uuid }.toSet()

        Thread {
            AllServices.saveClimbCircuits(climbUUID, finalLabelUUIDsOnClimb, this)
        }.start()
    }

    override fun onSaveClimbCircuitsSuccess() {
        android.os.Handler(Looper.getMainLooper()).post {
            this.state.value = State.SAVED
        }
    }

    override fun onSaveClimbCircuitsFailure() {
        android.os.Handler(Looper.getMainLooper()).post {
            this.state.value = State.SAVE_FAILED
        }
    }

    fun clearFailure() {
        this.state.value = State.LOADED
    }
}
