package com.galvira.auroraboard

import android.content.Intent
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Gives every bottom navigation tab its own NavHostFragment in the container, one per graph of
 * graphIds, so each tab keeps its own back stack. Only the selected tab's host is attached (and
 * is the primary navigation fragment, so it takes the back press); the others stay detached.
 * Each graph's id must equal its menu item's id.
 *
 * The intent's deep link, if any, is handed to the graph that takes it, and that tab is selected.
 *
 * Returns the NavController of the selected tab, the map from navigation resource id (an entry
 * of graphIds) to the tag of its NavHostFragment, and the selected menu item.
 */
fun BottomNavigationView.setupWithNavController(
    graphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): Triple<LiveData<NavController>, Map<Int, String>, LiveData<MenuItem>> {
    val graphIdsToFragmentTags = mutableMapOf<Int, String>()
    val menuItemIdsToFragmentTags = mutableMapOf<Int, String>()
    val selectedNavController = MutableLiveData<NavController>()
    val selectedMenuItem = MutableLiveData<MenuItem>()

    // With no selected item matching a graph, the first tab is shown.
    val initialItemId = if (menu.findItem(selectedItemId) != null) selectedItemId else menu.getItem(0).itemId
    var selectedFragmentTag: String? = null

    graphIds.forEachIndexed { index, navGraphId ->
        val fragmentTag = "bottomNavigation#$index"
        val navHostFragment = obtainNavHostFragment(fragmentManager, fragmentTag, navGraphId, containerId)
        val graphId = navHostFragment.navController.graph.id
        graphIdsToFragmentTags[navGraphId] = fragmentTag
        menuItemIdsToFragmentTags[graphId] = fragmentTag

        if (graphId == initialItemId) {
            selectedFragmentTag = fragmentTag
            selectedNavController.value = navHostFragment.navController
            fragmentManager.beginTransaction()
                .attach(navHostFragment)
                .setPrimaryNavigationFragment(navHostFragment)
                .commitNow()
        } else {
            fragmentManager.beginTransaction()
                .detach(navHostFragment)
                .commitNow()
        }
    }
    menu.findItem(initialItemId)?.let {
        it.isChecked = true
        selectedMenuItem.value = it
    }

    setOnItemSelectedListener { item ->
        // A transaction after onSaveInstanceState would be lost, so the selection is refused.
        if (fragmentManager.isStateSaved) {
            return@setOnItemSelectedListener false
        }
        val newFragmentTag = menuItemIdsToFragmentTags[item.itemId] ?: return@setOnItemSelectedListener false
        if (newFragmentTag != selectedFragmentTag) {
            val selectedFragment = fragmentManager.findFragmentByTag(newFragmentTag) as NavHostFragment
            val transaction = fragmentManager.beginTransaction()
                .attach(selectedFragment)
                .setPrimaryNavigationFragment(selectedFragment)
            for (tag in menuItemIdsToFragmentTags.values) {
                if (tag != newFragmentTag) {
                    fragmentManager.findFragmentByTag(tag)?.let { transaction.detach(it) }
                }
            }
            transaction.setReorderingAllowed(true).commit()
            selectedFragmentTag = newFragmentTag
            selectedNavController.value = selectedFragment.navController
        }
        selectedMenuItem.value = item
        true
    }

    // The deep link goes to the first graph that takes it, and its tab is selected once the
    // caller has applied its own default tab (posted, so it comes after).
    for (fragmentTag in graphIdsToFragmentTags.values) {
        val navHostFragment = fragmentManager.findFragmentByTag(fragmentTag) as NavHostFragment
        if (navHostFragment.navController.handleDeepLink(intent)) {
            val graphId = navHostFragment.navController.graph.id
            post { selectedItemId = graphId }
            break
        }
    }

    return Triple(selectedNavController, graphIdsToFragmentTags, selectedMenuItem)
}

/**
 * Finds the tab's NavHostFragment by tag (after recreation the fragment manager has restored it),
 * or adds a new one for the graph.
 */
private fun obtainNavHostFragment(
    fragmentManager: FragmentManager,
    fragmentTag: String,
    navGraphId: Int,
    containerId: Int
): NavHostFragment {
    val existingFragment = fragmentManager.findFragmentByTag(fragmentTag) as NavHostFragment?
    existingFragment?.let { return it }

    val navHostFragment = NavHostFragment.create(navGraphId)
    fragmentManager.beginTransaction()
        .add(containerId, navHostFragment, fragmentTag)
        .commitNow()
    return navHostFragment
}
