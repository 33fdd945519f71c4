/*
 * Lets the user confirm delisting one ascent and follows the outcome through
 * DelistAscentViewModel. The ascent UUID comes from the launching intent, the view model is
 * created on first access with that UUID, and every state change calls update. On SAVED the
 * activity returns RESULT_OK with the UUID and closes. SAVING swaps the button for a spinner, and
 * FAILED shows an alert, then resets the state so the alert shows once.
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

class DelistAscentActivity : AppCompatActivity() {

    /**
     * Lazy, so the intent is read only when the view model is first used, in onCreate's observe
     * call; ViewModelProvider returns the same instance across configuration changes.
     */
    private val viewModel: DelistAscentViewModel by lazy {
        val ascentUUID = ascentUUID(intent)
        val factory = DelistAscentViewModel.Factory(ascentUUID)
        ViewModelProvider(this, factory).get(DelistAscentViewModel::class.java)
    }
    private lateinit var submitButton: Button
    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delist_ascent)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener{ onDeleteClicked() }
        spinner = findViewById(R.id.spinner)
        // LiveData delivers the current value once the activity is started, so update also runs
        // for INITIAL and shows the button.
        viewModel.state.observe(this) { update() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onCancelClicked()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onCancelClicked() {
        finish()
    }

    private fun onDeleteClicked() {
        viewModel.delist()
    }

    private fun update() {
        if (viewModel.state.value == DelistAscentViewModel.State.SAVED) {
            setResult(Activity.RESULT_OK, resultIntent(viewModel.ascentUUID))
            finish()
        } else {
            if (viewModel.state.value == DelistAscentViewModel.State.SAVING) {
                submitButton.visibility = View.GONE
                spinner.visibility = View.VISIBLE
            } else {
                spinner.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
            }
            if (viewModel.state.value == DelistAscentViewModel.State.FAILED) {
                val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
                alertDialog.setTitle("Alert")
                alertDialog.setMessage("Could not save data.")
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
                alertDialog.show()
                // Resetting to INITIAL triggers update again, which keeps the button visible and
                // stops the alert from reappearing when the state is delivered again, for example
                // after rotation.
                viewModel.clearFailed()
            }

        }
    }

    companion object {

        // Targets the activity inside the host application's package
        fun startIntent(ascentUUID: String): Intent {
            return Intent().apply {
                setClassName(
                    "com.galvira.tensionboard2",
                    DelistAscentActivity::class.java.canonicalName.toString()
                )
                putExtra(EXTRA_ASCENT_UUID, ascentUUID)
            }
        }

        /**
         * Throws when the extra is missing or not a String; getSerializableExtra can read it
         * because String is Serializable.
         */
        fun ascentUUID(intent: Intent): String {
            return intent.getSerializableExtra(EXTRA_ASCENT_UUID) as? String
                ?: throw NullPointerException(
                    "<DelistAscentActivity> No ascent UUID in intent extras."
                )
        }

        private fun resultIntent(ascentUUID: String): Intent {
            return Intent().apply {
                putExtra(EXTRA_ASCENT_UUID, ascentUUID)
            }
        }
    }
}
