/*
 * Shows the shared Climb2Fragment screen, with its view model supplied by
 * WallClimbsViewModelDelegate.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class WallClimbsDetailFragment : Climb2Fragment() {
    /** The Fragment's Climb2ViewModel */
    override val viewModel: Climb2ViewModel by WallClimbsViewModelDelegate()
}
