/*
 * Screen that asks the user to confirm delisting a climb and, on confirmation, hands the climb's
 * UUID to DelistClimbViewModel. It reads the UUID and ClimbType from the launching intent and
 * observes the view model's saving, warning and complete LiveData. While a request runs, the
 * submit button is swapped for a progress bar. A warning appears as an alert dialog and is then
 * cleared, while completion returns the UUID to the caller with RESULT_OK and closes the screen.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType

class DelistClimbActivity : AppCompatActivity() {

    private lateinit var delistClimbViewModel: DelistClimbViewModel
    private var climbUUID: String? = null
    private var climbType: ClimbType = ClimbType.Boulder
    private lateinit var submitButton: Button
    private lateinit var progressIndicator: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required: a missing or wrongly typed value throws here, and
        // intentForDelistClimbActivity supplies both.
        climbUUID = (intent.getSerializableExtra("climbUUID") as? String) ?: throw NullPointerException("DelistClimbActivity: onCreate: No climbUUID in intent extras.")
        climbType = (intent.getSerializableExtra("climbType") as? ClimbType) ?: throw NullPointerException("DelistClimbActivity: onCreate: No climbType in intent extras.")
        delistClimbViewModel = ViewModelProvider(this).get(DelistClimbViewModel::class.java)
        // Observers are registered before the views are looked up; LiveData delivers values only
        // once the activity is started, by which point submitButton and progressIndicator are
        // assigned.
        delistClimbViewModel.observeSaving(this, { saving -> updateSaving(saving) })
        delistClimbViewModel.observeWarning(this, { warning -> updateWarning(warning) })
        delistClimbViewModel.observeComplete(this, { complete -> updateComplete(complete) })
        setContentView(R.layout.activity_delist_climb)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Route selects the route strings, and every other ClimbType gets the boulder wording for
        // the title, question and caption.
        title = resources.getString(if (climbType == ClimbType.Route) R.string.delist_route else R.string.delist_boulder)
        val delistClimbQuestionTextView = findViewById<TextView>(R.id.delist_climb_question)
        delistClimbQuestionTextView.text = resources.getString(if (climbType == ClimbType.Route) R.string.delist_route_question else R.string.delist_boulder_question)
        val delistClimbCaptionTextView = findViewById<TextView>(R.id.delist_climb_caption)
        delistClimbCaptionTextView.text = resources.getString(if (climbType == ClimbType.Route) R.string.delist_route_caption else R.string.delist_boulder_caption)
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { onSubmitButtonClicked() }
        progressIndicator = findViewById(R.id.progressIndicator)
        // Stays hidden until the view model reports saving as true.
        progressIndicator.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onHomeClicked()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onHomeClicked() {
        finish()
    }

    private fun showErrors(errors: List<String>) {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage(errors.joinToString("\n"))
        // The empty click handler just lets the OK button dismiss the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which -> }

        alertDialog.show()
    }

    private fun onSubmitButtonClicked() {
        Log.d("<AuroraBoard>", "<DelistClimbActivity><onSubmitButtonClicked> BEGIN")
        // climbUUID was set from a required extra in onCreate, so it is non-null here.
        delistClimbViewModel.delistClimb(climbUUID = climbUUID!!)
        Log.d("<AuroraBoard>", "<DelistClimbActivity><onSubmitButtonClicked> END")
    }

    private fun updateSaving(saving: Boolean?) {
        // A null value (nothing posted yet) is treated like false, so the button stays shown.
        if (saving == true) {
            submitButton.visibility = View.GONE
            progressIndicator.visibility = View.VISIBLE
        } else {
            progressIndicator.visibility = View.GONE
            submitButton.visibility = View.VISIBLE
        }
    }

    private fun updateWarning(warning: String?) {
        if (warning != null) {
            showErrors(listOf(warning))
            // Clearing to null stops the same message from being shown again when the retained
            // view model re-delivers its last value, for example after rotation.
            delistClimbViewModel.clearWarning()
        }
    }

    private fun updateComplete(complete: Boolean?) {
        if (complete == true) {
            onClimbDelisted()
        }
    }

    /**
     * The UUID goes back in the result so the caller knows which climb was delisted.
     */
    private fun onClimbDelisted() {
        Log.d("<AuroraBoard>", "<DelistClimbActivity><onClimbDelisted> BEGIN")
        val resultIntent = Intent()
        resultIntent.putExtra("climbUUID", climbUUID)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        Log.d("<AuroraBoard>", "<SetClimbDetailsActivity><onClimbSaved> END")
    }
}
