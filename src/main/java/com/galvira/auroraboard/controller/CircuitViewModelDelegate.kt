package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.galvira.auroraboard.R

import kotlin.reflect.KProperty

/**
 * Provider for a delegate to get the correct ViewModel instance using the correct parameters and arguments
 */
internal class CircuitViewModelDelegate {
    operator fun getValue(fragment: Fragment, property: KProperty<*>): CircuitViewModel {
        // With no "uuid" argument, a fixed placeholder id is used instead.
        val uuid = fragment.arguments?.getString("uuid") ?: "00000000000000000000000000000000"
        val factory = CircuitViewModel.Factory(uuid)
        // Scoped to the circuit_navigation graph, so every fragment in it shares one instance. The
        // factory, and so the uuid, only matters when that instance is first created.
        val owner = fragment.findNavController().getViewModelStoreOwner(R.id.circuit_navigation)
        return ViewModelProvider(owner, factory).get(CircuitViewModel::class.java)
    }
}
