/*
 * Robolectric tests for the Explore, notifications and news tabs, and for opening a shared climb
 * link, all run against the stub server's `StubStore`. Each test picks a bottom-navigation tab
 * with `tab`. It then polls the shown fragment's rows, flattened by `rows` into one string per
 * row, until they match what the seeded or added server data should produce. Delayed work in the
 * app, such as the wait after typing, is pushed forward with `pause`.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.controller.CircuitFragment
import com.galvira.auroraboard.controller.ExploreFragment
import com.galvira.auroraboard.controller.FeedFragment
import com.galvira.auroraboard.controller.NewsFragment
import com.galvira.auroraboard.controller.SimpleClimbFragment
import com.galvira.auroraboard.controller.SplashActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.server.ArticleRow
import stubs.server.StubStore
import stubs.server.TagRow

/** J55–J58: Explore, Notifications, News and shared links. */
class ExploreJobsTest : AppTest() {
    /**
     * Joins each row's texts with " | ", so a whole row can be compared as one string.
     */
    private fun rows(home: Activity): List<String> = rows(shown(home).requireView(), 40000).map { texts(it).joinToString(" | ") }

    private fun row(home: Activity, index: Int): View = rows(shown(home).requireView(), 40000)[index]

    /** Lets the screen's delayed work (the pause after typing) come due. */
    private fun pause(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns the same activity so a call can wrap `signedIn()` and chain.
     */
    private fun tab(home: Activity, item: Int): Activity {
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        idle()
        return home
    }

    @Test
    fun exploreSearchesAsTheUserTypesByKindAndOpensAResult() {
        val home = tab(signedIn(), R.id.explore_navigation)
        waitFor("explore") { shown(home) is ExploreFragment && rows(home).isNotEmpty() }
        shown(home).requireView().findViewById<EditText>(R.id.search_input).setText("gym")
        // Typing alone runs nothing; the search fires only once the delay comes due.
        pause(700)
        // Across all kinds, "gym" matches one user and one circuit.
        waitFor("the results for gym") { rows(home) == listOf("galvira_gym | Galvira Gym", "Gym Picks | Circuit • galvira_gym") }
        shown(home).requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select() // Circuits
        // A tab change needs a shorter pause than typing does before the filtered results appear.
        pause(300)
        waitFor("the circuits for gym") { rows(home) == listOf("Gym Picks | Circuit • galvira_gym") }
        row(home, 0).performClick()
        waitFor("the circuit") { shown(home) is CircuitFragment && "Gym Picks" in texts(shown(home).requireView()) }
    }

    @Test
    fun notificationsLoadFilterRefreshAndPage() {
        synchronized(StubStore) {
            // Adds 25 tag rows for user 2 with distinct seconds 10 to 34, enough to push older
            // entries beyond the first page.
            for (i in 10..34) StubStore.tags += TagRow("c0ffee00000000000000000000000003", 2, "~flag", true, "2025-01-01 10:00:$i.000000", StubStore.now())
        }
        var home = tab(signedIn(), R.id.feed_navigation)
        // The first page shows 21 rows.
        waitFor("the first page") { shown(home) is FeedFragment && rows(home).size == 21 }
        val list = shown(home).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Flinging to the bottom and stopping there triggers loading of the next page.
        list.fling(0, 8000)
        list.stopScroll()
        // The older "joined" entry only appears once the second page has loaded.
        waitFor("the next page") { rows(home).size > 21 && rows(home).any { "galvira_gym joined" in it } }
        shown(home).requireView().findViewById<View>(R.id.user_button).performClick()
        waitFor("the filtered list") { rows(home).size > 1 && rows(home).none { "joined" in it } }
        // Relaunching checks that both the chosen tab and the user filter survive a new activity.
        home = next(launch()) // the filter and the tab are remembered
        waitFor("the notifications again") { shown(home) is FeedFragment && rows(home).size > 1 }
        assertTrue(rows(home).none { "joined" in it })
        // Bumping `updatedAt` on the follow by user 2 makes it the newest item for the refresh to
        // return.
        synchronized(StubStore) { StubStore.follows.first { it.followerId == 2 }.updatedAt = StubStore.now() }
        // The listener is taken from the private `mListener` field so the refresh runs without a
        // drag gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(shown(home).requireView().findViewById(R.id.swipe_refresh), "mListener").onRefresh()
        waitFor("the refreshed list") { rows(home).firstOrNull()?.contains("sam followed you") == true }
    }

    @Test
    fun newsOpensClimbLinksInTheAppAndOtherLinksOutside() {
        // An article with only an image and an outside link, added as the list's third row.
        synchronized(StubStore) { StubStore.articles += ArticleRow(null, null, "news-1.png", 120, 60, "https://example.com/post") }
        val home = tab(signedIn(), R.id.news_navigation)
        waitFor("the news") { shown(home) is NewsFragment && rows(home).size == 3 }
        row(home, 2).performClick()
        val outside = shadowOf(home).nextStartedActivity
        // A link outside the app goes to an ACTION_VIEW intent with the article's URL.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.com/post"), outside.action to outside.data)
        // The first row links to a climb, which opens in the app instead.
        row(home, 0).performClick()
        waitFor("the climb") { shown(home) is SimpleClimbFragment && "Warm Welcome" in texts(shown(home).requireView()) }
    }

    @Test
    fun aSharedClimbLinkOpensTheClimb() {
        signedIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/climbs/c0ffee00000000000000000000000002"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // `single()` asserts that exactly one activity claims browsable climb links.
        val handler = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(SplashActivity::class.java.name, handler.name)
        // Starting the resolved activity explicitly mimics the system delivering the link to it.
        val home = next(start(link.setClassName(app, handler.name)))
        waitFor("the climb") { shown(home) is SimpleClimbFragment && "Crimp Street" in texts(shown(home).requireView()) }
    }
}
