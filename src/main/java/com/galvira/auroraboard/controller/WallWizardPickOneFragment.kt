/*
 * Base class for wizard steps where a single option is picked from a list. Subclasses supply data
 * through populateData and per-index queries, plus selectedIndex for the row checked at the start.
 * A tap goes through the overridable onOptionSelected to finishSelection. finishSelection hides
 * the previously shown checkmark, shows the tapped row's checkmark and calls onPick after about
 * 100 ms. selectedOption is the state shared between building the rows and handling taps.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galvira.auroraboard.R

abstract class WallWizardPickOneFragment : WallWizardStepFragment() {

    abstract val introductionText: String?

    abstract val itemCount: Int

    open fun getLockedFor(index: Int): Boolean {
        return false
    }

    abstract fun populateData()

    abstract fun getLabelFor(index: Int): String?

    abstract fun getDescriptionFor(index: Int): String?

    abstract val selectedIndex: Int?

    abstract fun onPick(index: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wall_wizard_list, container, false)
    }

    /**
     * Holds the view whose checkmark is shown: the checkmark itself when set while building, or
     * the whole row after a tap. In both cases findViewById(R.id.checkmark) on it reaches the
     * checkmark.
     */
    private var selectedOption: View? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        populateData()

        requireView().findViewById<TextView>(R.id.introduction).text = introductionText
        val list = requireView().findViewById<LinearLayout>(R.id.list)
        // selectedIndex is read once before the loop; a null value matches no index, so no row
        // starts checked.
        val selected = selectedIndex
        val inflater = layoutInflater
        for (r in 0..itemCount - 1) {
            val option: View = inflater.inflate(R.layout.list_item_description_checkmark, null)

            val label: TextView = option.findViewById(R.id.label)
            val lock: ImageView = option.findViewById(R.id.lock)
            val description: TextView = option.findViewById(R.id.description)
            val checkmark: ImageView = option.findViewById(R.id.checkmark)

            label.text = getLabelFor(r)
            lock.visibility = if (getLockedFor(r)) View.VISIBLE else View.GONE
            val descriptionString: String? = getDescriptionFor(r)
            // Only an exact empty string hides the description; null is set as the text.
            if (descriptionString == "") {
                description.visibility = View.GONE
            } else {
                description.text = descriptionString
            }
            context?.let { checkmark.setColorFilter(ContextCompat.getColor(it, R.color.listItemAccessory)) }
            if (selected != r) {
                checkmark.visibility = View.GONE
            } else {
                checkmark.visibility = View.VISIBLE
                selectedOption = checkmark
            }
            option.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    onOptionSelected(option, r, checkmark)
                }
            })
            list.addView(option)
        }
    }

    /**
     * Sits between a tap and finishSelection; an override that does not call finishSelection
     * leaves the checkmarks unchanged and never calls onPick.
     */
    open fun onOptionSelected(option: View, index: Int, checkmark: ImageView) {
        finishSelection(option, index, checkmark)
    }

    fun finishSelection(option: View, index: Int, checkmark: ImageView) {
        (selectedOption)?.let {
            val oldCheckmark: ImageView = it.findViewById(R.id.checkmark)
            oldCheckmark.visibility = View.GONE
            selectedOption = null
        }
        selectedOption = option
        checkmark.visibility = View.VISIBLE
        // onPick runs 100 ms after the new checkmark is shown, posted on a Handler for the current
        // thread's looper.
        Handler().postDelayed({
            onPick(index)
        }, 100)
    }
}
