/*
 * Robolectric tests that walk circuit tasks through the app's screens and then check the stub
 * server's `StubStore` to see that each change was stored. The tasks are creating, editing,
 * reordering, deleting and sharing a circuit, and adding a climb to one. Every read or change of
 * `StubStore` here holds its monitor, and `circuitClimbs` copies the list while that lock is held.
 * Most tests open the seeded circuit whose key is `favourites`. They work on it through menu items
 * and forms, wait for the app's async work to land, and then compare the UI and the store.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.controller.CircuitClimbActivity
import com.galvira.auroraboard.controller.Climb2Fragment
import com.galvira.auroraboard.controller.CircuitDetailFragment
import com.galvira.auroraboard.controller.CircuitFragment
import com.galvira.auroraboard.controller.EditCircuitActivity
import com.galvira.auroraboard.controller.MENU_DELETE
import com.galvira.auroraboard.controller.MENU_EDIT
import com.galvira.auroraboard.controller.MENU_REORDER
import com.galvira.auroraboard.controller.MENU_SAVE
import com.galvira.auroraboard.controller.MENU_SHARE
import com.galvira.auroraboard.controller.ProfileFragment
import com.galvira.auroraboard.controller.WallClimbsDetailFragment
import com.galvira.auroraboard.controller.WallClimbsMasterFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.server.ForcedFailure
import stubs.server.StubStore

/** Circuits (J30, J39–J44). */
class CircuitsJobsTest : ClimbSteps() {
    /**
     * Key into `StubStore.circuits` of the seeded circuit that `favourites()` opens; j41 shows its
     * stored name in the edit form.
     */
    private val favourites = "c1c00000000000000000000000000001"

    /**
     * Idles first so any pending menu invalidation has run, and item states such as Save's enabled
     * flag are current when read.
     */
    private fun toolbarMenu(a: Activity): Menu {
        idle()
        return a.findViewById<Toolbar>(R.id.toolbar).menu
    }

    /**
     * `toList()` takes a snapshot inside the lock, so later assertions don't see further server
     * writes; `!!` fails the test if the circuit is gone.
     */
    private fun circuitClimbs(uuid: String) = synchronized(StubStore) { StubStore.circuits[uuid]!!.climbs.toList() }

    /** Saves the circuit form with [name]; returns the alert it shows, if any. */
    private fun saveCircuit(edit: Activity, name: String): String? {
        // Clearing old dialogs means only an alert raised by this save can end the wait below.
        ShadowDialog.reset()
        edit.findViewById<EditText>(R.id.name_input).setText(name)
        // Save is expected to be enabled once a name has been typed; j39 checks that it starts
        // disabled.
        assertTrue(toolbarMenu(edit).findItem(MENU_SAVE).isEnabled)
        edit.onOptionsItemSelected(RoboMenuItem(MENU_SAVE))
        // A save ends in one of two ways: the activity finishes on success, or it stays open and
        // shows an alert on failure.
        waitFor("the circuit save") { edit.isFinishing || ShadowDialog.getLatestDialog() != null }
        return if (edit.isFinishing) null else alert()
    }

    @Test
    fun j39_circuitIsCreatedFromTheProfile() {
        val (home, profile) = profile()
        profile.onOptionsItemSelected(RoboMenuItem(R.id.create_circuit))
        val edit = next(home)
        assertTrue(edit is EditCircuitActivity)
        // No name has been typed yet, so Save must be disabled.
        assertFalse(toolbarMenu(edit).findItem(MENU_SAVE).isEnabled)
        // One forced 500 on the circuit PUT: with `remaining = 1` only the first save fails, and
        // the retry reaches the store.
        synchronized(StubStore) { StubStore.forcedFailures += ForcedFailure("PUT", "/v1/circuits/", 500, remaining = 1) }
        assertEquals("Could not save data.", saveCircuit(edit, "Crimps"))
        // The same form is reused after the failed attempt, so the retry starts from the state the
        // error left.
        assertEquals(null, saveCircuit(edit, "Crimps"))
        // User id 1 is expected as the owner because the profile was opened signed in as that
        // user.
        assertTrue(synchronized(StubStore) { StubStore.circuits.values.any { it.name == "Crimps" && it.userId == 1 } })
        val nav = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Switching away and back makes the profile show again, which is when the new row is
        // expected to appear.
        nav.selectedItemId = R.id.explore_navigation
        idle()
        nav.selectedItemId = R.id.profile_navigation
        waitFor("the new circuit's row") { (shown(home) as? ProfileFragment)?.view?.let { row(it, "Crimps") } != null }
    }

    @Test
    fun j30_climbIsPutIntoACircuitAndTakenOutAgain() {
        val crimpStreet = "c0ffee00000000000000000000000002"
        val (home, climb) = openClimb("Crimp Street")
        // The same steps both add and remove the climb, because tapping the circuit's row in the
        // picker toggles its membership.
        fun toggleFavourites(climb: Fragment) {
            climb.onOptionsItemSelected(RoboMenuItem(R.id.label_climb))
            val picker = next(home)
            assertTrue(picker is CircuitClimbActivity)
            waitFor("alex's circuits") { row(picker.window.decorView, "Alex Favourites") != null }
            tapRow(picker.window.decorView, "Alex Favourites")
            picker.onOptionsItemSelected(RoboMenuItem(MENU_SAVE))
            waitFor("the save") { picker.isFinishing }
            // Hands the picker's result back to home so the climb screen refreshes its circuit
            // chips.
            returnResult(home, picker)
        }
        fun chips(climb: Fragment) = texts(climb.requireView().findViewById(R.id.circuit_list))
        toggleFavourites(climb)
        assertTrue(crimpStreet in circuitClimbs(favourites))
        assertEquals(listOf("A"), chips(climb))
        home.onBackPressed()
        waitFor("the list") { shown(home) is WallClimbsMasterFragment }
        assertTrue("Alex Favourites" in texts(row(shown(home).requireView(), "Crimp Street")!!))
        tapRow(home, "Crimp Street")
        waitFor("the climb") { shown(home) is WallClimbsDetailFragment }
        // Runs on the newly shown detail fragment, since going back replaced the first one.
        toggleFavourites(shown(home))
        assertFalse(crimpStreet in circuitClimbs(favourites))
        assertEquals(listOf<String>(), chips(shown(home)))
    }

    @Test
    fun j40_circuitOpensAndItsClimbsSwipeInOrder() {
        val (home, circuit) = favourites()
        // The description sits in the list's first row, ahead of the climb rows.
        assertEquals("Climbs I like.", texts(rows(circuit.requireView())[0]).single())
        tapRow(circuit.requireView(), "Warm Welcome")
        waitFor("the circuit's climb") { shown(home) is CircuitDetailFragment }
        // The detail screen is used through the `Climb2Fragment` type, which provides
        // `onSwipeLeft`.
        val detail = shown(home) as Climb2Fragment
        fun shows(name: String) = name in texts(detail.requireView())
        assertTrue(shows("Warm Welcome"))
        detail.onSwipeLeft()
        assertTrue(shows("Bolt Only"))
        detail.onSwipeLeft()
        // With two climbs in the circuit, a second left swipe wraps back to the first.
        assertTrue(shows("Warm Welcome"))
    }

    @Test
    fun j40_unknownCircuitShowsNotFound() {
        signedIn()
        // Deep link to a circuit UUID the store does not hold; `next` returns the activity the
        // launch started.
        val home = next(launch(Uri.parse("https://localhost/circuits/c1c000000000000000000000000000ff")))
        waitFor("the alert") { ShadowDialog.getLatestDialog() != null }
        assertTrue(shown(home) is CircuitFragment)
        assertEquals(app.getString(R.string.Circuit_not_found), alert())
    }

    @Test
    fun j41_circuitDetailsAreEdited() {
        val (home, circuit) = favourites()
        circuit.onOptionsItemSelected(RoboMenuItem(MENU_EDIT))
        val edit = next(home)
        // The edit form opens already filled with the stored name.
        assertEquals("Alex Favourites", edit.findViewById<EditText>(R.id.name_input).text.toString())
        assertEquals(null, saveCircuit(edit, "Alex Best"))
        assertEquals("Alex Best", synchronized(StubStore) { StubStore.circuits[favourites]!!.name })
        // The result returned to home is what lets the circuit screen reload and show the new
        // title.
        returnResult(home, edit)
        waitFor("the new title") { "Alex Best" in texts(circuit.requireView().findViewById(R.id.toolbar)) }
    }

    @Test
    fun j42_climbsAreReorderedAndRemoved() {
        // Adds a third climb and bumps `changedAt`, so the app picks up the changed circuit when
        // it loads it.
        synchronized(StubStore) { StubStore.circuits[favourites]!!.apply { climbs += "c0ffee00000000000000000000000004"; changedAt = StubStore.now() } }
        val (home, circuit) = favourites()
        circuit.onOptionsItemSelected(RoboMenuItem(MENU_REORDER))
        val list = circuit.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        fun holder(name: String) = list.getChildViewHolder(row(circuit.requireView(), name)!!)
        circuit.itemTouchCallback.onMove(list, holder("Long Haul"), holder("Warm Welcome"))     // drag Long Haul to the top
        circuit.itemTouchCallback.onSwiped(holder("Bolt Only"), ItemTouchHelper.LEFT)            // swipe Bolt Only away
        circuit.onOptionsItemSelected(RoboMenuItem(MENU_SAVE))
        // The spinner going back to GONE marks the end of the save request.
        waitFor("the save") { circuit.view?.findViewById<View>(R.id.saving_spinner)?.visibility == View.GONE }
        // Long Haul moved ahead of Warm Welcome and Bolt Only removed leaves exactly these two
        // keys, in this order.
        assertEquals(listOf("c0ffee00000000000000000000000004", "c0ffee00000000000000000000000001"), circuitClimbs(favourites))
        tapRow(circuit.requireView(), "Warm Welcome")
        waitFor("the circuit's climb") { shown(home) is CircuitDetailFragment }
        val detail = shown(home) as Climb2Fragment
        detail.onSwipeLeft()                                                                     // the list's order, without Bolt Only
        assertTrue("Long Haul" in texts(detail.requireView()))
    }

    @Test
    fun j43_circuitIsDeleted() {
        val (home, circuit) = favourites()
        circuit.onOptionsItemSelected(RoboMenuItem(MENU_DELETE))
        // The delete option opens a separate confirmation activity.
        val delist = next(home)
        delist.findViewById<View>(R.id.submit_button).performClick()
        waitFor("the delete") { delist.isFinishing }
        // Deletion unlists the circuit rather than removing its row, which is why `!!` still
        // succeeds here.
        assertFalse(synchronized(StubStore) { StubStore.circuits[favourites]!!.isListed })
        returnResult(home, delist)
        waitFor("the profile") { shown(home) is ProfileFragment }
        waitFor("the profile without it") { row(shown(home).requireView(), "Alex Favourites") == null }
    }

    @Test
    fun j44_circuitLinkIsShared() {
        val (home, circuit) = favourites()
        circuit.onOptionsItemSelected(RoboMenuItem(MENU_SHARE))
        // Share starts a chooser, so the send intent is read from the chooser's `EXTRA_INTENT`.
        val send = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://localhost/circuits/$favourites", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
