/*
 * Shows a logbook detail on the Climb2Fragment base, taking its view model from
 * LogbookViewModelDelegate.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class LogbookDetailFragment : Climb2Fragment() {

    override val viewModel: Climb2ViewModel by LogbookViewModelDelegate()
}
