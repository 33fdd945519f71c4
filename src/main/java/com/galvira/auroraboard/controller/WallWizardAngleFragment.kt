/*
 * Wizard step that lists the angles available for the chosen product and stores the picked angle
 * in the view model before advancing. populateData must run before the list getters, because
 * angles is lateinit and only populateData assigns it.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

class WallWizardAngleFragment : WallWizardPickOneFragment() {

    /**
     * Reading this before populateData throws UninitializedPropertyAccessException.
     */
    private lateinit var angles: List<Int>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Next is enabled only when an angle is already stored.
        viewModel.nextEnabled = viewModel.angle != null
    }

    override fun populateData() {
        // A product must have been chosen in an earlier step, otherwise this throws.
        val productId = viewModel.productId
            ?: throw NullPointerException("WallWizardAngleFragment: populateData: NullPointerException: productId is null.")

        angles = AllServices.readAngles(productId)

        // Clear the existing angle if it does not belong.
        viewModel.angle?.let { angle ->
            if (!angles.contains(angle)) {
                // For example, a stored 50 with readAngles returning [20, 30, 40] is cleared, so
                // nothing shows as selected and the user must pick again.
                viewModel.angle = null
            }
        }
    }

    override val introductionText: String get() {
        return getString(R.string.wall_wizard_angles_introduction)
    }

    override val itemCount: Int get() {
        return angles.size
    }

    override fun getLabelFor(index: Int): String {
        // For example, 40 is labeled "40°".
        return "${angles[index]}°"
    }

    /**
     * The first list position holding the stored angle is returned, or null when none is stored or
     * it is not listed.
     */
    override val selectedIndex: Int? get() {
        return viewModel.angle?.let { angle ->
            angles.indices.firstOrNull { index ->
                angle == angles[index]
            }
        }
    }

    override fun onPick(index: Int) {
        viewModel.angle = angles[index]
        viewModel.next()
    }

    override fun getDescriptionFor(index: Int): String {
        return ""
    }

    companion object {
        fun newInstance(): Fragment {
            return WallWizardAngleFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
