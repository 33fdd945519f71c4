/*
 * Runs a confirmation screen that delists one circuit, whose UUID arrives as an intent extra. The
 * submit button starts the view model's delist, and each state change the activity observes
 * re-runs update. While saving, the spinner replaces the button. A failure shows an alert and
 * resets the state. Success sets RESULT_OK with the UUID and finishes. startIntent builds the
 * launch intent, and circuitUUID reads the UUID from either that intent or the result.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R

/**
 * The one key used for the UUID both in the launch intent and in the result intent.
 */
private const val EXTRA_CIRCUIT_UUID = "com.galvira.tensionboard2.circuitUUID"

class DelistCircuitActivity: AppCompatActivity() {

    /* DATA */
    private val viewModel: DelistCircuitViewModel by lazy {
        val uuid = circuitUUID(intent)
        val factory = DelistCircuitViewModel.Factory(uuid)
        ViewModelProvider(this, factory)[DelistCircuitViewModel::class.java]
    }

    /* UI */
    private lateinit var submitButton: Button
    private lateinit var spinner: View

    /* INIT */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delist_circuit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // UI elements
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { onDeleteClicked() }
        spinner = findViewById(R.id.spinner)

        // Events
        viewModel.state.observe(this) { update() }
    }

    /* EVENTS */

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if(item.itemId == android.R.id.home) {
            onCancelClicked()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun onCancelClicked() {
        finish()
    }

    private fun onDeleteClicked() {
        viewModel.delist()
    }

    /* DISPLAY */

    private fun update() {
        // Handled before any view update and returns early, because the activity is finishing.
        if(viewModel.state.value == DelistCircuitViewModel.State.SAVED) {
            setResult(Activity.RESULT_OK, resultIntent(viewModel.circuitUUID))
            finish()
            return
        }

        // Every state except SAVING shows the button, so INITIAL and FAILED both allow another
        // attempt.
        when(viewModel.state.value) {
            DelistCircuitViewModel.State.SAVING -> {
                submitButton.visibility = View.GONE
                spinner.visibility = View.VISIBLE
            }
            else -> {
                spinner.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
            }
        }

        // clearFailed moves the state to INITIAL, so the dialog appears once per failure and not
        // again when the value is re-delivered.
        if(viewModel.state.value == DelistCircuitViewModel.State.FAILED) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not save data.")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            dialog.show()
            viewModel.clearFailed()
        }
    }

    /* COMPANION */

    companion object {
        // MAKE INTENT METHODS
        fun startIntent(circuitUUID: String): Intent {
            return Intent().apply {
                setClassName(
                    "com.galvira.tensionboard2",
                    DelistCircuitActivity::class.java.canonicalName.toString()
                )
                putExtra(EXTRA_CIRCUIT_UUID, circuitUUID)

            }
        }

        // READ INTENT METHODS
        fun circuitUUID(intent: Intent): String {
            // A missing extra, or one that is not a String, throws here, which crashes onCreate
            // when viewModel is first used.
            return (intent.getSerializableExtra(EXTRA_CIRCUIT_UUID) as? String) ?:
                throw NullPointerException("<DelistCircuitActivity> No circuit UUID in intent extras.")
        }

        /**
         * Returns the circuit UUID to the caller under the same key used to launch this screen.
         */
        private fun resultIntent(circuitUUID: String): Intent =
            Intent().putExtra(EXTRA_CIRCUIT_UUID, circuitUUID)
    }
}
