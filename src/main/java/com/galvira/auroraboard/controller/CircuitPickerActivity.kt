/*
 * Lets the user choose a set of circuits by UUID, narrow the list with a search string and hand
 * the chosen set back to the caller. A caller builds the launch intent with startIntent and reads
 * the result back with selectedUUIDs, since one extra key carries the selection both ways. The
 * activity takes the initial selection from its own intent to build the view model, asks it to
 * load circuits on a background thread, and redraws the list whenever the load state, query or
 * selection changes. Row clicks flip an item's selected flag, which writes straight into the view
 * model's set, so the list keeps no selection of its own.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.view.CircuitPickerItemView

private const val MENU_CLEAR = 1

/**
 * Extra key shared by the launch intent and the result intent, so selectedUUIDs can read either
 * one.
 */
private const val EXTRA_SELECTED_CIRCUIT_UUIDS = "com.galvira.tensionboard2.selectedUUIDs"

class CircuitPickerActivity : AppCompatActivity() {
  companion object {
    fun startIntent(
      titleRes: Int,
      selectedUUIDs: Set<String>,
    ): Intent = Intent().apply {
      // Names this activity by class name inside a fixed package instead of resolving it through a
      // Context.
      setClassName("com.galvira.tensionboard2", CircuitPickerActivity::class.java.canonicalName!!)
      putExtra(EXTRA_TITLE_RES, titleRes)
      // Copied into an ArrayList so the extra is stored as a Serializable, which selectedUUIDs
      // casts back.
      putExtra(EXTRA_SELECTED_CIRCUIT_UUIDS, ArrayList(selectedUUIDs))
    }

    private fun resultIntent(selectedCircuitUUIDs: Set<String>): Intent =
      Intent().apply { putExtra(EXTRA_SELECTED_CIRCUIT_UUIDS, ArrayList(selectedCircuitUUIDs)) }

    /**
     * Throws NullPointerException when the extra is absent or is not an ArrayList; duplicate UUIDs
     * collapse when turned back into a set.
     */
    @Suppress("UNCHECKED_CAST")
    fun selectedUUIDs(intent: Intent): Set<String> =
      ((intent.getSerializableExtra(EXTRA_SELECTED_CIRCUIT_UUIDS) as? ArrayList<String>)
          ?: throw NullPointerException("<CircuitPickerActivity> No selected UUIDs in intent extras."))
        .toSet()

    private fun titleRes(intent: Intent): Int =
      (intent.getSerializableExtra(EXTRA_TITLE_RES) as? Int)
        ?: throw NullPointerException("<CircuitPickerActivity> No title resource in intent extras.")
  }

  // MARK - View model

  private val viewModel by lazy {
    // Lazy, so the factory reads the launching intent on first use in onCreate; after a
    // configuration change the provider returns the existing view model, keeping selection and
    // query.
    ViewModelProvider(this, CircuitPickerViewModel.Factory(selectedUUIDs(intent))).get(
      CircuitPickerViewModel::class.java
    )
  }

  // MARK - Adapter

  private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
      ViewHolder(CircuitPickerItemView(this@CircuitPickerActivity))

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
      val items = viewModel.items

      // Until loading finishes, items is null and getItemCount is 0; a stale position such as 3
      // with three items also blanks the row instead of throwing.
      if (items == null || position < 0 || position >= items.size)
        viewHolder.clearItem()
      else
        viewHolder.setItem(items[position])
    }

    override fun getItemCount(): Int = viewModel.items?.size ?: 0
  }

  private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    View.OnClickListener {
    private var item: CircuitPickerViewModel.Item? = null

    init {
      itemView.setOnClickListener(this)
    }

    fun setItem(item: CircuitPickerViewModel.Item) {
      this.item = item

      (itemView as? CircuitPickerItemView)
        ?.setItem(item)
    }

    fun clearItem() {
      item = null

      (itemView as? CircuitPickerItemView)
        ?.clearItem()
    }

    override fun onClick(view: View) {
      item?.let {
        // Goes through Item's setter, adding or removing the UUID in the view model's selected
        // set.
        it.selected = !it.selected
        update()
      }
    }
  }

  // MARK: - UI

  private lateinit var searchInput: EditText
  private lateinit var recyclerView: RecyclerView
  private val adapter = Adapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_circuit_picker)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    setTitle(getString(titleRes(intent)))

    searchInput = findViewById(R.id.search_input)
    searchInput.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        // For example "  Red " becomes "Red"; the view model then lowercases it and keeps names
        // containing "red".
        val value = (searchInput.text?.toString() ?: "").trim()
        viewModel.query = value
        update()
      }
    })
    searchInput.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        clearFocusedTextEdit()
        // Consuming Done keeps the editor from running its default action after the keyboard is
        // hidden.
        true
      } else {
        false
      }
    }

    recyclerView = findViewById(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = adapter
    recyclerView.setOnTouchListener { _, _ ->
      clearFocusedTextEdit()
      // Returning false lets the list still handle the touch, so scrolling works while the
      // keyboard is dismissed.
      false
    }

    // Redraws on each state change, so rows appear once the LOADED post has filled items.
    viewModel.state.observe(this, Observer { update() })
    // Returns at once if the view model has already left INITIAL, so a recreated activity does not
    // load again.
    viewModel.load()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)

    val clearMenuItem = menu.add(
      Menu.NONE,
      MENU_CLEAR, Menu.NONE,
      R.string.Clear,
    )
    clearMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    when (item.itemId) {
      MENU_CLEAR -> {
        onClearClicked()
        true
      }
      android.R.id.home -> {
        onHomeClicked()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }

  /** The single instance of <code>MENU_CLEAR</code> menu item has been clicked. */
  private fun onClearClicked() {
    viewModel.clearSelectedUUIDs()
    update()
  }

  /** The single instance of <code>android.R.id.home</code> menu item (back arrow) has been clicked. */
  private fun onHomeClicked() {
    // Hands back a copy of the current selection, which the caller reads with selectedUUIDs.
    setResult(Activity.RESULT_OK, resultIntent(viewModel.selectedUUIDs))
    finish()
  }

  private fun update() {
    // Rebinds every row because a filter, clear, load or toggle can change any of them.
    adapter.notifyDataSetChanged()
  }

  private fun clearFocusedTextEdit() {
    val view = recyclerView
    val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    inputManager?.hideSoftInputFromWindow(view.windowToken, 0)
    // Moving focus to the list takes it off the search field.
    view.requestFocus()
  }
}
