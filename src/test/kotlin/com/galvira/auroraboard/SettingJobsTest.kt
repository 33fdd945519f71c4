/*
 * Robolectric tests of setting, editing, publishing and delisting climbs, and of showing a
 * circuit's climb on another wall set-up, all driven through the real activities and fragments.
 * ClimbSteps adds two navigation steps to AppTest: profile waits until Alex's profile lists his
 * circuit, and favourites builds on it to open that circuit. Each test moves between screens with
 * next and returnResult, sends menu actions through onOptionsItemSelected with a RoboMenuItem, and
 * reads what reached the server from StubStore under its lock. Network errors are staged by adding
 * a ForcedFailure with remaining = 1, and the tests then expect the first save to fail and the
 * retry to succeed.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.galvira.auroraboard.controller.CircuitDetailFragment
import com.galvira.auroraboard.controller.CircuitFragment
import com.galvira.auroraboard.controller.ProfileFragment
import com.galvira.auroraboard.controller.SetClimbDetailsActivity
import com.galvira.auroraboard.controller.SetClimbHoldsFragment
import com.galvira.auroraboard.controller.WallClimbsDetailFragment
import com.galvira.auroraboard.controller.WallClimbsMasterFragment
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.server.ForcedFailure
import stubs.server.StubStore

/** Steps shared by the setting and circuit jobs: alex's profile and his circuit. */
abstract class ClimbSteps : AppTest() {
    /** Alex's own profile, with his circuits listed. */
    protected fun profile(): Pair<Activity, ProfileFragment> {
        val home = profileTab()
        // Until the profile has loaded, the safe cast, the null view or the missing row each make
        // the lambda return null. The wait therefore ends only once the circuit row "Alex
        // Favourites" is on screen.
        waitFor("the profile") { (shown(home) as? ProfileFragment)?.view?.let { row(it, "Alex Favourites") } != null }
        // The unchecked cast depends on the wait above having already seen a ProfileFragment.
        return home to shown(home) as ProfileFragment
    }

    /** Opens Alex Favourites from the profile. */
    protected fun favourites(): Pair<Activity, CircuitFragment> {
        val (home, profile) = profile()
        tapRow(profile.requireView(), "Alex Favourites")
        // "Warm Welcome" serves as the marker that the circuit's climbs have been listed.
        waitFor("the circuit") { (shown(home) as? CircuitFragment)?.view?.let { row(it, "Warm Welcome") } != null }
        return home to shown(home) as CircuitFragment
    }
}

/** Setting climbs (J34–J38). */
class SettingJobsTest : ClimbSteps() {
    /** Fills in the details screen and saves; returns the alert it shows, if any. */
    private fun save(details: Activity, name: String): String? {
        // Clearing the last dialog stops an alert from an earlier attempt from ending the wait
        // below. Without the reset, every call after the first in j34 would return the previous
        // message.
        ShadowDialog.reset()
        details.findViewById<EditText>(R.id.climb_name).setText(name)
        details.findViewById<View>(R.id.save_climb).performClick()
        // A save ends in one of two ways: the details activity finishes on success, or a dialog
        // appears for a validation or network error. The return value tells them apart, and null
        // means success.
        waitFor("the save") { details.isFinishing || ShadowDialog.getLatestDialog() != null }
        return if (details.isFinishing) null else alert()
    }

    @Test
    fun j34_boulderIsSetByTappingHoldsNamedAndOpened() {
        val (home, master) = homeBoard()
        master.onOptionsItemSelected(RoboMenuItem(R.id.set_boulder))
        val holds = next(home) as FragmentActivity
        val setter = holds.supportFragmentManager.fragments.first { it is SetClimbHoldsFragment } as SetClimbHoldsFragment
        // A single tap at (8, 8) gives one hold with no start or finish. Pressing forward then
        // shows all three rule messages, joined by newlines, in one alert.
        setter.onTap(8f, 8f)
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        assertEquals("There must be at least 2 holds.\nThere must be at least 1 start hold.\nThere must be at least 1 finish hold.", alert())
        // The point (9, 7) lands on the same hold as (8, 8), which is why these three taps carry
        // on from middle.
        repeat(3) { setter.onTap(9f, 7f) }             // middle → finish → foot → start
        setter.onTap(24f, 8f)                           // middle
        repeat(2) { setter.onTap(40f, 120f) }           // middle → finish
        // Three holds now remain: start, middle and finish. That meets each of the three rules
        // that failed above.
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        val details = next(holds)
        assertTrue(details is SetClimbDetailsActivity)
        // All four rejected names are tried on the same details activity, which stays open after
        // each error. The two "Warm Welcome" spellings show that the duplicate check ignores
        // letter case.
        assertEquals("The name cannot be blank.", save(details, " "))
        assertEquals("The name \"Warm Welcome\" is already in use.", save(details, "Warm Welcome"))
        assertEquals("The name \"warm welcome\" is already in use.", save(details, "warm welcome"))
        assertEquals("The name is too long.", save(details, "x".repeat(101)))
        assertEquals(null, save(details, "First Light"))
        // single() fails if no climb on the server has this name or if more than one does, so an
        // upload made twice would fail the test.
        val saved = synchronized(StubStore) { StubStore.climbs.values.single { it.name == "First Light" } }
        // setterId 1 is the user id that the sign-in test in StartJobsTest gets for alex.
        assertEquals(listOf(1, false, "p1r12p2r13p45r14"), listOf(saved.setterId, saved.isDraft, saved.frames))
        // Results are passed back in stack order: first from details to holds, which then
        // finishes, and then from holds to home, which opens the new climb's detail screen.
        returnResult(holds, details)
        assertTrue(holds.isFinishing)
        returnResult(home, holds)
        waitFor("the new climb") { shown(home) is WallClimbsDetailFragment }
        assertTrue(screen(home), "First Light" in texts(shown(home).requireView()))
    }

    @Test
    fun j34_routeIsSetOverSeveralFrames() {
        val (home, master) = homeBoard()
        assertTrue(menuItem(master, R.id.set_route).isVisible)
        master.onOptionsItemSelected(RoboMenuItem(R.id.set_route))
        val holds = next(home) as FragmentActivity
        val setter = holds.supportFragmentManager.fragments.first { it is SetClimbHoldsFragment } as SetClimbHoldsFragment
        setter.onTap(8f, 8f)                            // a route's first role is the placement's default: middle
        repeat(2) { setter.onTap(24f, 8f) }             // middle → finish
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        // One frame with two holds fails the frame count and the start-hold rule. It does not fail
        // the finish rule, because (24, 8) is already a finish.
        assertEquals("A route must have at least 5 frames.\nThere must be at least 1 start hold.", alert())
        repeat(2) { setter.onTap(24f, 8f) }             // finish → foot → start
        // Four duplicates of the current frame give five frames, the minimum the earlier alert
        // asks for.
        repeat(4) { setter.onOptionsItemSelected(RoboMenuItem(R.id.duplicate_frame)) }
        repeat(2) { setter.onTap(40f, 120f) }           // the last frame's finish
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        assertEquals(null, save(next(holds), "Long Way Up"))
        val saved = synchronized(StubStore) { StubStore.climbs.values.single { it.name == "Long Way Up" } }
        // framesCount and the comma-separated frames string must agree: five frames means four
        // commas.
        assertEquals(5, saved.framesCount)
        assertEquals(5, saved.frames.split(",").size)
    }

    @Test
    fun j35_draftIsEditedAndSavedAgain() {
        val (home, climb) = openClimb("Alex Draft")
        climb.onOptionsItemSelected(RoboMenuItem(R.id.edit_climb))
        val holds = next(home) as FragmentActivity
        assertEquals(app.getString(R.string.edit_boulder), holds.title)
        (holds.supportFragmentManager.fragments.first { it is SetClimbHoldsFragment } as SetClimbHoldsFragment).apply {
            // This tap adds a hold to the draft, and the assert on the saved frames later looks
            // for it.
            onTap(88f, 120f)
            onOptionsItemSelected(RoboMenuItem(R.id.forward))
        }
        val details = next(holds)
        assertEquals("Alex Draft", details.findViewById<EditText>(R.id.climb_name).text.toString())
        // Only one PUT on the v2 climbs path is forced to fail. The first save therefore shows the
        // connection alert, and the same save repeated succeeds. The climb must still be a draft
        // afterwards.
        synchronized(StubStore) { StubStore.forcedFailures += ForcedFailure("PUT", "/v2/climbs/", 500, remaining = 1) }
        assertEquals("Could not save changes. Check your Internet connection.", save(details, "Alex Draft"))
        assertEquals(null, save(details, "Alex Draft"))
        val saved = synchronized(StubStore) { StubStore.climbs["c0ffee000000000000000000000000d1"]!! }
        assertTrue(saved.frames, "p48r13" in saved.frames)
        assertTrue(saved.isDraft)
    }

    @Test
    fun j36_draftIsPublished() {
        val (home, climb) = openClimb("Alex Draft")
        // The publish item is visible while the climb is a draft and is hidden once the publish
        // result has been returned.
        assertTrue(menuItem(climb, R.id.publish_climb).isVisible)
        climb.onOptionsItemSelected(RoboMenuItem(R.id.publish_climb))
        val publish = next(home)
        publish.findViewById<View>(R.id.publish_climb).performClick()
        waitFor("the publish") { publish.isFinishing }
        assertEquals(false, synchronized(StubStore) { StubStore.climbs["c0ffee000000000000000000000000d1"]!!.isDraft })
        returnResult(home, publish)
        assertEquals(false, menuItem(climb, R.id.publish_climb).isVisible)
    }

    @Test
    fun j37_climbIsDelistedAndLeavesTheList() {
        val (home, climb) = openClimb("Crimp Street")         // sam's: alex may delist it by permission
        assertTrue(menuItem(climb, R.id.delist_climb).isVisible)
        climb.onOptionsItemSelected(RoboMenuItem(R.id.delist_climb))
        val delist = next(home)
        // Delisting is expected to go through the v1 climbs PUT, whereas the edit in j35 fails on
        // the v2 path.
        synchronized(StubStore) { StubStore.forcedFailures += ForcedFailure("PUT", "/v1/climbs/", 500, remaining = 1) }
        delist.findViewById<View>(R.id.submit_button).performClick()
        waitFor("the warning") { ShadowDialog.getLatestDialog() != null }
        assertEquals("Could not save changes. Check your Internet connection.", alert())
        delist.findViewById<View>(R.id.submit_button).performClick()
        waitFor("the delist") { delist.isFinishing }
        // After the retry succeeds, the server copy is unlisted. The climb's name then disappears
        // from the detail screen, and after going back it is also gone from the master list.
        assertEquals(false, synchronized(StubStore) { StubStore.climbs["c0ffee00000000000000000000000002"]!!.isListed })
        returnResult(home, delist)
        assertFalse("Crimp Street" in texts(shown(home).requireView()))
        home.onBackPressed()
        waitFor("the list") { shown(home) is WallClimbsMasterFragment }
        assertEquals(null, row(shown(home).requireView(), "Crimp Street"))
    }

    @Test
    fun j37_withoutThePermissionOnlyOwnClimbsMayBeDelisted() {
        // With the delist permission removed from user 1, the two cases below differ only in the
        // climb. Delist is visible for Long Haul, with one ascensionist, and hidden for Warm
        // Welcome, with three. Both climbs are alex's.
        synchronized(StubStore) { StubStore.users[1]!!.permissions.remove("delist_climb") }
        val (home, mine) = openClimb("Long Haul")           // alex's, 1 ascensionist
        assertTrue(menuItem(mine, R.id.delist_climb).isVisible)
        home.onBackPressed()
        waitFor("the list") { shown(home) is WallClimbsMasterFragment }
        tapRow(home, "Warm Welcome")   // alex's, 3 ascensionists
        waitFor("the other climb") { shown(home) is WallClimbsDetailFragment }
        assertEquals(false, menuItem(shown(home), R.id.delist_climb).isVisible)
    }

    @Test
    fun j38_circuitClimbIsShownOnAnotherWallSetUp() {
        val (home, circuit) = favourites()
        tapRow(circuit.requireView(), "Bolt Only")
        waitFor("the circuit's climb") { shown(home) is CircuitDetailFragment }
        val climb = shown(home)
        assertTrue(menuItem(climb, R.id.reconfigure_wall).isVisible)
        climb.onOptionsItemSelected(RoboMenuItem(R.id.reconfigure_wall))
        val pick = next(home)
        waitFor("the set-ups") { rows(pick.window.decorView).isNotEmpty() }
        // Each row shows a size and a name. Tapping the second row, "12 x 10" / "Short", picks it,
        // and the picker finishes straight away.
        assertEquals(listOf(listOf("12 x 16", "Full"), listOf("12 x 10", "Short")), rows(pick.window.decorView).map { texts(it) })
        rows(pick.window.decorView)[1].performClick()
        assertTrue(pick.isFinishing)
        returnResult(home, pick)
        val boltOnly = AllServices.readClimb("c0ffee00000000000000000000000003")!!
        // Reading the climb back through AllServices checks that the choice was kept after the
        // picker closed.
        assertEquals(11, AllServices.giveMeWallToDisplay(boltOnly)!!.productSizeId)   // the size the screen draws it on
    }
}
