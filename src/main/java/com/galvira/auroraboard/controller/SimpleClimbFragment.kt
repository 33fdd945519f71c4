/*
 * A Climb2Fragment that gets its view model through SimpleClimbViewModelDelegate.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class SimpleClimbFragment : Climb2Fragment() {
    override val viewModel: Climb2ViewModel by SimpleClimbViewModelDelegate()
}
