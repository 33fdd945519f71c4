/*
 * Shows a date-picking dialog that starts at a given Date and reports the chosen day back to its
 * target fragment. newInstance stores the Date in the arguments, onCreateDialog reads it to seed
 * the picker, and the OK button builds the result and calls sendResult. sendResult passes it to
 * the target fragment's onActivityResult with the target request code. The caller must set a
 * target fragment, or the result is not delivered.
 */
package com.galvira.auroraboard.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galvira.auroraboard.R
import java.util.Calendar
import java.util.Date

private const val ARG_DATE = "date"

class DatePickerFragment : DialogFragment() {

    private lateinit var datePicker: DatePicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a Date argument, the base class builds a plain dialog and no picker is shown.
        val date = (arguments?.getSerializable(ARG_DATE) as? Date) ?: return super.onCreateDialog(savedInstanceState)
        val calendar = Calendar.getInstance().apply {
            time = date
        }
        val yearInit = calendar.get(Calendar.YEAR)
        // Calendar months are zero-based, and DatePicker uses the same numbering, so the value
        // passes through unchanged.
        val monthInit = calendar.get(Calendar.MONTH)
        val dayInit = calendar.get(Calendar.DAY_OF_MONTH)
        return activity?.let {
            @SuppressLint("InflateParams")
            val view = LayoutInflater.from(it).inflate(R.layout.dialog_date, null)
            datePicker = view.findViewById(R.id.dialog_date_picker)
            datePicker.init(yearInit, monthInit, dayInit, null)
            AlertDialog.Builder(it)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val year = datePicker.year
                    val month = datePicker.month
                    val day = datePicker.dayOfMonth
                    // Keep the time of day from the original date, replace only the calendar day
                    val resultDate = Calendar.getInstance().apply {
                        time = date
                        set(year, month, day)
                    }.time
                    sendResult(Activity.RESULT_OK, resultDate)
                }.create()
        } ?: super.onCreateDialog(savedInstanceState)
    }

    private fun sendResult(resultCode: Int, date: Date) {
        val requestCode = targetRequestCode
        // The result key has the same text as ARG_DATE, so callers read "date" from the intent.
        val intent = Intent().apply { putExtra("date", date) }
        targetFragment?.onActivityResult(requestCode, resultCode, intent)
    }

    companion object {
        fun newInstance(date: Date): DatePickerFragment {
            val args = Bundle().apply { putSerializable(ARG_DATE, date) }
            return DatePickerFragment().apply { arguments = args }
        }
    }
}
