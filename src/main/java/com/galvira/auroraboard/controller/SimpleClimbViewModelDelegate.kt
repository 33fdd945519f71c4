/*
 * Supplies a fragment-scoped SimpleClimbViewModel built by a factory that receives the uuid from
 * the fragment's arguments.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.viewmodel.SimpleClimbViewModel

import kotlin.reflect.KProperty

internal class SimpleClimbViewModelDelegate {

    operator fun getValue(fragment: Fragment, property: KProperty<*>): SimpleClimbViewModel {
        val uuid = fragment.arguments?.getString("uuid")
            ?: "00000000000000000000000000000000"
        val factory = SimpleClimbViewModel.Factory(uuid)
        // The factory matters only on the first read; later reads return the existing view model
        // whatever uuid is passed.
        return ViewModelProvider(fragment, factory).get(SimpleClimbViewModel::class.java)
    }
}
