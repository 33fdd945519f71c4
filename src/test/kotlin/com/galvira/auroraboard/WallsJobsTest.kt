/*
 * Robolectric tests of the wall wizard and the Walls tab: building a wall on first run, unlocking
 * a locked layout, editing and deleting a wall from its row menu, and opening a gym's profile from
 * its map marker. Helpers do the navigation. boardsPage switches the bottom tab and the pager
 * page, rowMenu opens a row's popup and clicks an item by its title, and pick, step and save drive
 * the wizard. Each of these runs main-looper work so that the next step sees the new state. Server
 * effects are checked in StubStore under its lock, and serverWall finds a wall by user id and
 * name.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.view.MenuItem
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.galvira.auroraboard.controller.BoardsFragment
import com.galvira.auroraboard.controller.GymsFragment
import com.galvira.auroraboard.controller.Home2Activity
import com.galvira.auroraboard.controller.ProfileFragment
import com.galvira.auroraboard.controller.ProfileFragmentArgs
import com.galvira.auroraboard.controller.WallWizardActivity
import com.galvira.auroraboard.controller.WallWizardFragment
import com.galvira.auroraboard.controller.WallWizardOnboardingActivity
import com.galvira.auroraboard.controller.WallsFragment
import com.galvira.auroraboard.service.AllServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubStore
import java.time.Duration

/** J07–J10, J12–J13: building, editing and deleting walls; gyms on the map and their contact links. */
class WallsJobsTest : AppTest() {
    /**
     * Id of the Home Board wall in StubStore. The edit and delete tests expect this id to appear
     * in wallExpungements.
     */
    private val homeBoard = "3a110000000000000000000000000001"

    @Test
    fun j07_newClimbersFirstRunBuildsWallThatReachesServerAndPlainWallsTab() {
        val signUp = next(launch())
        listOf(R.id.username_edit_text to "jo_climbs", R.id.password_edit_text to "secret99", R.id.email_address_edit_text to "jo@example.com")
            .forEach { (id, text) -> signUp.findViewById<EditText>(id).setText(text) }
        signUp.findViewById<View>(R.id.sign_up_button).performClick()
        // Two waits in a row: first for the sync screen to start, then for the first sync to start
        // the wizard. Each wait peeks at the next started activity.
        waitFor("the sync screen") { shadowOf(signUp).peekNextStartedActivity() != null }
        val sync = next(signUp)
        waitFor("the first sync") { shadowOf(sync).peekNextStartedActivity() != null }
        val wizard = next(sync)
        assertTrue(screen(wizard), wizard is WallWizardOnboardingActivity)
        // Each label is tapped in turn, and pick lets 200 ms of looper time pass after every tap.
        listOf("Galvira Original", "12 x 16", "Yes", "40°", "Bolt Ons").forEach { pick(wizard, it) }
        step(wizard, R.id.next)
        assertFalse(wizard.findViewById<View>(R.id.serial_number_edit_text).isShown)
        // A blank name keeps the wizard open. The wait in save ends because the save button is
        // visible again, and the name error is then shown.
        save(wizard, " ")
        assertEquals(app.getString(R.string.wall_name_required), wizard.findViewById<TextView>(R.id.name_error_text_view).text)
        save(wizard, "Garage")
        val userId = AllServices.readSession()!!.userId
        waitFor("the wall on the server") { serverWall(userId, "Garage") != null }
        // The wall stored on the server has layoutId 1, productSizeId 10, angle 40 and exactly one
        // set id, 20.
        serverWall(userId, "Garage")!!.run { assertEquals(listOf(1, 10, 40, 20), listOf(layoutId, productSizeId, angle, setIds.single())) }
        val home = next(wizard)
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.walls_navigation
        // The wait checks the row texts as well as the fragment, so it does not end before the
        // Garage row has rendered.
        waitFor("the Walls tab") { shown(home) is WallsFragment && texts(home.window.decorView).containsAll(listOf("Garage", "Layout: Galvira Original", "1")) }
        // On this first run the Walls tab shows WallsFragment without the BoardsFragment pager or
        // its gyms page that boardsPage expects for the signed-in account.
        assertTrue(fragments(home).none { it is BoardsFragment || it is GymsFragment })
    }

    @Test
    fun j09_lockedLayoutAsksForPasswordAndRemembersIt() {
        val wizard = signedIn("sam", "password2")
        pick(wizard, "Galvira Secret")
        enterPassword("wrong")
        // The wrong password leaves the dialog open. The right one closes it and shows the
        // layout's sizes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        enterPassword("crux")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(screen(wizard), "12 x 10" in texts(wizard.window.decorView))
        val known = app.getSharedPreferences(app.getString(R.string.known_passwords_shared_preferences_key), Context.MODE_PRIVATE)
        // The accepted password is kept in the known-passwords preferences under the key asserted
        // here.
        assertEquals("crux", known.getString("user2layout2", null))
        step(wizard, R.id.previous)
        val dialog = ShadowDialog.getLatestDialog()
        pick(wizard, "Galvira Secret")
        // The latest dialog is still the same object, so picking the layout again opened no new
        // password prompt, and the sizes are shown at once.
        assertTrue(ShadowDialog.getLatestDialog() === dialog && "12 x 10" in texts(wizard.window.decorView))
    }

    @Test
    fun j08_wallIsEditedFromItsRowMenu() {
        val home = signedIn()
        rowMenu(wallsPage(home), "Home Board", R.string.Edit)
        // Edit starts the wizard for a result. start launches it from the captured intent so that
        // returnResult can later hand the result back to home.
        val request = shadowOf(home).nextStartedActivityForResult.intent
        val wizard = start(request)
        assertTrue(wizard is WallWizardActivity)
        // Five steps forward reach the name screen, which is prefilled with the wall's current
        // name.
        repeat(5) { step(wizard, R.id.next) }
        assertEquals("Home Board", wizard.findViewById<EditText>(R.id.name_edit_text).text.toString())
        save(wizard, "Cave")
        // Renaming is checked on two sides: a server wall named Cave for user 1, and the old wall
        // id added to wallExpungements.
        waitFor("the edit on the server") { serverWall(1, "Cave") != null && synchronized(StubStore) { homeBoard in StubStore.wallExpungements } }
        returnResult(home, wizard)
        waitFor("the edited row") { texts(home.window.decorView).let { "Cave" in it && "Home Board" !in it } }
    }

    @Test
    fun j10_wallIsDeletedFromItsRowMenuAndTheNextSyncTellsTheServer() {
        val home = signedIn()
        val walls = wallsPage(home)
        rowMenu(walls, "Home Board", R.string.Delete)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.confirm_delete_board_message), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The empty message showing means the list has no walls left.
        waitFor("the row gone") { walls.requireView().findViewById<View>(R.id.empty_message).isShown }
        // The server learns of the deletion only through a sync, so the test starts one and waits
        // for its callback before checking wallExpungements.
        var synced: Boolean? = null
        AllServices.syncNow { synced = it }
        waitFor("the next sync") { synced != null }
        assertTrue(synchronized(StubStore) { homeBoard in StubStore.wallExpungements })
    }

    @Test
    fun j12_gymMarkerOpensThatGymsProfile() {
        val (home, profile) = gymProfile()
        assertEquals(R.id.profile_destination, profile.findNavController().currentDestination?.id)
        // Tapping the marker navigated to the profile destination with the gym's profile, id 3, as
        // its argument.
        assertEquals(3, ProfileFragmentArgs.fromBundle(profile.requireArguments()).profile.id)
        waitFor("the gym's profile") { "Galvira Gym" in texts(home.window.decorView) }
    }

    @Test
    fun j13_gymContactLinksSendTheirIntents() {
        val (home, profile) = gymProfile()
        waitFor("the gym's links") { profile.view?.findViewById<View>(R.id.gym_location)?.isShown == true }
        // Each click is followed by taking its intent off the queue, so sent lines up with the
        // four views in this order.
        val sent = listOf(R.id.gym_location, R.id.gym_phone_number, R.id.gym_email_address, R.id.gym_homepage_url).map {
            profile.requireView().findViewById<View>(it).performClick()
            shadowOf(home).nextStartedActivity
        }
        assertEquals("com.google.android.apps.maps", sent[0].`package`)
        // The location link is a geo URI that starts with the marker's coordinates.
        assertTrue(sent[0].data.toString(), sent[0].data.toString().startsWith("geo:51.5072,-0.1276?q="))
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:+44 20 0000 0000"), listOf(sent[1].action, sent[1].data.toString()))
        assertEquals("mailto:hello@example.com?subject=" + android.net.Uri.encode(app.getString(R.string.app_name)), sent[2].data.toString())
        assertEquals(listOf(Intent.ACTION_VIEW, "https://localhost/galvira_gym"), listOf(sent[3].action, sent[3].data.toString()))
    }

    /** alex's gym map, its one server pin's marker tapped. */
    private fun gymProfile(): Pair<Activity, Fragment> {
        val home = signedIn()
        val gyms = boardsPage(home, 1) as GymsFragment
        var map: GoogleMap? = null
        (gyms.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback { override fun onMapReady(m: GoogleMap) { map = m } })
        waitFor("the gym pins") { map?.markers?.isNotEmpty() == true }
        val marker = map!!.markers.single()
        assertEquals(listOf(51.5072, -0.1276), listOf(marker.position.latitude, marker.position.longitude))
        // clickMarker returns true when the click was handled; idle then lets the navigation to
        // the profile run.
        assertTrue(map!!.clickMarker(marker))
        idle()
        return home to fragments(home).first { it is ProfileFragment }
    }

    private fun serverWall(userId: Int, name: String) =
        synchronized(StubStore) { StubStore.walls.values.firstOrNull { it.userId == userId && it.name == name } }

    /** The Walls tab's page [index] (0 walls, 1 gyms). */
    private fun boardsPage(home: Activity, index: Int): Fragment {
        assertTrue(screen(home), home is Home2Activity)
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.boards_navigation
        idle()
        val boards = fragments(home).first { it is BoardsFragment }
        boards.requireView().findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(index, false)
        val type = if (index == 0) WallsFragment::class.java else GymsFragment::class.java
        waitFor("the boards page $index") { fragments(home).any { type.isInstance(it) && it.isResumed } }
        return fragments(home).first { type.isInstance(it) }
    }

    private fun rowMenu(walls: Fragment, wall: String, item: Int) {
        var row = walls.requireView().findText(wall)!!
        // Walks up from the text view until it reaches an ancestor that holds a menu button, which
        // is the row.
        while (row.findViewById<View>(R.id.menu) == null) row = row.parent as View
        row.findViewById<View>(R.id.menu).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView.findList()!!
        // Items are matched by title against the string resource; first() fails the test if no
        // item has that title.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == app.getString(item) }
        // Clicking through the list with the adapter's view, position and id goes through the
        // list's item click handling, as a real tap on the popup row would.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
    }

    private fun enterPassword(password: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(android.R.id.content)!!.findEditText()!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Advances the main looper by 200 ms so that tasks posted with delays up to that long have
        // run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun pick(activity: Activity, label: String) {
        tapText(activity.window.decorView, label)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun step(activity: Activity, id: Int) {
        fragments(activity).first { it is WallWizardFragment }.onOptionsItemSelected(RoboMenuItem(id))
        idle()
    }

    private fun save(activity: Activity, name: String) {
        activity.findViewById<EditText>(R.id.name_edit_text).setText(name)
        activity.findViewById<View>(R.id.save_button).performClick()
        // The wait ends on either outcome: the wizard finishing, or the save button being visible,
        // which is how a rejected name is detected.
        waitFor("the save") { activity.isFinishing || activity.findViewById<View>(R.id.save_button).visibility == View.VISIBLE }
    }

    /**
     * Depth-first search in child order. It returns the first ListView found, or null if there is
     * none.
     */
    private fun View.findList(): ListView? = when (this) {
        is ListView -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findList() }
        else -> null
    }

    /**
     * The same depth-first search as findList, here for the first EditText in the dialog's
     * content.
     */
    private fun View.findEditText(): EditText? = when (this) {
        is EditText -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText() }
        else -> null
    }
}
