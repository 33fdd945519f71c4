/*
 * Base class for wizard steps that list options the user can switch on and off. Subclasses load
 * their data in populateData, which runs before any row is built. They then answer per-index
 * queries for the count, label, description, lock and selection. One row is inflated per index
 * into the list layout. A tap flips the row's checkmark at once and reports the change to onSelect
 * or onUnselect about 100 ms later.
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

abstract class WallWizardPickMultipleFragment : WallWizardStepFragment() {

    abstract val introductionText: String?

    abstract val itemCount: Int

    /**
     * A locked row only shows the lock icon; its click handler is the same as for other rows.
     */
    open fun getLockedFor(index: Int): Boolean {
        return false
    }

    abstract fun populateData()

    abstract fun getLabelFor(index: Int): String?

    abstract fun getDescriptionFor(index: Int): String?

    abstract fun isSelected(index: Int): Boolean

    abstract fun onSelect(index: Int)

    abstract fun onUnselect(index: Int)

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wall_wizard_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        populateData()

        view!!.findViewById<TextView>(R.id.introduction).text = introductionText
        val list = view!!.findViewById<LinearLayout>(R.id.list)
        val inflater = layoutInflater
        // Indices run from 0 to itemCount - 1; with itemCount 3 the rows are 0, 1 and 2, and an
        // itemCount of 0 builds no rows.
        for (r in 0..itemCount - 1) {
            val option: View = inflater.inflate(R.layout.list_item_description_checkmark, null)

            val label: TextView = option.findViewById(R.id.label)
            val lock: ImageView = option.findViewById(R.id.lock)
            val description: TextView = option.findViewById(R.id.description)
            val checkmark: ImageView = option.findViewById(R.id.checkmark)

            label.text = getLabelFor(r)
            lock.visibility = if (getLockedFor(r)) View.VISIBLE else View.GONE
            val descriptionString: String? = getDescriptionFor(r)
            // Only an exact empty string hides the description; null is assigned as the text and
            // the view stays visible.
            if (descriptionString == "") {
                description.visibility = View.GONE
            } else {
                description.text = descriptionString
            }
            context?.let { checkmark.setColorFilter(ContextCompat.getColor(it, R.color.listItemAccessory)) }
            if (isSelected(r)) {
                checkmark.visibility = View.VISIBLE
            } else {
                checkmark.visibility = View.GONE
            }
            option.setOnClickListener {
                // The checkmark's visibility is the toggle state, so a row that starts selected is
                // unselected by its first tap.
                if (checkmark.visibility == View.GONE) {
                    checkmark.visibility = View.VISIBLE
                    // The subclass callback is posted 100 ms later through a Handler on the
                    // current thread's looper, after the checkmark has already changed.
                    Handler().postDelayed({
                        onSelect(r)
                    }, 100)
                } else {
                    checkmark.visibility = View.GONE
                    Handler().postDelayed({
                        onUnselect(r)
                    }, 100)
                }
            }
            list.addView(option)
        }
    }
}
