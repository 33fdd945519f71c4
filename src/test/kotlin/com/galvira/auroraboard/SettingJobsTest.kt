package com.galvira.auroraboard

import android.app.Activity
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galvira.auroraboard.controller.CircuitDetailFragment
import com.galvira.auroraboard.controller.CircuitFragment
import com.galvira.auroraboard.controller.Climb2Fragment
import com.galvira.auroraboard.controller.ProfileFragment
import com.galvira.auroraboard.controller.SetClimbDetailsActivity
import com.galvira.auroraboard.controller.SetClimbHoldsFragment
import com.galvira.auroraboard.controller.WallClimbsDetailFragment
import com.galvira.auroraboard.controller.WallClimbsMasterFragment
import com.galvira.auroraboard.controller.WallsFragment
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.server.ForcedFailure
import stubs.server.StubStore

/** Steps shared by the setting and circuit jobs: Home Board's climbs, results, alerts and menus. */
abstract class ClimbSteps : AppTest() {
    protected fun shown(a: Activity): Fragment =
        (a as FragmentActivity).supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    /** The laid-out rows of the view's list. */
    protected fun rows(view: View): List<View> {
        fun first(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it)) } }
        val list = view.findViewById<RecyclerView>(R.id.recycler_view) ?: first(view)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    protected fun row(view: View, text: String) = rows(view).firstOrNull { text in texts(it) }

    /** Alex's climbs on Home Board. */
    protected fun homeBoard(): Pair<Activity, WallClimbsMasterFragment> {
        val home = signedIn()
        shown(home).requireView().findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(0, false)
        fun walls() = shown(home).childFragmentManager.fragments.firstOrNull { it is WallsFragment && it.view != null }
        waitFor("Home Board") { walls()?.let { row(it.requireView(), "Home Board") } != null }
        row(walls()!!.requireView(), "Home Board")!!.performClick()
        waitFor("the climbs") { shown(home) is WallClimbsMasterFragment }
        return home to shown(home) as WallClimbsMasterFragment
    }

    /** Opens the climb [name] from Home Board's list. */
    protected fun openClimb(name: String): Pair<Activity, Climb2Fragment> {
        val (home, master) = homeBoard()
        waitFor(name) { row(master.requireView(), name) != null }
        row(master.requireView(), name)!!.performClick()
        waitFor("the climb") { shown(home) is WallClimbsDetailFragment }
        return home to shown(home) as Climb2Fragment
    }

    /** Alex's own profile, with his circuits listed. */
    protected fun profile(): Pair<Activity, ProfileFragment> {
        val home = signedIn()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_navigation
        waitFor("the profile") { (shown(home) as? ProfileFragment)?.view?.let { row(it, "Alex Favourites") } != null }
        return home to shown(home) as ProfileFragment
    }

    /** Opens Alex Favourites from the profile. */
    protected fun favourites(): Pair<Activity, CircuitFragment> {
        val (home, profile) = profile()
        row(profile.requireView(), "Alex Favourites")!!.performClick()
        waitFor("the circuit") { (shown(home) as? CircuitFragment)?.view?.let { row(it, "Warm Welcome") } != null }
        return home to shown(home) as CircuitFragment
    }

    protected fun menu(f: Fragment): Menu {
        shadowOf(Looper.getMainLooper()).idle()
        return f.requireView().findViewById<Toolbar>(R.id.toolbar).menu
    }

    /** Hands [child]'s result back to [parent], which started it. */
    protected fun returnResult(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /** The message of the alert shown last. */
    protected fun alert(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
}

/** Issue 11: setting climbs (J34–J38). */
class SettingJobsTest : ClimbSteps() {
    /** Fills in the details screen and saves; returns the alert it shows, if any. */
    private fun save(details: Activity, name: String): String? {
        ShadowDialog.reset()
        details.findViewById<EditText>(R.id.climb_name).setText(name)
        details.findViewById<View>(R.id.save_climb).performClick()
        waitFor("the save") { details.isFinishing || ShadowDialog.getLatestDialog() != null }
        return if (details.isFinishing) null else alert()
    }

    @Test
    fun j34_boulderIsSetByTappingHoldsNamedAndOpened() {
        val (home, master) = homeBoard()
        master.onOptionsItemSelected(RoboMenuItem(R.id.set_boulder))
        val holds = next(home) as FragmentActivity
        val setter = holds.supportFragmentManager.fragments.first { it is SetClimbHoldsFragment } as SetClimbHoldsFragment
        setter.onTap(8f, 8f)
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        assertEquals("There must be at least 2 holds.\nThere must be at least 1 start hold.\nThere must be at least 1 finish hold.", alert())
        repeat(3) { setter.onTap(9f, 7f) }             // middle → finish → foot → start
        setter.onTap(24f, 8f)                           // middle
        repeat(2) { setter.onTap(40f, 120f) }           // middle → finish
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        val details = next(holds)
        assertTrue(details is SetClimbDetailsActivity)
        assertEquals("The name cannot be blank.", save(details, " "))
        assertEquals("The name \"Warm Welcome\" is already in use.", save(details, "Warm Welcome"))
        assertEquals("The name is too long.", save(details, "x".repeat(101)))
        assertEquals(null, save(details, "First Light"))
        val saved = synchronized(StubStore) { StubStore.climbs.values.single { it.name == "First Light" } }
        assertEquals(listOf(1, false, "p1r12p2r13p45r14"), listOf(saved.setterId, saved.isDraft, saved.frames))
        returnResult(holds, details)
        assertTrue(holds.isFinishing)
        returnResult(home, holds)
        waitFor("the new climb") { shown(home) is WallClimbsDetailFragment }
        assertTrue(screen(home), "First Light" in texts(shown(home).requireView()))
    }

    @Test
    fun j34_routeIsSetOverSeveralFrames() {
        val (home, master) = homeBoard()
        assertTrue(menu(master).findItem(R.id.set_route).isVisible)
        master.onOptionsItemSelected(RoboMenuItem(R.id.set_route))
        val holds = next(home) as FragmentActivity
        val setter = holds.supportFragmentManager.fragments.first { it is SetClimbHoldsFragment } as SetClimbHoldsFragment
        setter.onTap(8f, 8f)                            // a route's first role is the placement's default: middle
        repeat(2) { setter.onTap(24f, 8f) }             // middle → finish
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        assertEquals("A route must have at least 5 frames.\nThere must be at least 1 start hold.", alert())
        repeat(2) { setter.onTap(24f, 8f) }             // finish → foot → start
        repeat(4) { setter.onOptionsItemSelected(RoboMenuItem(R.id.duplicate_frame)) }
        repeat(2) { setter.onTap(40f, 120f) }           // the last frame's finish
        setter.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        assertEquals(null, save(next(holds), "Long Way Up"))
        val saved = synchronized(StubStore) { StubStore.climbs.values.single { it.name == "Long Way Up" } }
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
            onTap(88f, 120f)
            onOptionsItemSelected(RoboMenuItem(R.id.forward))
        }
        val details = next(holds)
        assertEquals("Alex Draft", details.findViewById<EditText>(R.id.climb_name).text.toString())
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
        assertTrue(menu(climb).findItem(R.id.publish_climb).isVisible)
        climb.onOptionsItemSelected(RoboMenuItem(R.id.publish_climb))
        val publish = next(home)
        publish.findViewById<View>(R.id.publish_climb).performClick()
        waitFor("the publish") { publish.isFinishing }
        assertEquals(false, synchronized(StubStore) { StubStore.climbs["c0ffee000000000000000000000000d1"]!!.isDraft })
        returnResult(home, publish)
        assertEquals(false, menu(climb).findItem(R.id.publish_climb).isVisible)
    }

    @Test
    fun j37_climbIsDelistedAndLeavesTheList() {
        val (home, climb) = openClimb("Crimp Street")         // sam's: alex may delist it by permission
        assertTrue(menu(climb).findItem(R.id.delist_climb).isVisible)
        climb.onOptionsItemSelected(RoboMenuItem(R.id.delist_climb))
        val delist = next(home)
        synchronized(StubStore) { StubStore.forcedFailures += ForcedFailure("PUT", "/v1/climbs/", 500, remaining = 1) }
        delist.findViewById<View>(R.id.submit_button).performClick()
        waitFor("the warning") { ShadowDialog.getLatestDialog() != null }
        assertEquals("Could not save changes. Check your Internet connection.", alert())
        delist.findViewById<View>(R.id.submit_button).performClick()
        waitFor("the delist") { delist.isFinishing }
        assertEquals(false, synchronized(StubStore) { StubStore.climbs["c0ffee00000000000000000000000002"]!!.isListed })
        returnResult(home, delist)
        assertFalse("Crimp Street" in texts(shown(home).requireView()))
        home.onBackPressed()
        waitFor("the list") { shown(home) is WallClimbsMasterFragment }
        assertEquals(null, row(shown(home).requireView(), "Crimp Street"))
    }

    @Test
    fun j37_withoutThePermissionOnlyOwnClimbsMayBeDelisted() {
        synchronized(StubStore) { StubStore.users[1]!!.permissions.remove("delist_climb") }
        val (home, mine) = openClimb("Long Haul")           // alex's, 1 ascensionist
        assertTrue(menu(mine).findItem(R.id.delist_climb).isVisible)
        home.onBackPressed()
        waitFor("the list") { shown(home) is WallClimbsMasterFragment }
        row(shown(home).requireView(), "Warm Welcome")!!.performClick()   // alex's, 3 ascensionists
        waitFor("the other climb") { shown(home) is WallClimbsDetailFragment }
        assertEquals(false, menu(shown(home)).findItem(R.id.delist_climb).isVisible)
    }

    @Test
    fun j38_circuitClimbIsShownOnAnotherWallSetUp() {
        val (home, circuit) = favourites()
        row(circuit.requireView(), "Bolt Only")!!.performClick()
        waitFor("the circuit's climb") { shown(home) is CircuitDetailFragment }
        val climb = shown(home)
        assertTrue(menu(climb).findItem(R.id.reconfigure_wall).isVisible)
        climb.onOptionsItemSelected(RoboMenuItem(R.id.reconfigure_wall))
        val pick = next(home)
        waitFor("the set-ups") { rows(pick.window.decorView).isNotEmpty() }
        assertEquals(listOf(listOf("12 x 16", "Full"), listOf("12 x 10", "Short")), rows(pick.window.decorView).map { texts(it) })
        rows(pick.window.decorView)[1].performClick()
        assertTrue(pick.isFinishing)
        returnResult(home, pick)
        val boltOnly = AllServices.readClimb("c0ffee00000000000000000000000003")!!
        assertEquals(11, AllServices.giveMeWallToDisplay(boltOnly)!!.productSizeId)   // the size the screen draws it on
    }
}
