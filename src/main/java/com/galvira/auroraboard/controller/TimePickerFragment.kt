/*
 * Shows a dialog for changing the hour and minute of a Date passed in through the fragment's
 * arguments, then returns the new Date to the target fragment. newInstance stores the date under
 * the key "date". onCreateDialog reads it back, sets the picker to that time and, when OK is
 * pressed, builds the new Date and sends it with sendResult through the target's onActivityResult.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.galvira.auroraboard.R

import java.util.Calendar
import java.util.Date

class TimePickerFragment : DialogFragment() {
    companion object {
        fun newInstance(date: Date): TimePickerFragment {
            val args = Bundle()
            args.putSerializable("date", date)

            val fragment = TimePickerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var timePicker: TimePicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If the argument is missing or is not a Date, the base class's default dialog is shown
        // instead.
        val date = arguments?.getSerializable("date") as? Date
            ?: return super.onCreateDialog(savedInstanceState)

        val calendar = Calendar.getInstance()
        calendar.time = date
        // HOUR_OF_DAY runs from 0 to 23, matching the picker's currentHour; for example, 14:05
        // gives hour 14 and minute 5.
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        val ctx = activity ?: return super.onCreateDialog(savedInstanceState)
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_time, null)
        timePicker = view.findViewById(R.id.dialog_time_picker)
        timePicker.currentHour = hour
        timePicker.currentMinute = minute

        return AlertDialog.Builder(ctx)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newHour = timePicker.currentHour
                val newMinute = timePicker.currentMinute
                val cal = Calendar.getInstance()
                // Starting from the original date keeps its day, seconds and milliseconds; for
                // example, 09:30:15 with 14:05 picked becomes 14:05:15 on the same day.
                cal.time = date
                cal.set(Calendar.HOUR_OF_DAY, newHour)
                cal.set(Calendar.MINUTE, newMinute)
                sendResult(Activity.RESULT_OK, cal.time)
            }.create()
    }

    private fun sendResult(resultCode: Int, date: Date) {
        val requestCode = targetRequestCode

        val intent = Intent();
        intent.putExtra("date", date)

        // With no target fragment set, the result is never delivered.
        targetFragment?.let { fragment ->
            fragment.onActivityResult(requestCode, resultCode, intent)
        }
    }
}
