/*
 * Runs a confirmation screen that delists one bid, whose UUID arrives as an intent extra. Tapping
 * submit calls the view model's delist, and every state change re-runs update. update swaps the
 * button for a spinner while saving, shows an alert on failure and resets the state, and on
 * success returns RESULT_OK with the UUID and closes. Callers build the launch intent with
 * startIntent and read the UUID back from the result with bidUUID.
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
 * The same key carries the UUID into this screen and back out in the result, so startIntent,
 * bidUUID and resultIntent must all use it.
 */
private const val EXTRA_CIRCUIT_UUID = "com.galvira.tensionboard2.bidUUID"

class DelistBidActivity: AppCompatActivity() {

    /* DATA */
    private val viewModel: DelistBidViewModel by lazy {
        val uuid = bidUUID(intent)
        val factory = DelistBidViewModel.Factory(uuid)
        ViewModelProvider(this, factory)[DelistBidViewModel::class.java]
    }

    /* UI */
    private lateinit var submitButton: Button
    private lateinit var spinner: View

    /* INIT */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delist_bid)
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
        // SAVED is checked first and returns at once, so a closing screen never changes its views
        // or opens a dialog.
        if(viewModel.state.value == DelistBidViewModel.State.SAVED) {
            setResult(Activity.RESULT_OK, resultIntent(viewModel.bidUUID))
            finish()
            return
        }

        when(viewModel.state.value) {
            DelistBidViewModel.State.SAVING -> {
                submitButton.visibility = View.GONE
                spinner.visibility = View.VISIBLE
            }
            else -> {
                spinner.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
            }
        }

        // Setting the state back to INITIAL stops the dialog from showing again when the observer
        // gets the stored value after recreation. The re-dispatch also leaves the button visible
        // for a retry.
        if(viewModel.state.value == DelistBidViewModel.State.FAILED) {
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
        fun startIntent(bidUUID: String): Intent {
            return Intent().apply {
                setClassName(
                    "com.galvira.tensionboard2",
                    DelistBidActivity::class.java.canonicalName.toString()
                )
                putExtra(EXTRA_CIRCUIT_UUID, bidUUID)

            }
        }

        // READ INTENT METHODS
        fun bidUUID(intent: Intent): String {
            // Throws when the extra is missing or is not a String. Since viewModel is first read
            // in onCreate, a launch that skipped startIntent fails straight away.
            return (intent.getSerializableExtra(EXTRA_CIRCUIT_UUID) as? String) ?:
                throw NullPointerException("<DelistBidActivity> No bid UUID in intent extras.")
        }

        /**
         * Only update builds this, for setResult, so the caller can tell which bid was delisted.
         */
        private fun resultIntent(bidUUID: String): Intent =
            Intent().putExtra(EXTRA_CIRCUIT_UUID, bidUUID)
    }
}
