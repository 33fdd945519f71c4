/*
 * Shows the circuits for one climb, whose UUID arrives in the launching intent, and lets the user
 * filter, toggle, create, edit or delist them before saving. onCreate wires the views and then
 * observes the view model's state, and each state change or query change runs update(). update()
 * redraws the spinner, menu and list, and it finishes the activity once the state reaches SAVED.
 * Create, edit and delist each open another activity, and onActivityResult applies the returned
 * circuit or UUID to the view model.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.view.CircuitPickerItemView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CircuitClimbActivity : AppCompatActivity() {
    companion object {
        /**
         * Builds the launch intent, naming this class explicitly within the given package and
         * storing the climb UUID under EXTRA_CLIMB_UUID, which climbUUID() later reads back.
         */
        fun startIntent(climbUUID: String): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.tensionboard2",
                    CircuitClimbActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            return intent
        }

        /**
         * The saved result carries no extras; only RESULT_OK tells the caller that saving
         * finished.
         */
        private fun resultIntent() = Intent()

        /**
         * Throws if the extra is missing or is not a String, so a bad launch fails as soon as the
         * view model is first needed.
         */
        private fun climbUUID(intent: Intent): String =
            intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String
                    ?: throw NullPointerException(
                            "<CircuitClimbActivity> No climb UUID in intent extras.")
    }

    /**
     * Built on first access because it reads the activity's intent; the factory hands the climb
     * UUID to the view model.
     */
    private val viewModel: CircuitClimbViewModel by lazy {
        val factory = CircuitClimbViewModel.Factory(climbUUID(intent))
        ViewModelProvider(this, factory).get(CircuitClimbViewModel::class.java)
    }

    //
    // View
    //

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchInput: EditText
    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.circuit_climb_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        searchInput = findViewById(R.id.search_input)
        searchInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(
                    charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(
                    charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // The query is trimmed, so typing only spaces filters the same as an empty box.
                val query = searchInput.getText().toString().trim()
                viewModel.query = query
                update()
            }
        })
        searchInput.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        clearFocusedTextEdit()
                        return true
                    }
                    else -> return false
                }
            }
        })
        spinner = findViewById(R.id.spinner)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent?): Boolean {
                // Returning false hides the keyboard without consuming the touch, so scrolling and
                // item clicks still work.
                clearFocusedTextEdit()
                return false
            }
        })
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                this@CircuitClimbActivity.onCreateClicked()
            }
        })
        // Observing before load() lets the first state change reach update().
        viewModel.state.observe(this, Observer { update() })
        viewModel.load()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Save is left out while saving, and update() calls invalidateOptionsMenu on each change,
        // so the item reappears when saving ends or fails.
        if (viewModel.state.value != CircuitClimbViewModel.State.SAVING) {
            val item = menu.add(0, MENU_SAVE, 0, R.string.Save)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SAVE -> onSaveClicked()
            // The up arrow finishes without setting a result.
            android.R.id.home -> onCancelClicked()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Opens the editor with an empty CircuitDetails; the result comes back under the same request
     * code as an edit, and addOrReplace handles both cases.
     */
    private fun onCreateClicked() =
            startActivityForResult(
                    EditCircuitActivity.startIntent(R.string.Create_Circuit,
                            CircuitDetails()), REQUEST_EDIT_CIRCUIT)

    private fun onEditClicked(label: CircuitDetails) =
            startActivityForResult(
                    EditCircuitActivity.startIntent(R.string.Edit_Circuit, label),
                    REQUEST_EDIT_CIRCUIT)

    private fun onDeleteClicked(item: CircuitClimbViewModel.Item) =
            startActivityForResult(
                    DelistCircuitActivity.startIntent(item.uuid),
                    REQUEST_DELIST_CIRCUIT)

    private fun onSaveClicked() {
        Log.d("<AuroraBoard>", "<CircuitClimbActivity><onSaveClicked> BEGIN")
        viewModel.save()
    }

    private fun onCancelClicked() = finish()

    private fun update() {
        // Once SAVED, the activity returns RESULT_OK and skips redrawing.
        if (viewModel.state.value == CircuitClimbViewModel.State.SAVED) {
            setResult(Activity.RESULT_OK, resultIntent())
            finish()
        } else {
            spinner.visibility =
                    if (viewModel.state.value == CircuitClimbViewModel.State.SAVING)
                        View.VISIBLE else View.GONE
            invalidateOptionsMenu()
            adapter.notifyDataSetChanged()
            // The view model's failure is cleared right after the alert is shown.
            if (viewModel.state.value == CircuitClimbViewModel.State.SAVE_FAILED) {
                val dialog = AlertDialog.Builder(this).create()
                dialog.setTitle("Alert")
                dialog.setMessage("Could not save data.")
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        DialogInterface.OnClickListener { dialog, which -> })
                dialog.show()
                viewModel.clearFailure()
            }
        }
    }

    private fun clearFocusedTextEdit() {
        // Hides the keyboard using the list's window token, then moves focus to the list so the
        // search box loses it.
        recyclerView.apply {
            val inputManager =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.hideSoftInputFromWindow(windowToken, 0)
            requestFocus()
        }
    }

    //
    // ActivityResult
    //

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result or one without data changes nothing.
        if (resultCode != Activity.RESULT_OK ||
                data == null) return
        if (requestCode == REQUEST_EDIT_CIRCUIT) {
            // The returned label is added or replaces an existing entry, so one handler serves
            // both create and edit.
            viewModel.addOrReplace(EditCircuitActivity.label(data))
            adapter.notifyDataSetChanged()
        }
        if (requestCode == REQUEST_DELIST_CIRCUIT) {
            // The delist screen returns only the circuit UUID, which removes the matching item.
            viewModel.remove(DelistCircuitActivity.circuitUUID(data))
            adapter.notifyDataSetChanged()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    //
    // Item list
    //

    private val adapter = Adapter()

    /**
     * Binds one CircuitPickerItemView to a view model item and sends its click, edit and delete
     * events back to the activity.
     */
    private inner class ViewHolder(itemView: CircuitPickerItemView) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener,
            CircuitPickerItemView.OnEditListener, CircuitPickerItemView.OnDeleteListener {
        init {
            itemView.setOnClickListener(this)
            itemView.setOnEditListener(this)
            itemView.setOnDeleteListener(this)
        }

        // Null until bound, or after clearItem; each handler below ignores events while it is
        // null.
        private var item: CircuitClimbViewModel.Item? = null

        fun setItem(item: CircuitClimbViewModel.Item) {
            this.item = item
            val itemView = this.itemView
            if (itemView is CircuitPickerItemView) {
                itemView.setItem(item)
            }
        }

        fun clearItem() {
            item = null
            val itemView = this.itemView
            if (itemView is CircuitPickerItemView) {
                itemView.clearItem()
            }
        }

        override fun onClick(view: View) {
            val item = this.item
            if (item != null) {
                // Flips the selection on the shared item and redraws the whole list, since any row
                // may depend on it.
                item.selected = !item.selected
                adapter.notifyDataSetChanged()
            }
        }

        override fun onEdit() {
            val item = this@ViewHolder.item
            if (item != null) {
                // The edit screen receives a CircuitDetails copy built from the item, and its
                // result is handled in onActivityResult.
                onEditClicked(item.toCircuitDetails())
            }
        }

        override fun onDelete() {
            val item = this@ViewHolder.item
            if (item != null) {
                onDeleteClicked(item)
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(CircuitPickerItemView(this@CircuitClimbActivity))

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // An out-of-range position clears the row instead of throwing, for example when the
            // item list shrinks before the row is rebound.
            if (position >= 0 && position < viewModel.items.size) {
                viewHolder.setItem(viewModel.items[position])
            } else {
                viewHolder.clearItem()
            }
        }

        /**
         * Reads the view model's item list each time, so notifyDataSetChanged is enough to show
         * adds, removals and filtering.
         */
        override fun getItemCount(): Int = viewModel.items.size
    }
}
