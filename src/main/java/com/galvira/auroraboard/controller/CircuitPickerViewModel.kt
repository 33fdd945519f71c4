package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.CircuitPickerItemView

internal class CircuitPickerViewModel(selectedUUIDs: Set<String>) : ViewModel() {
  /** Visual state of the circuit picker is controlled by the pair `(this.state, this.items)`. */
  enum class State {
    INITIAL,
    LOADING,
    LOADED,
  }

  class Factory(val selectedUUIDs: Set<String>) : ViewModelProvider.Factory {
    /**
     * Reflection needs a constructor that takes a single Set, which only this view model has.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
      modelClass.getConstructor(Set::class.java).newInstance(selectedUUIDs)
  }

  val state = MutableLiveData(State.INITIAL)

  /**
   * List of <code>Item<code/>'s to display.
   * This refreshed automatically when <code>this.query</code> is changed,
   * and can also be updated manually with a call to <code>this.recomputeItems()</code>.
   */
  var items: List<Item>? = null
    private set

  /** Selected UUIDs is the set of circuit UUIDs that are selected. */
  private val selectedUUIDSet = selectedUUIDs.toMutableSet()

  /** UUID -> <code>Item</code> index, as loaded from disk. */
  private var _itemIndex = linkedMapOf<String, Item>()

  /** Search string used for filtering the items. */
  var query = ""
    set(value) {
      field = value
      // The query is persisted on every change, which means every keystroke.
      AllServices.saveCircuitsQuery(value)
      recomputeItems()
    }

  /** Maps a circuit name to the key circuits are sorted by. */
  val sortNameHelper: (String) -> String = { it.lowercase() }

  val selectedUUIDs: Set<String>
    get() = selectedUUIDSet.toSet()

  /** Call this method to clear all selected UUIDs. */
  fun clearSelectedUUIDs() {
    selectedUUIDSet.clear()
  }

  /** Call this method to refresh <code>items</code>. */
  fun recomputeItems() {
    var newItems = _itemIndex.values.toList()

    // Case-insensitive substring match. Blank shows all items; "ARCH" matches "Archway".
    val trimmedQuery = query.trim().lowercase()
    if (trimmedQuery != "")
      newItems = newItems.filter { it.name.lowercase().contains(trimmedQuery) }

    // sortedBy is stable, so equal names keep their load order.
    newItems = newItems.sortedBy { sortNameHelper(it.name) }

    items = newItems
  }

  /** Call this method to load <code>items</code> from disk. */
  fun load() {
    // Ensure this is only called once.
    if (state.value != State.INITIAL)
      return

    state.value = State.LOADING

    val mainHandler = Handler(Looper.getMainLooper())

    // The disk read runs off the main thread; _itemIndex and state are changed only on the main
    // thread.
    Thread {
      val circuitDetails = AllServices.readCircuitDetails()
      val newItemIndex = linkedMapOf<String, Item>()

      for (circuitDetail in circuitDetails)
        // With a duplicate UUID, the later circuit replaces the earlier one but keeps the earlier
        // one's position.
        newItemIndex[circuitDetail.uuid] = Item(circuitDetail)

      mainHandler.post {
        _itemIndex = newItemIndex
        recomputeItems()
        state.value = State.LOADED
      }
    }.start()
  }

  /** Inner class so that the <code>selected</code> flag reads and writes the view model's selected UUIDs. */
  inner class Item(private val label: CircuitDetails) : CircuitPickerItemView.Item {
    override val name: String get() = label.name
    override val color: String? get() = label.color

    /**
     * Selection is keyed by UUID, so selected UUIDs with no loaded circuit are kept and returned.
     */
    override var selected: Boolean
      get() = selectedUUIDSet.contains(label.uuid)
      set(value) {
        if (value)
          selectedUUIDSet.add(label.uuid)
        else
          selectedUUIDSet.remove(label.uuid)
      }
  }
}
