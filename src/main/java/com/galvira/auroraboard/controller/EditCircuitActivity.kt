/*
 * Lets the user edit a circuit's color, name, description and privacy, saves it, and hands the
 * saved circuit back to the caller. Callers build the launch intent with startIntent and read the
 * returned circuit with label. Every edit is written straight into EditCircuitViewModel, which
 * survives recreation and owns the save state. onCreate builds the views from the view model. Each
 * state change reruns update, which toggles the spinner and Save item, shows a failure alert, or
 * sets the result and finishes once saving succeeds.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor

/**
 * The activity is registered as the check listener of the privacy switch only, and
 * onCheckedChanged ignores any other button.
 */
class EditCircuitActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {

    companion object {
        // Region: Activity creation

        fun startIntent(titleRes: Int, label: CircuitDetails): Intent = Intent().apply {
            setClassName("com.galvira.tensionboard2", EditCircuitActivity::class.java.canonicalName)
            // The title is passed as an Int resource id, and titleRes reads it back in onCreate.
            putExtra(EXTRA_TITLE_RES, titleRes)
            // The circuit uses the same key as the result intent, so label can unpack both the
            // launch intent and the returned data.
            putExtra(EXTRA_CIRCUIT, label)
        }

        private fun resultIntent(label: CircuitDetails): Intent = Intent().apply {
            putExtra(EXTRA_CIRCUIT, label)
        }

        /**
         * Throws NullPointerException when the extra is missing or is not an Int, so the activity
         * cannot open without a title.
         */
        private fun titleRes(intent: Intent): Int = intent.getSerializableExtra(EXTRA_TITLE_RES) as? Int
                ?: throw NullPointerException("<EditCircuitActivity> No title resource in intent extras.")

        /**
         * Public so the caller can read the circuit from the result intent; throws
         * NullPointerException when the extra is missing or is not a CircuitDetails.
         */
        fun label(intent: Intent): CircuitDetails = intent.getSerializableExtra(EXTRA_CIRCUIT) as? CircuitDetails
                ?: throw NullPointerException("<EditCircuitActivity> No circuit in intent extras.")
    }

    // Region: Getting and setting the state for a label, and the methods for changing the state.

    private val viewModel by lazy {
        // First used in onCreate. The provider returns the same instance after a configuration
        // change, so the intent's circuit seeds only the first instance and later edits survive
        // rotation.
        ViewModelProvider(this,
                EditCircuitViewModel.Factory(label(intent))).get(EditCircuitViewModel::class.java)
    }

    /**
     * This progress view is visible only while the state is SAVING.
     */
    private lateinit var spinner: View
    private lateinit var isPrivateSwitch: SwitchCompat

    // Region: Constructing the GUI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.edit_circuit)

        // Set a listener that hides the keyboard and clears the focus of any input field when the
        // background is clicked.
        val detector = GestureDetector(this@EditCircuitActivity,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        clearFocusedTextEdit()
                        return false
                    }
                })
        // A confirmed single tap on the background hides the keyboard, and the listener returns
        // whatever the detector reports.
        findViewById<View>(R.id.root).setOnTouchListener { _, event -> detector.onTouchEvent(event) }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinner = findViewById(R.id.spinner)

        val title: TextView = findViewById(R.id.title)
        title.text = getString(titleRes(intent))

        // Create color buttons.
        val colorGroup: RadioGroup = findViewById(R.id.color_group)

        // A custom color is placed in front of the standard ones. For example, "123456" gives
        // eight buttons with the custom one first and checked; a standard color gives the seven
        // standard buttons.
        val colors = if (stdColors.contains(viewModel.color)) {
            stdColors
        } else {
            mutableListOf<String>().apply {
                add(viewModel.color)
                addAll(stdColors)
            }
        }

        var selectedButton: RadioButton? = null
        // Each color adds a radio button followed by a weighted space, which spreads the buttons
        // evenly. Clicking a button writes its color to the view model at once.
        for (color in colors) {
            // Add a button.
            val button = RadioButton(this)
            button.layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT)
            // Stored colors are hex strings without '#', so one is prepended before parsing. An
            // unparseable string throws IllegalArgumentException.
            button.buttonTintList = ColorStateList.valueOf(Color.parseColor(
                    "#" + mapCircuitColorToDisplayColor(color)))
            button.setButtonDrawable(R.drawable.label_radio_button)
            if (viewModel.color == color) {
                selectedButton = button
            }
            button.setOnClickListener {
                viewModel.color = color
                clearFocusedTextEdit()
            }
            colorGroup.addView(button)

            // The matched button is checked once it is in the group; later passes only check the
            // same button again.
            selectedButton?.isChecked = true

            // Add a space after the button; the spaces share the free width equally (weight).
            colorGroup.addView(flexibleHorizontalSpace(this@EditCircuitActivity))
        }

        // Create name input.
        val name: EditText = findViewById(R.id.name_input)
        // The += appends this filter and keeps any filters set in the layout.
        name.filters += InputFilter.LengthFilter(50)
        name.setText(viewModel.name)
        name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The trimmed text is stored, while the field keeps what was typed. The menu is
                // rebuilt because Save is enabled only for a non-empty name, so "   " trims to ""
                // and disables Save.
                viewModel.name = name.text.trim().toString()
                invalidateOptionsMenu()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Create description input.
        val description: EditText = findViewById(R.id.description_input)
        // Unlike the name, description changes do not refresh the menu, because done() depends on
        // the name alone.
        description.setText(viewModel.description)
        description.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                viewModel.description = description.text.trim().toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Create publicity switch.
        isPrivateSwitch = findViewById(R.id.is_private)
        // The switch shows "private", so it holds the inverse of isPublic.
        isPrivateSwitch.isChecked = !viewModel.isPublic
        // The listener is attached after setting the initial value, so restoring the state does
        // not call onCheckedChanged.
        isPrivateSwitch.setOnCheckedChangeListener(this)

        update()
        // The direct call sets up the spinner and menu at once; the observer then reruns update
        // for each state, including the current one when the activity starts.
        viewModel.state.observe(this, { update() })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // While saving, the Save item is left out entirely, so it cannot be tapped twice.
        if (viewModel.state.value != EditCircuitViewModel.State.SAVING) {
            menu.add(0, MENU_SAVE, 0, R.string.Save).apply {
                // Save is greyed out until the name is non-empty.
                isEnabled = viewModel.done()
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SAVE -> onSaveClicked()
            // The up button finishes without setResult, so the caller gets RESULT_CANCELED.
            android.R.id.home -> onCancelClicked()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun onCancelClicked() {
        clearFocusedTextEdit()
        finish()
    }

    private fun clearFocusedTextEdit() {
        // The keyboard is hidden with the stack layout's window token, and focus is then requested
        // for that layout so no text field keeps it.
        val mainActivityLayout = findViewById<View>(R.id.stack)
        (mainActivityLayout.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(mainActivityLayout.windowToken, 0)
        mainActivityLayout.requestFocus()
    }

    // End Region: Constructing the GUI

    // Region: Making changes and saving.

    // Region: Publicity setting

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        clearFocusedTextEdit()
        // Checked means private, so the stored flag is the inverse.
        if (buttonView == isPrivateSwitch) {
            viewModel.isPublic = !isChecked
        }
    }

    // End Region: Publicity setting

    private fun onSaveClicked() {
        // save() itself does nothing while a save is running or when the name is empty.
        clearFocusedTextEdit()
        viewModel.save()
    }

    // End Region: Making changes and saving.

    // Region: Reacting to state changes

    private fun update() {
        // The result is set only when details are present and the state is SAVED. It carries the
        // circuit returned by the save, and the early return skips the view updates for a
        // finishing activity.
        when (val detailsPtr = viewModel.savedDetails) {
            null -> {}
            else -> if (viewModel.state.value == EditCircuitViewModel.State.SAVED) {
                setResult(RESULT_OK, resultIntent(detailsPtr))
                finish()
                return
            }
        }
        if (viewModel.state.value == EditCircuitViewModel.State.SAVING) {
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
        }
        invalidateOptionsMenu()
        // After the alert is shown, the state goes back to INITIAL. The observer reruns update,
        // which then restores the Save item and shows no second alert, including after recreation.
        if (viewModel.state.value == EditCircuitViewModel.State.FAILED) {
            val alert = AlertDialog.Builder(this).create()
            alert.setTitle("Alert")
            alert.setMessage("Could not save data.")
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ ->
            }
            alert.show()
            viewModel.clearFailed()
        }
    }

// End Region: Reacting to state changes
}
