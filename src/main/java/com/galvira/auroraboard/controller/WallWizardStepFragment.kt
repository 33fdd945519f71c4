package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.viewmodel.StdWallWizardViewModel
import com.galvira.auroraboard.viewmodel.WallWizardViewModel

/**
 * One step of the wall wizard. Every step shares the activity-scoped view model that
 * WallWizardFragment initializes.
 */
abstract class WallWizardStepFragment : Fragment() {
    val viewModel: WallWizardViewModel by lazy {
        ViewModelProvider(requireActivity()).get(StdWallWizardViewModel::class.java)
    }
}
