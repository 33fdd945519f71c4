/*
 * Screen that asks the user to confirm publishing one climb, named by a UUID and a ClimbType
 * passed in intent extras, and hands the work to PublishClimbViewModel. onCreate reads the extras,
 * subscribes to the view model's saving, climb and warning LiveData, then builds the views those
 * observers touch. The saving flag swaps the button for a spinner, a warning opens an alert and is
 * then cleared, and a returned climb ends the screen with RESULT_OK and that climb's UUID.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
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
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbType
import java.io.Serializable

/**
 * onCreate throws if either extra is missing, so the activity should be started through this
 * intent. Casting to Serializable selects the putExtra overload that onCreate reads back with
 * getSerializableExtra.
 */
fun intentForPublishClimbActivity(
    context: Context,
    climbUUID: String,
    climbType: ClimbType
): Intent {
    val intent = Intent(context, PublishClimbActivity::class.java)
    intent.putExtra("climbUUID", climbUUID)
    intent.putExtra("climbType", climbType as Serializable)
    return intent
}

internal class PublishClimbActivity : AppCompatActivity() {
    private lateinit var publishClimbViewModel: PublishClimbViewModel
    private lateinit var publishClimbButton: Button
    private lateinit var throbber: ProgressBar
    private var climbUUID: String? = null
    private var climbType: ClimbType = ClimbType.Boulder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extract arguments.
        climbUUID = intent.getSerializableExtra("climbUUID") as? String
            ?: throw NullPointerException("PublishClimbActivity: onCreate: No climbUUID in intent extras.")
        climbType = intent.getSerializableExtra("climbType") as? ClimbType
            ?: throw NullPointerException("PublishClimbActivity: onCreate: No climbType in intent extras.")

        // Initialize view model.
        publishClimbViewModel = ViewModelProvider(this).get(PublishClimbViewModel::class.java)
        // Observers are added before setContentView, which works because LiveData only delivers to
        // an owner that is at least STARTED, after the lateinit views below are assigned.
        publishClimbViewModel.observeSaving(this) { saving: Boolean? -> updateSaving(saving) }
        publishClimbViewModel.observeClimb(this) { climb: Climb? -> updateClimb(climb) }
        publishClimbViewModel.observeWarning(this) { warning: String? -> updateWarning(warning) }

        // Init UI.
        setContentView(R.layout.activity_publish_climb)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Route picks the route strings; any other ClimbType gets the boulder strings.
        title = resources.getString(if (climbType == ClimbType.Route) R.string.publish_route else R.string.publish_boulder)
        this.findViewById<TextView>(R.id.publish_climb_question).text = resources.getString(if (climbType == ClimbType.Route) R.string.publish_route_question else R.string.publish_boulder_question)
        this.findViewById<Button>(R.id.publish_climb).let {
            it.setOnClickListener { onSaveClicked() }
            publishClimbButton = it
        }
        this.findViewById<ProgressBar>(R.id.throbber).let {
            // Stays hidden until a publish starts, because saving has no value at first and
            // updateSaving is not called before then.
            it.visibility = View.GONE
            throbber = it
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Finishing without setResult leaves the caller with the default canceled result.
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
        val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage(errors.joinToString("\n"))
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
        alertDialog.show()
    }

    private fun onSaveClicked() {
        Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onSaveClicked> BEGIN")
        climbUUID?.let {
            publishClimbViewModel.publishClimb(it)
        }
        Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onSaveClicked> END")
    }

    private fun updateSaving(saving: Boolean?) {
        // Null is handled like false.
        if (saving == true) {
            publishClimbButton.visibility = View.GONE
            throbber.visibility = View.VISIBLE
        }
        else {
            throbber.visibility = View.GONE
            publishClimbButton.visibility = View.VISIBLE
        }
    }

    private fun updateClimb(climb: Climb?) {
        if (climb != null) {
            onClimbPublished(climb.uuid)
        }
    }

    private fun updateWarning(warning: String?) {
        if (warning != null) {
            showErrors(listOf(warning))
            // LiveData replays its last value to new observers, so clearing it keeps the same
            // alert from reopening when the activity is recreated.
            publishClimbViewModel.clearWarning()
        }
    }

    private fun onClimbPublished(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onClimbSaved> BEGIN climbbUUID is $climbUUID.")
        val data = Intent()
        data.putExtra("climbUUID", climbUUID)
        setResult(Activity.RESULT_OK, data)
        finish()
        Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onClimbSaved> END")
    }
}
