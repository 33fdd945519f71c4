/*
 * Drives the logbook screens end to end on the AppTest harness, then checks both the rows shown
 * and the records in StubStore. ownLogbook signs in from the Profile tab and waits until the own
 * logbook lists its rows. pick opens a row's ⋮ menu and chooses an item, which starts another
 * activity for a result. fromRowMenu then runs that activity by hand: pause home, start and drive
 * the screen, wait for it to finish, hand its result back to home, and resume home. Each edit or
 * delete test finally waits for the list to show the change and checks the stored ascent or bid.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.controller.LogbookDetailFragment
import com.galvira.auroraboard.controller.LogbookMasterFragment
import com.galvira.auroraboard.controller.LogbookMasterFragmentArgs
import com.galvira.auroraboard.controller.ProfileFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowDialog
import stubs.server.ForcedFailure
import stubs.server.StubStore

/** J45–J47: the logbook, and editing or deleting what it lists. */
class LogbookJobsTest : AppTest() {
    /** The rows of the current screen's list, each as its shown texts. */
    private fun rows(home: Activity): List<List<String>> = rows(shown(home).requireView(), 20000).map { texts(it) }

    /**
     * Throws if no row shows the text, so a missing row fails the test here.
     */
    private fun row(home: Activity, text: String): View = rows(shown(home).requireView(), 20000).first { text in texts(it) }

    /** Signs in as alex and opens his logbook from the Profile tab. */
    private fun ownLogbook(): Activity {
        val home = profileTab()
        waitFor("the profile's logbook row") { shown(home) is ProfileFragment && rows(home).any { "Logbook" in it } }
        row(home, "Logbook").performClick()
        waitFor("the logbook") { shown(home) is LogbookMasterFragment && rows(home).any { "Warm Welcome" in it } }
        return home
    }

    /** Picks [menuItem] (2 Edit, 3 Delete) on the row's ⋮ menu; returns the intent of the screen it starts. */
    private fun pick(home: Activity, text: String, menuItem: Int): Intent {
        // Clicking the ⋮ view alone only opens the popup. The menu choice is then sent straight to
        // the row's view holder.
        val row = row(home, text)
        row.findViewById<View>(R.id.menu).performClick()
        // A row is either an ascent or an attempt (bid). Only the matching one of the next two
        // safe casts runs, and the other is a no-op.
        val holder = (row.parent as RecyclerView).getChildViewHolder(row)
        (holder as? LogbookMasterFragment.AscentViewHolder)?.onMenuItemClicked(RoboMenuItem(menuItem))
        (holder as? LogbookMasterFragment.BidViewHolder)?.onMenuItemClicked(RoboMenuItem(menuItem))
        // The edit or delete screen is not launched by Robolectric itself. The intent it would
        // have started is taken from home's shadow and returned.
        return shadowOf(home).nextStartedActivityForResult.intent
    }

    /** Picks [menuItem] on the row's ⋮ menu, runs the screen it starts while home waits, and returns to the list. */
    private fun fromRowMenu(home: Activity, text: String, menuItem: Int, run: (Activity) -> Unit) {
        val started = pick(home, text, menuItem)
        // Home is paused before the other screen starts and resumed only after its result has been
        // handed back. This replays the order home would see when another screen covers it and
        // then closes.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, home, "performPause")
        val screen = start(started)
        run(screen)
        waitFor("${screen.javaClass.simpleName} to finish") { screen.isFinishing }
        // Hands the finished screen's result code and intent to home, so home can react before it
        // resumes.
        shadowOf(home).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, home, "performResume",
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "back"))
    }

    @Test
    fun ownLogbookByRangeIsRememberedAndARowOpensItsClimb() {
        val home = ownLogbook()
        // Header: sessions, ascents, distinct climbs; then each day with alex's ascents and his attempt.
        assertEquals(listOf("4", "3", "3"), rows(home)[0])
        assertTrue(rows(home).any { "Long Haul" in it && "@ 40°\n2 attempts" in it })
        // The Day range yields an all-zero header for the stub data, unlike the 4, 3, 3 of the
        // range shown first.
        shown(home).requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select() // Day
        assertEquals(listOf("0", "0", "0"), rows(home)[0])
        (home as FragmentActivity).onBackPressedDispatcher.onBackPressed()
        waitFor("the profile") { shown(home) is ProfileFragment }
        row(home, "Logbook").performClick()
        // Reopening the logbook from the profile still shows the all-zero header, which proves the
        // chosen range outlived the navigation.
        waitFor("the logbook, still by day") { shown(home) is LogbookMasterFragment && rows(home)[0] == listOf("0", "0", "0") }
        // Tab 4 is All, so every ascent, Crimp Street among them, is listed before its row is
        // clicked.
        shown(home).requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.select() // All
        row(home, "Crimp Street").performClick()
        waitFor("the climb") { shown(home) is LogbookDetailFragment && "Crimp Street" in texts(shown(home).requireView()) }
    }

    @Test
    fun anotherClimbersLogbookComesFromTheServer() {
        val home = profileTab()
        waitFor("the profile") { shown(home) is ProfileFragment }
        // Navigates straight to the logbook of user 3 with the arguments shown. The request log
        // must then show that user's logbook being fetched from the server.
        shown(home).findNavController().navigate(R.id.logbook_action, LogbookMasterFragmentArgs(3, "galvira_gym", false).toBundle())
        waitFor("the gym's logbook") { shown(home) is LogbookMasterFragment && rows(home).any { "Secret Squeeze" in it } }
        assertTrue("GET /v1/users/3/logbook" in StubStore.requestLog)
        // Rows of another climber's logbook show no ⋮ menu, so they cannot be edited or deleted
        // from there.
        assertTrue(rows(home).any { "Warm Welcome" in it && "⋮" !in it })
    }

    @Test
    fun anAscentIsEditedAndDeletedFromItsRow() {
        val home = ownLogbook()
        fromRowMenu(home, "Crimp Street", 2) { edit ->
            val form = (edit as FragmentActivity).supportFragmentManager.fragments.first()
            edit.findViewById<EditText>(R.id.comment).setText("Tiny crimps, sore tips")
            // Menu item 1 on the form commits the edit, as the stored comment checked afterwards
            // shows.
            form.onOptionsItemSelected(RoboMenuItem(1))
        }
        assertEquals("Tiny crimps, sore tips", StubStore.ascents["a5c00000000000000000000000000004"]!!.comment)
        waitFor("the edited row") { rows(home).any { "Tiny crimps, sore tips" in it } }
        // Menu item 3 opens the delete screen, and its submit button confirms. The ascent is then
        // delisted (isListed false) rather than removed from StubStore.
        fromRowMenu(home, "Crimp Street", 3) { it.findViewById<View>(R.id.submit_button).performClick() }
        assertFalse(StubStore.ascents["a5c00000000000000000000000000004"]!!.isListed)
        waitFor("the row gone") { rows(home).any { "Warm Welcome" in it } && rows(home).none { "Crimp Street" in it } }
    }

    @Test
    fun anAttemptIsEditedAndDeletedFromItsRow() {
        val home = ownLogbook()
        fromRowMenu(home, "Long Haul", 2) { edit ->
            val form = (edit as FragmentActivity).supportFragmentManager.fragments.first()
            edit.findViewById<EditText>(R.id.comment).setText("Nearly")
            form.onOptionsItemSelected(RoboMenuItem(1))
        }
        assertEquals("Nearly", StubStore.bids["b1d00000000000000000000000000002"]!!.comment)
        fromRowMenu(home, "Long Haul", 3) { it.findViewById<View>(R.id.submit_button).performClick() }
        assertFalse(StubStore.bids["b1d00000000000000000000000000002"]!!.isListed)
        waitFor("the row gone") { rows(home).any { "Warm Welcome" in it } && rows(home).none { "Long Haul" in it } }
    }

    @Test
    fun aFailedDeleteSaysSoAndKeepsTheAscent() {
        val home = ownLogbook()
        // From here on, every DELETE under /v1/ascents/ answers 500.
        StubStore.forcedFailures += ForcedFailure("DELETE", "/v1/ascents/", 500)
        // Started directly rather than through fromRowMenu, because the failing screen stays open
        // to show its alert and never finishes.
        val delist = start(pick(home, "Crimp Street", 3))
        delist.findViewById<View>(R.id.submit_button).performClick()
        waitFor("the alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Could not save data.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // After the failed delete, the ascent is still listed on the server.
        assertTrue(StubStore.ascents["a5c00000000000000000000000000004"]!!.isListed)
    }
}
