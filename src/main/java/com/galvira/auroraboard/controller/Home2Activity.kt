/*
 * Builds the bottom navigation menu at runtime and hands it to setupWithNavController, which
 * returns the current NavController, a map from graph id to fragment tag, and the selected menu
 * item as LiveData. The news tab appears only when a news link is configured, and
 * AllServices.displayGyms decides between the boards graph and the walls graph. Each tab id is
 * mapped to a saved name, so the last selected tab is restored from AllServices and each later
 * selection is written back. When the boards graph is shown and its saved sub-tab is gyms, the
 * last tapped gym's profile is reopened inside that graph.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.GymPin
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class Home2Activity: AppCompatActivity() {

    private var navController: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        } // Else, need to wait for onRestoreInstanceState
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The BottomNavigationBar has restored its state, so it can now be set up with Navigation
        setupBottomNavigationBar()
    }

    /**
     * Filled by setupBottomNavigationBar. The boards and the walls menu ids both map to "boards",
     * so the saved tab still applies when the app switches between the two layouts.
     */
    private val idToName = mutableMapOf<Int,String>()
    private fun setupBottomNavigationBar() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val menu = bottomNavigationView.menu
        val graphIds = mutableListOf<Int>()
        var profile: Profile? = null

        val httpLink = getString(R.string.news_link)
        val hasNewsLink = (httpLink != "")

        var defaultItemId: Int? = null
        // Each matching branch below sets defaultItemId. If the saved key names a tab that was not
        // added, such as news with no link, defaultItemId stays null.
        val selectedTabKey = AllServices.readHomeSelectedTabKey()

        if (hasNewsLink) {
            menu.add(0, R.id.news_navigation, 0, R.string.News).setIcon(R.drawable.ic_news)
            graphIds.add(R.navigation.news_navigation)
            idToName[R.id.news_navigation] = "news"

            if (selectedTabKey == "news") {
                defaultItemId = R.id.news_navigation
            }
        }

        if (AllServices.displayGyms(this)) {
            menu.add(0, R.id.boards_navigation, 0, R.string.Walls).setIcon(R.drawable.ic_walls)
            graphIds.add(R.navigation.boards_navigation)
            idToName[R.id.boards_navigation] = "boards"

            if (selectedTabKey == "boards") {
                defaultItemId = R.id.boards_navigation
            }

            // A saved pin of any type other than GymPin leaves profile null, and no profile is
            // opened.
            val selectedBoardsTab = AllServices.readBoardsSelectedTabKey()
            if (selectedBoardsTab == "gyms") {
                val lastViewedPin = AllServices.readLastViewedPin()
                profile = (lastViewedPin as? GymPin)?.let {
                    Profile(it.id, it.username)
                }
            }

        } else {
            menu.add(0, R.id.walls_navigation, 0, R.string.Walls).setIcon(R.drawable.ic_walls)
            graphIds.add(R.navigation.walls_navigation)
            idToName[R.id.walls_navigation] = "boards"

            if (selectedTabKey == "boards") {
                defaultItemId = R.id.walls_navigation
            }
        }

        menu.add(0, R.id.explore_navigation, 0, R.string.Explore).setIcon(R.drawable.ic_explore)
        graphIds.add(R.navigation.explore_navigation)
        idToName[R.id.explore_navigation] = "explore"
        if (selectedTabKey == "explore") {
            defaultItemId = R.id.explore_navigation
        }

        menu.add(0, R.id.feed_navigation, 0, R.string.Notifications).setIcon(R.drawable.ic_bell)
        graphIds.add(R.navigation.feed_navigation)
        idToName[R.id.feed_navigation] = "feed"
        if (selectedTabKey == "feed") {
            defaultItemId = R.id.feed_navigation
        }

        menu.add(0, R.id.profile_navigation, 0, R.string.Profile).setIcon(R.drawable.ic_profile)
        graphIds.add(R.navigation.profile_navigation)
        idToName[R.id.profile_navigation] = "profile"
        if (selectedTabKey == "profile") {
            defaultItemId = R.id.profile_navigation
        }

        val (liveNavController, graphIdsToFragmentTags, selectedMenuItem) = bottomNavigationView.setupWithNavController(
            graphIds = graphIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.navigation_container,
            intent = intent
        )

        navController = liveNavController

        // Applied only after setup has wired the bar to its graphs.
        defaultItemId?.let { bottomNavigationView.selectedItemId = it }

        if (profile != null) {
            // The profile opens in the boards graph's own NavHostFragment, found by the tag that
            // setup gave that graph.
            val tag = graphIdsToFragmentTags[R.navigation.boards_navigation]
            val navHost = supportFragmentManager.findFragmentByTag(tag) as NavHostFragment
            val nav = navHost.navController
            nav.navigate(R.id.boards_user_action, ProfileFragmentArgs(profile).toBundle() )
        }

        selectedMenuItem.observe( this, Observer<MenuItem> {
            Log.d("<AuroraBoard>", "<Home2Activity><selectedMenuItem><onChanged> BEGIN")
            // Menu ids that are not in idToName are not saved.
            val name = idToName[it.itemId]
            name?.let {
                AllServices.saveHomeSelectedTabKey(name)
            }
            Log.d("<AuroraBoard>", "<Home2Activity><selectedMenuItem><onChanged> END")
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns false before setup has run or while the LiveData holds no controller.
        return navController?.value?.navigateUp() ?: false
    }
}
