/*
 * Collects a wall's name and serial number for the wall wizard and starts wall creation through
 * the shared step view model. onCreateView binds the views and hides the serial number inputs when
 * AllServices.displayGyms is false. onActivityCreated then copies the view model's current values
 * into the fields, turns off the wizard's next action and subscribes to state and error observers.
 * Tapping save writes both trimmed fields into the view model and calls createWall. State updates
 * then swap the button for a progress view and, on completion, notify the hosting activity.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.WallWizardState

class WallWizardNameFragment : WallWizardStepFragment() {

    companion object {
        /**
         * Arguments start as an empty Bundle; this step reads and writes its values through the
         * view model, not through arguments.
         */
        fun newInstance(): Fragment {
            val fragment = WallWizardNameFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    private lateinit var nameEditText: EditText
    private lateinit var nameErrorTextView: TextView
    private lateinit var serialNumberEditText: EditText
    private lateinit var serialNumberErrorTextView: TextView
    private lateinit var saveButton: View
    private lateinit var saveProgress: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wall_wizard_name, container, false)

        nameEditText = view.findViewById(R.id.name_edit_text)
        nameErrorTextView = view.findViewById(R.id.name_error_text_view)

        val serialNumberIntroTextView: TextView = view.findViewById(R.id.serial_number_intro_text)
        serialNumberEditText = view.findViewById(R.id.serial_number_edit_text)
        serialNumberErrorTextView = view.findViewById(R.id.serial_number_error_text_view)
        // The serial field is hidden but still filled in onActivityCreated and read on save, so
        // the view model's existing serial number is written back trimmed.
        if (!AllServices.displayGyms(requireContext())) {
            serialNumberIntroTextView.visibility = View.GONE
            serialNumberEditText.visibility = View.GONE
            serialNumberErrorTextView.visibility = View.GONE
        }

        saveButton = view.findViewById(R.id.save_button)
        saveProgress = view.findViewById(R.id.save_progress)
        saveButton.setOnClickListener { onSaveClicked() }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so the lateinit views are already bound here; the fields start
        // from whatever the view model already holds.
        nameEditText.setText(viewModel.name)
        serialNumberEditText.setText(viewModel.serialNumber)
        // Moving on from this step goes through the save button, so the wizard's next action is
        // turned off while it is shown.
        viewModel.nextEnabled = false

        // Observers are tied to this fragment as lifecycle owner, so their updates stop with it.
        viewModel.observeState(this, Observer { updateState(it) })
        viewModel.observeNameErrorMessage(this, Observer { updateNameErrorMessage(it) })
        viewModel.observeSerialNumberErrorMessage(this, Observer { updateSerialNumberErrorMessage(it) })
    }

    private fun onSaveClicked() {
        // Both values are trimmed before storing, so " Home " becomes "Home".
        viewModel.name = nameEditText.text.toString().trim()
        viewModel.serialNumber = serialNumberEditText.text.toString().trim()
        viewModel.createWall()
    }

    /**
     * A null state is handled like NORMAL, so the button shows before any state arrives; any state
     * other than SAVING, COMPLETE, NORMAL or null throws.
     */
    private fun updateState(state: WallWizardState?) {
        when (state) {
            WallWizardState.SAVING -> {
                saveButton.visibility = View.GONE
                saveProgress.visibility = View.VISIBLE
            }
            // Because of the safe cast, an activity that is not a WallWizardHost gets no callback,
            // and both the button and the progress view stay hidden.
            WallWizardState.COMPLETE -> {
                saveButton.visibility = View.GONE
                saveProgress.visibility = View.GONE
                (activity as? WallWizardHost)?.createWallCompleted()
            }
            null, WallWizardState.NORMAL -> {
                saveProgress.visibility = View.GONE
                saveButton.visibility = View.VISIBLE
            }
            else -> throw IllegalStateException("Sign in unsupported state $state")
        }
    }

    /**
     * A null or empty message clears the text and hides the label, so an old error does not stay
     * on screen.
     */
    private fun updateNameErrorMessage(nameErrorMessage: String?) {
        if (nameErrorMessage.isNullOrEmpty()) {
            nameErrorTextView.text = ""
            nameErrorTextView.visibility = View.GONE
        } else {
            nameErrorTextView.text = nameErrorMessage
            nameErrorTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Same rule as the name error, applied to the serial number label.
     */
    private fun updateSerialNumberErrorMessage(serialNumberErrorMessage: String?) {
        if (serialNumberErrorMessage.isNullOrEmpty()) {
            serialNumberErrorTextView.text = ""
            serialNumberErrorTextView.visibility = View.GONE
        } else {
            serialNumberErrorTextView.text = serialNumberErrorMessage
            serialNumberErrorTextView.visibility = View.VISIBLE
        }
    }

}
