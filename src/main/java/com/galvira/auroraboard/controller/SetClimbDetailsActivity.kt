/*
 * Lets a person edit a climb's name, description and draft flag, then save it. The form writes
 * into a SetClimbViewModel taken from ViewModelCache by the key in the launching Intent. A
 * separate SetClimbDetailsViewModel runs the save and reports saving state, the saved climb and
 * warnings through observers. Every edit or toggle copies the whole form into the cached model,
 * and a save tap copies again, validates, and either shows errors or saves. A saved climb's UUID
 * is returned as the activity result.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

class SetClimbDetailsActivity : AppCompatActivity() {

    /**
     * Shared with the launching screen through ViewModelCache rather than owned by this activity,
     * so edits made here are visible to whoever holds the same cache key.
     */
    private lateinit var viewModel: SetClimbViewModel
    /**
     * Created by ViewModelProvider for this activity. It owns the save and its observable saving,
     * climb and warning state.
     */
    private lateinit var setClimbDetailsViewModel: SetClimbDetailsViewModel
    private lateinit var viewModelCacheKey: String
    private lateinit var formWrapper: ViewGroup
    private lateinit var saveClimbButton: Button
    private lateinit var throbber: ProgressBar

    private lateinit var climbNameEditText: EditText
    private lateinit var climbDescriptionEditText: EditText
    private lateinit var climbIsDraftSwitch: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra, or one that is not a String, stops the activity with
        // NullPointerException, because nothing can be edited without the cache key.
        viewModelCacheKey = intent.getSerializableExtra("viewModelCacheKey") as? String
            ?: throw NullPointerException("SetClimbDetailsActivity: onCreate: No viewModelCacheKey in intent extras.")

        // Fails the same way when the cache has no entry for the key or it is not a
        // SetClimbViewModel.
        viewModel = ViewModelCache.getViewModel(viewModelCacheKey) as? SetClimbViewModel
            ?: throw NullPointerException("SetClimbDetailsActivity: onCreate: Could not load view model from cache.")

        setClimbDetailsViewModel =
            ViewModelProvider(this).get(SetClimbDetailsViewModel::class.java)
        // These callbacks use widgets assigned further down in onCreate, so they must not run
        // before those assignments.
        setClimbDetailsViewModel.observeSaving(this,
            Observer<Boolean> { isSaving ->
                updateSaving(isSaving)
            })
        setClimbDetailsViewModel.observeClimb(this, Observer<Climb> { climb ->
            updateClimb(climb)
        })
        setClimbDetailsViewModel.observeWarning(this, Observer<String?> { warning ->
            updateWarning(warning)
        })

        // viewModel.title is a string resource id, not text.
        setTitle(resources.getString(viewModel.title))

        setContentView(R.layout.activity_set_climb_details)

        this.formWrapper = findViewById(R.id.form_wrapper)

        // One watcher serves both text fields. After any change it copies the whole form, not just
        // the edited field, into viewModel.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setModelDetails()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }

        this.climbNameEditText = findViewById(R.id.climb_name)
        // Text is set before the watcher is attached, so the initial fill does not call
        // setModelDetails. That call would read climbIsDraftSwitch before it is assigned and
        // throw.
        this.climbNameEditText.setText(viewModel.name)
        this.climbNameEditText.addTextChangedListener(textWatcher)

        this.climbDescriptionEditText = findViewById(R.id.climb_description)
        this.climbDescriptionEditText.setText(viewModel.description)
        this.climbDescriptionEditText.addTextChangedListener(textWatcher)

        var isDraftDescription = findViewById<TextView>(R.id.is_draft_description)
        // viewModel.youCanEditYourDraft is a string resource id.
        isDraftDescription.text = resources.getString(viewModel.youCanEditYourDraft)

        var isDraft = findViewById<SwitchCompat>(R.id.climb_is_draft)
        // The checked state is set before the listener is attached, so restoring it does not count
        // as an edit.
        isDraft.isChecked = viewModel.isDraft
        isDraft.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                setModelDetails()
            }
        })
        this.climbIsDraftSwitch = isDraft

        this.saveClimbButton = findViewById<Button>(R.id.save_climb)
        this.saveClimbButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@SetClimbDetailsActivity.onSaveClicked()
            }
        })

        // Throbber stays hidden until a save is in progress.
        this.throbber = findViewById<ProgressBar>(R.id.throbber)
        this.throbber.visibility = View.GONE
    }

    /**
     * Let nothing have focus and hide on screen keyboard.
     */
    fun clearFocusedTextEdit() {
        // Hides the keyboard using the form wrapper's window token, then asks the wrapper for
        // focus so the text fields lose it.
        formWrapper.apply {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(windowToken, 0)
            requestFocus()
        }
    }

    /**
     * Show a list of validation errors.
     */
    private fun showErrors(errors: List<String>) {
        // Errors appear one per line; the OK button only dismisses the dialog.
        AlertDialog.Builder(this).create().apply {
            setTitle("Alert")
            setMessage(errors.joinToString("\n"))
            setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            show()
        }
    }

    /**
     * Model gets its details from the form, always.
     */
    private fun setModelDetails() {
        // Values are trimmed, so "  Crimp  " is stored as "Crimp". The draft flag is read straight
        // from the switch.
        viewModel.name = climbNameEditText.text.toString().trim()
        viewModel.description = climbDescriptionEditText.text.toString().trim()
        viewModel.isDraft = climbIsDraftSwitch.isChecked
    }

    /**
     * When person taps save, validate, if valid then save.
     */
    private fun onSaveClicked() {
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onSaveClicked> BEGIN")
        // Syncs once more before validating, so the checks run against exactly what the form
        // shows.
        setModelDetails()
        val errors = viewModel.validationErrorsOnDetails()
        // Any error stops here. Nothing is saved and the save button stays visible.
        if (errors.size > 0) {
            showErrors(errors)
            return
        }
        clearFocusedTextEdit()
        // The result comes back through the observers set up in onCreate, not as a return value.
        setClimbDetailsViewModel.saveClimb(viewModel.getClimbDetails())
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onSaveClicked> END")
    }

    /**
     * Update widgets based on isSaving.
     */
    private fun updateSaving(isSaving: Boolean?) {
        // A null value is treated as not saving, so the button shows and the throbber hides.
        if (isSaving == true) {
            this.saveClimbButton.visibility = View.GONE
            throbber.visibility = View.VISIBLE
        } else {
            this.throbber.visibility = View.GONE
            this.saveClimbButton.visibility = View.VISIBLE
        }
    }

    /**
     * Update widgets based on climb.
     */
    private fun updateClimb(climb: Climb?) {
        // A null climb means nothing has been saved yet. A non-null one ends the activity.
        if (climb == null) return
        onClimbSaved(climb.uuid)
    }

    /**
     * Update widgets based on warning.
     */
    private fun updateWarning(warning: String?) {
        if (warning == null) return
        // After the dialog is shown, the view model is asked to clear the warning.
        showErrors(listOf(warning))
        setClimbDetailsViewModel.clearWarning()
    }

    /**
     * After save, return the climb UUID to the caller and finish.
     */
    private fun onClimbSaved(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onClimbSaved> BEGIN climbbUUID is ${climbUUID}.")
        // The caller reads the saved climb's UUID from the "climbUUID" extra when RESULT_OK comes
        // back.
        var intent = Intent()
        intent.putExtra("climbUUID", climbUUID)
        setResult(RESULT_OK, intent)
        finish()
        // This still logs, because finish() only asks for the activity to close and then returns.
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onClimbSaved> END")
    }

}
