/*
 * Lets the user report a climb for one of three fixed reasons. onCreate reads the required climb
 * UUID and ClimbType extras and picks route or boulder wording for the title, question and
 * caption. It then inflates one checkable row per reason. Tapping a row makes it the single
 * selection. Submit then starts a ReportClimbTask on a new thread and closes the screen, or shows
 * an alert when no reason is chosen.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType

class ReportClimbActivity : AppCompatActivity() {

    // model

    private var climbUUID: String? = null
    /**
     * Holds Boulder until onCreate replaces it from the intent; any type other than Route gets the
     * boulder strings.
     */
    private var climbType: ClimbType = ClimbType.Boulder
    /**
     * The displayed labels are also the text passed to ReportClimbTask.
     */
    private val allowedMessages = listOf("Inappropriate Name", "Inappropriate Image", "Spam")
    private var selectedMessage: String? = null
    /**
     * selectedOption and selectedMessage are set and cleared together, so both are null until a
     * row is tapped.
     */
    private var selectedOption: View? = null

    // lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // load

        this.climbUUID = intent.getSerializableExtra("climbUUID") as? String
                ?: throw NullPointerException("ReportClimbActivity: onCreate: No climbUUID in intent extras.")
        // Both extras are required: a missing or wrongly typed one throws here, before any layout
        // is shown.
        this.climbType = intent.getSerializableExtra("climbType") as? ClimbType
                ?: throw NullPointerException("ReportClimbActivity: onCreate: No climbType in intent extras.")

        // show

        setContentView(R.layout.activity_report_climb)

        // layout > toolbar

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = resources.getString(
                if (climbType == ClimbType.Route) R.string.report_route
                else R.string.report_boulder)

        // layout > question
        val question = findViewById<TextView>(R.id.report_climb_question)
        val questionText = resources.getString(
                if (climbType == ClimbType.Route) R.string.report_route_question
                else R.string.report_boulder_question)
        question.text = questionText

        // layout > caption
        val caption = findViewById<TextView>(R.id.report_climb_caption)
        val captionText = resources.getString(
                if (climbType == ClimbType.Route) R.string.report_route_caption
                else R.string.report_boulder_caption)
        caption.text = captionText

        // layout > submit button
        val submitButton = findViewById<Button>(R.id.submit_button)
        submitButton.setOnClickListener {
            onSubmitButtonClicked()
        }

        // layout > messages
        // inflate

        val messageList = findViewById<ViewGroup>(R.id.message_list)

        val layoutInflater = LayoutInflater.from(this)

        for (message in allowedMessages) {

            // Each reason gets its own inflated row with its checkmark hidden; the click lambda
            // captures that row and its message.
            val option = layoutInflater.inflate(R.layout.list_item_checkmark, null)

            val label = option.findViewById<TextView>(R.id.label)
            label.text = message

            val checkmark = option.findViewById<View>(R.id.checkmark)
            checkmark.visibility = View.GONE

            option.setOnClickListener {
                onMessageClicked(option, message)
            }

            messageList.addView(option)

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                // Returns true to mark the Up press as handled after finishing.
                android.R.id.home -> {
                    onHomeClicked()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }


    // flow control > home

    private fun onHomeClicked() {
        finish()
    }

    // flow control > messages

    private fun onMessageClicked(option: View, message: String) {

        // uncheck the old

        this.selectedOption?.let { option ->
            option.findViewById<View>(R.id.checkmark).visibility = View.GONE
            // Example: with Spam selected, tapping Spam again hides its checkmark here and shows
            // it again below, so it stays selected; tapping another row moves the checkmark to
            // that row.
            this.selectedOption = null
            this.selectedMessage = null
        }

        // check the new

        this.selectedOption = option
        option.findViewById<View>(R.id.checkmark).visibility = View.VISIBLE
        this.selectedMessage = message
    }

    // flow control > submit button

    private fun onSubmitButtonClicked() {
        // climbUUID is set in onCreate, which throws otherwise, so the assertion holds here.
        val climbUUID = this.climbUUID!!
        val selectedMessage = this.selectedMessage
        if (selectedMessage != null) {
            // The report runs on its own thread, and the activity finishes at once without waiting
            // for it or showing its outcome.
            Thread(ReportClimbTask(climbUUID, selectedMessage)).start()
            // go back
            finish()
        } else {
            // alert
            val alert = AlertDialog.Builder(this).create()
            alert.setTitle("Alert")
            alert.setMessage("Select a reason.")
            // The OK button only dismisses the dialog and keeps the current state, so the user can
            // pick a reason and submit again.
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", { dialog, which ->
                // not much to do here
            });
            alert.show();
        }
    }
}
