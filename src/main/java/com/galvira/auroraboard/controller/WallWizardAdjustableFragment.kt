/*
 * Wizard step that asks whether the wall is adjustable, offering Yes and No through the pick-one
 * base fragment. The chosen Boolean is written to viewModel.isAdjustable and the wizard advances
 * at once.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

class WallWizardAdjustableFragment : WallWizardPickOneFragment() {

    /**
     * List position is what the base fragment passes around: index 0 means true and index 1 means
     * false.
     */
    private val options: List<Pair<Boolean, String>> = listOf(Pair(true, "Yes"), Pair(false, "No"))

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Next stays disabled until the question has an answer.
        viewModel.nextEnabled = viewModel.isAdjustable != null
    }

    override val introductionText: String get() {
        return getString(R.string.wall_wizard_is_adjustable_introduction)
    }

    override val itemCount: Int get() {
        return options.size
    }

    override fun getLabelFor(index: Int): String {
        return options[index].second
    }

    /**
     * This maps the stored Boolean back to its row, for example false gives 1, and it gives null
     * while unanswered.
     */
    override val selectedIndex: Int? get() {
        return viewModel.isAdjustable?.let { isAdjustable ->
            options.indices.firstOrNull { index ->
                isAdjustable == options[index].first
            }
        }
    }

    override fun onPick(index: Int) {
        viewModel.isAdjustable = options[index].first
        viewModel.next()
    }

    /**
     * Neither option has a description line.
     */
    override fun getDescriptionFor(index: Int): String {
        return ""
    }

    /**
     * The options are fixed, so nothing needs loading from services.
     */
    override fun populateData() {
        // No data to populate.
    }

    companion object {
        fun newInstance(): Fragment {
            return WallWizardAdjustableFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
