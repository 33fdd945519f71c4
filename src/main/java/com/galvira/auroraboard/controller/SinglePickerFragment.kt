/*
 * Shows a single-choice list inside an AlertDialog and reports the chosen value to a target
 * fragment. newInstance stores a title, an options key, the current value and optional
 * clear-button text as arguments. onCreateDialog reads them and fetches the option list from
 * ViewModelCache by that key. It then builds a RecyclerView whose OptionAdapter and OptionHolder
 * read the fragment's options and currentValue fields. Tapping a row or the clear button goes
 * through sendResult, which calls the target's onActivityResult with the value under the "value"
 * extra and then dismisses.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.ViewModelCache

class SinglePickerFragment : DialogFragment() {
    private var title: String? = null
    private var options: ArrayList<SinglePickerOption>? = null
    private var currentValue: String? = null
    private var clearButtonText: String? = null

    private var recyclerView: RecyclerView? = null

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {
        val arguments = this.arguments
        // With no arguments there is nothing to list, so the default dialog is returned unchanged.
        if (arguments == null) {
            return super.onCreateDialog(savedInstanceState)
        }

        this.title = arguments.getSerializable("title") as? String
        // The options key is required, and a missing one throws before any view is built.
        val optionsUUID =
            arguments.getSerializable("optionsUUID") as? String
                ?: throw NullPointerException(
                    "SinglePickerFragment: onCreateDialog: No options UUID in the arguments."
                )

        // If the cache entry is absent or is not an ArrayList, options stays null and the adapter
        // reports zero rows.
        this.options =
            ViewModelCache.getViewModel(
                optionsUUID
            ) as? ArrayList<SinglePickerOption>


        this.currentValue = arguments.getSerializable("currentValue") as? String
        this.clearButtonText = arguments.getSerializable("clearButtonText") as? String

        // With no hosting activity there is no context to inflate with, so the default dialog is
        // returned. The argument fields above are still set.
        val context = getActivity() ?: return super.onCreateDialog(savedInstanceState)

        val layoutInflater = LayoutInflater.from(context)
        // The view is inflated without a parent because it is handed to the dialog through setView
        // below.
        val contentView = layoutInflater.inflate(R.layout.recycler_view, null)

        val recyclerView = contentView.findViewById(R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(true)

        recyclerView.layoutManager = LinearLayoutManager(context)

        val adapter = OptionAdapter()
        recyclerView.adapter = adapter

        this.recyclerView = recyclerView

        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(this.title)
        alertDialog.setView(contentView)

        // The positive slot carries the Cancel label, and its listener is empty. Tapping it only
        // closes the dialog and sends no result.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.Cancel)) { _, _ -> }

        // The clear button is added only when its text was supplied. It reports a null value
        // through sendResult.
        if (this.clearButtonText != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.clearButtonText) { _, _ -> sendResult(null) }
        }

        return alertDialog
    }

    private inner class OptionHolder(
        view: View
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val name: TextView = itemView.findViewById<TextView>(R.id.label)
        private val right: TextView = itemView.findViewById<TextView>(R.id.right)
        private val checkmark: ImageView
        private var option: SinglePickerOption? = null

        init {
            this.checkmark = itemView.findViewById<ImageView>(R.id.checkmark)
            // The checkmark is tinted only when the fragment has a context. Otherwise it keeps the
            // drawable's own colour.
            val context = getContext()
            if (context != null) {
                this.checkmark.setColorFilter(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
            itemView.setOnClickListener(this)
        }

        fun bind(option: SinglePickerOption) {
            this.option = option
            this.name.setText(option.name)

            if (option.right != null) {
                this.right.setVisibility(View.VISIBLE)
                this.right.setText(option.right)
            } else {
                this.right.setVisibility(View.GONE)
            }

            // Only rows whose value equals currentValue show a checkmark. Because == on nullable
            // strings treats two nulls as equal, a null option value matches a null currentValue.
            val checkmarkVisibility = if (option.value == currentValue) View.VISIBLE else View.GONE
            this.checkmark.setVisibility(checkmarkVisibility)
        }

        override fun onClick(view: View) {
            // Clicks that arrive before bind has run are ignored.
            val option = this.option ?: return
            sendResult(option.value)
        }
    }

    private inner class OptionAdapter : RecyclerView.Adapter<OptionHolder>() {
        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): OptionHolder {
            val layoutInflater = LayoutInflater.from(viewGroup.context)
            val view = layoutInflater.inflate(R.layout.list_item_checkmark, viewGroup, false)
            return OptionHolder(view)
        }

        override fun onBindViewHolder(
            holder: OptionHolder,
            position: Int
        ) {
            // The position indexes straight into options, and getItemCount below keeps it within
            // options.size.
            val option: SinglePickerOption? = options?.get(position)
            if (option == null) {
                return
            }

            holder.bind(option)
        }

        override fun getItemCount(): Int {
            return options?.size ?: 0
        }
    }

    private fun sendResult(
        value: String?
    ) {
        // With no target fragment the result has nowhere to go. The method returns early, and the
        // dialog stays open.
        val targetFragment = getTargetFragment() ?: return
        val intent = Intent()
        intent.putExtra("value", value)
        // Both a row choice and the clear button are sent as RESULT_OK. The "value" extra holds
        // either the option's value or null from the clear button.
        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent)
        dismiss()
    }

    companion object {
        fun newInstance(
            title: String,
            optionsUUID: String,
            currentValue: String?,
            clearButtonText: String?,
        ): SinglePickerFragment {
            val fragment = SinglePickerFragment()

            val args = Bundle()
            // These keys must match the ones read in onCreateDialog. Only the options key is
            // stored, so the list itself must already be in ViewModelCache under that key when the
            // dialog is created.
            args.putSerializable("title", title)
            args.putSerializable("optionsUUID", optionsUUID)
            args.putSerializable("currentValue", currentValue)
            args.putSerializable("clearButtonText", clearButtonText)
            fragment.setArguments(args)

            return fragment
        }
    }
}
