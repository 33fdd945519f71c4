/*
 * Supplies a LogbookViewModel through Kotlin property delegation. It reads "userID", "username"
 * and "isVerified" from the fragment's arguments and stores the instance in the ViewModelStore of
 * the logbook_navigation graph, so fragments in that graph share one instance. On each read it
 * copies the optional name and verification flag into that instance.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.viewmodel.LogbookViewModel
import kotlin.reflect.KProperty

/*
 * Delegate used to retrieve an instance of LogbookViewModel that is shared by all the fragments belonging to the "logbook" navigation graph.
 */
internal class LogbookViewModelDelegate {
	/**
	 * Kotlin calls this on every read of a property declared "by LogbookViewModelDelegate()", so
	 * the argument copying below repeats on each access.
	 */
	operator fun getValue(fragment: Fragment, property: KProperty<*>): LogbookViewModel {
		val args = fragment.arguments
		// A userID is required because the factory needs it; missing arguments or a missing key
		// throw.
		if (args == null || !args.containsKey("userID"))
			throw Exception("<LogbookViewModelDelegate><getValue> Could not determine a userID value.")
		val userID = args.getInt("userID")

		val factory = LogbookViewModel.Factory(userID)
		val navigationController = fragment.findNavController()
		val viewModelStoreOwner = navigationController.getViewModelStoreOwner(R.id.logbook_navigation)
		// The factory only runs when the graph's store holds no LogbookViewModel yet, so the first
		// userID wins until the graph leaves the back stack.
		val viewModel = ViewModelProvider(viewModelStoreOwner, factory).get(LogbookViewModel::class.java)

		// Assignments happen only for present keys, so an absent key leaves the value set by an
		// earlier fragment untouched.
		if (args.containsKey("username")) {
			viewModel.username = args.getString("username")
		}

		if (args.containsKey("isVerified")) {
			viewModel.isVerified = args.getBoolean("isVerified")
		}

		return viewModel
	}
}
