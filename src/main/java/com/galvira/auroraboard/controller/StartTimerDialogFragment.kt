/*
 * Shows a dialog listing the timer interval options from StartTimerDialogViewModel. Tapping a row
 * passes its interval to the parent Climb2Fragment and closes the dialog. The adapter reads
 * viewModel.options by position for both row count and binding, and the single dialog button only
 * closes the dialog.
 */
package com.galvira.auroraboard.controller

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

class StartTimerDialogFragment : DialogFragment() {
  /**
   * Created with the fragment, so the options exist before the adapter first asks for them.
   */
  val viewModel = StartTimerDialogViewModel()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val activity = requireContext()
    val inflater = LayoutInflater.from(activity)
    // Inflated with a null parent because the AlertDialog provides the container through setView.
    val root = inflater.inflate(R.layout.recycler_view, null)
    val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = LinearLayoutManager(activity)
    val adapter = OptionAdapter()
    recyclerView.adapter = adapter
    // The empty listener is enough, because an AlertDialog button closes the dialog after its
    // click.
    val dialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.Pick_Interval)
            .setView(root)
            .setPositiveButton(R.string.Cancel) { _, _ -> }
            .create()
    return dialog
  }

  fun onOptionClicked(option: IntervalOption) {
    (parentFragment as? Climb2Fragment)?.onTimerIntervalPicked(option.interval)
    dismiss()
  }

  // Holder

  private inner class OptionHolder(view: View) :
      RecyclerView.ViewHolder(view), View.OnClickListener {
    private var option: IntervalOption? = null
    private val label: TextView = itemView.findViewById(R.id.label)

    init {
      itemView.setOnClickListener(this)
    }

    fun bind(option: IntervalOption) {
      this.option = option
      label.text = option.name
    }

    override fun onClick(view: View) {
      val currentOption = option
      // Taps on a row that was never bound do nothing.
      if (currentOption != null) onOptionClicked(currentOption)
    }
  }

  // Adapter

  private inner class OptionAdapter : RecyclerView.Adapter<OptionHolder>() {

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): OptionHolder {
      val inflater = LayoutInflater.from(group.context)
      return OptionHolder(inflater.inflate(R.layout.list_item, group, false))
    }

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
      holder.bind(viewModel.options[position])
    }

    override fun getItemCount(): Int {
      return viewModel.options.size
    }
  }
}
