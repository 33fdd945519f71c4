/*
 * Drives the profile and social screens end to end on the AppTest harness, against stub data whose
 * every access here holds StubStore's lock. The helpers wait for list rows and click them, which
 * scrolls the list while waiting. They also simulate finger drags for paging and pull-to-refresh,
 * and reach popup menus that live in windows of their own. The tests go from the own profile into
 * followers, followees, setters' profiles, the profile editor, beta videos and exhibits. Each one
 * checks both the screen shown and the state StubStore ends up with.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.controller.ExhibitsFragment
import com.galvira.auroraboard.controller.FollowsFragment
import com.galvira.auroraboard.controller.MENU_SAVE
import com.galvira.auroraboard.controller.ProfileFragment
import com.galvira.auroraboard.controller.UserBetaLinksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowDialog
import stubs.server.ExhibitRow
import stubs.server.FollowRow
import stubs.server.ForcedFailure
import stubs.server.StubStore
import java.time.Duration

/** Profiles and social (J33, J48–J54). */
class ProfilesJobsTest : AppTest() {

    /** A tall screen, so that every row of a short list is laid out. */
    @Before
    fun tallScreen() = RuntimeEnvironment.setQualifiers("h3000dp")

    /** Waits for the row of [f]'s list that shows [text], clicks it and returns the screen reached. */
    private fun click(home: Activity, f: Fragment, text: String): Fragment {
        // The list is looked up once so it can be scrolled while waiting.
        val rv = f.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Each failed check scrolls the list 100 pixels and stays false, so rows below the fold
        // come into view until the text appears.
        waitFor("a row '$text' in ${f.javaClass.simpleName}") { row(f.requireView(), text) != null || false.also { rv.scrollBy(0, 100) } }
        tapRow(f.requireView(), text)
        return shown(home)
    }

    private fun shows(f: Fragment, text: String) =
        waitFor("'$text' on ${f.javaClass.simpleName}") { texts(f.requireView()).contains(text) }

    /** A finger drag on [v] from [from] to [to] (up the whole list to its end, or down its top to refresh it). */
    private fun drag(v: View, from: Int = 10000, to: Int = -10000) {
        // All events share one down time, so they form a single gesture. Moves go in steps of 50
        // toward the end point.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, from.toFloat())
        for (y in IntProgression.fromClosedRange(from, to, if (to > from) 50 else -50)) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, to.toFloat())
        // A second of main-looper time lets the fling, the scroll and any load they trigger run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Pulls [list] down to refresh it: [added], new on the server, shows; then a failing [path] shows the load error. */
    private fun pullToRefresh(list: Fragment, added: String, path: String) {
        val swipe = list.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        fun pull() {
            // A drag from near the top down to 2000 is what starts the refresh, as the assertion
            // that follows requires.
            drag(swipe, 10, 2000)
            assertTrue(swipe.isRefreshing)
            // Robolectric draws nothing, so the spinner's settling animation is ended by hand, as drawing would end it.
            ReflectionHelpers.callInstanceMethod<Unit>((0 until swipe.childCount).map(swipe::getChildAt).first { it !is RecyclerView }, "onAnimationEnd")
        }
        pull()
        waitFor("'$added' after the refresh") { row(list.requireView(), added) != null && !swipe.isRefreshing }
        // This forced failure has no code, so the next GET of path fails with whatever status
        // ForcedFailure uses by default.
        synchronized(StubStore) { StubStore.forcedFailures += ForcedFailure("GET", path) }
        pull()
        waitFor("the load error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.Could_not_load_data), alert())
        // After the failed refresh, the spinner is stopped as well as the alert being shown.
        assertFalse(swipe.isRefreshing)
    }

    /** Clicks the item showing [text] in the popup list open now. */
    private fun popupItem(text: String) {
        // A popup is a window of its own, outside the activity's views. So every root view is read
        // from WindowManagerGlobal's mViews field by reflection and searched in full.
        idle()
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        val windows = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        val item = windows.flatMap(::all).first { it is TextView && it.text == text }
        var row = item
        // The item's text view sits inside a row, so the walk climbs to the view whose parent is
        // the list. performItemClick then gets that row and its position.
        while (row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent as AdapterView<*>
        list.performItemClick(row, list.getPositionForView(row), 0)
        idle()
    }

    /** From the own profile showing [name], the list that its count [id] (followers or followees) opens. */
    private fun followsList(home: Activity, name: String, id: Int): Fragment {
        // Waiting for the name ensures the profile has loaded before its count is clicked.
        shows(shown(home), name)
        shown(home).requireView().findViewById<View>(id).performClick()
        return shown(home)
    }

    /**
     * Throws if no follow row joins the two users, which fails the test.
     */
    private fun followState(follower: Int, followee: Int) =
        synchronized(StubStore) { StubStore.follows.first { it.followerId == follower && it.followeeId == followee }.state }

    @Test
    fun j48_ownProfileShowsAvatarCountsWallsAndCircuits() {
        val home = profileTab()
        val f = shown(home)
        assertTrue(f is ProfileFragment)
        shows(f, "Alex Favourites")
        val shownTexts = texts(f.requireView())
        for (t in listOf("alex", "Alex Rivera", "alex_climbs", "Edit Profile", "Home Board", "Followers")) {
            assertTrue("$t in $shownTexts", t in shownTexts)
        }
        // The Logbook row's count for alex is 3.
        assertEquals("3", row(f.requireView(), "Logbook")!!.findViewById<TextView>(R.id.count).text)
        val avatar = f.requireView().findViewById<ImageView>(R.id.avatar_view__avatar)
        // The avatar arrives later as a bitmap, so the test waits for it.
        waitFor("the avatar image") { avatar.drawable is BitmapDrawable }
        assertTrue(synchronized(StubStore) { "GET /v2/users/1" in StubStore.requestLog })
    }

    @Test
    fun j33_setterNameOpensTheSettersProfile() {
        val home = profileTab()
        val climbs = click(home, shown(home), "Climbs on This Wall")
        val climb = click(home, climbs, "Crimp Street")
        climb.requireView().findViewById<TextView>(R.id.setter_username).also { assertEquals("sam", it.text) }.performClick()
        val sam = shown(home)
        assertTrue(sam is ProfileFragment)
        shows(sam, "Sam Lee")
        assertTrue(texts(sam.requireView()).contains(app.getString(R.string.Requested)))
    }

    @Test
    fun j49_followBackThenUnfollow() {
        // Signs in as the gym, whose follower row for alex is checked below as follower 3 and
        // followee 1.
        val home = profileTab("galvira_gym", "password3")
        val alex = click(home, followsList(home, "Galvira Gym", R.id.followers), "alex")
        // Waits until the follow button is shown with the given title and returns it. Each click
        // can then be followed by the label it should lead to.
        val follow = { title: Int -> alex.requireView().findViewById<TextView>(R.id.follow).also { b ->
            waitFor("the button '${app.getString(title)}'") { b.isShown && b.text == app.getString(title) } } }
        follow(R.string.Follow_Back).performClick()
        follow(R.string.Following)
        assertEquals("accepted", followState(3, 1))
        follow(R.string.Following).performClick()
        follow(R.string.Follow_Back)
        assertEquals("unfollowed", followState(3, 1))
    }

    @Test
    fun j50_followingListOpensAProfile() {
        val home = profileTab()
        val list = followsList(home, "Alex Rivera", R.id.followees)
        assertTrue(list is FollowsFragment)
        val gym = click(home, list, "galvira_gym")
        assertTrue(gym is ProfileFragment)
        shows(gym, "Galvira Gym")
        assertTrue(synchronized(StubStore) { "GET /v2/users/1/followees" in StubStore.requestLog })
    }

    @Test
    fun j50_followersReloadOnPull() {
        val home = profileTab()
        val list = followsList(home, "Alex Rivera", R.id.followers)
        waitFor("sam's row") { row(list.requireView(), "sam") != null }
        // The gym now follows alex on the server, after the list has loaded, so only a refresh can
        // show it.
        synchronized(StubStore) { StubStore.follows += FollowRow(StubStore.newUuid(), 3, 1, "accepted", StubStore.now(), StubStore.now()) }
        pullToRefresh(list, "galvira_gym", "/v2/users/1/followers")
    }

    @Test
    fun j51_followRequestsAreAcceptedOrDeclined() {
        synchronized(StubStore) {
            // Both follows of alex become pending requests, from sam (2) and from the gym (3).
            // Clicking such a row opens a dialog: its positive button accepts and its negative
            // button declines.
            StubStore.follows.first { it.followerId == 2 && it.followeeId == 1 }.state = "pending"
            StubStore.follows += FollowRow(StubStore.newUuid(), 3, 1, "pending", StubStore.now(), StubStore.now())
        }
        val home = profileTab()
        val list = followsList(home, "Alex Rivera", R.id.followers)
        click(home, list, "galvira_gym")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("accepted") { followState(3, 1) == "accepted" }
        click(home, list, "sam")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // A declined request leaves the list, while the accepted one stays.
        waitFor("the declined request to leave the list") { row(list.requireView(), "sam") == null }
        assertEquals("declined", followState(2, 1))
        assertTrue(row(list.requireView(), "galvira_gym") != null)
    }

    @Test
    fun j52_editProfileShowsFieldErrorsThenSaves() {
        val home = profileTab()
        val me = shown(home)
        shows(me, "Edit Profile")
        me.requireView().findViewById<View>(R.id.edit_profile).performClick()
        val edit = next(home)
        edit.findViewById<EditText>(R.id.name_input).setText("Alex R")
        edit.findViewById<EditText>(R.id.email_address_input).setText("not an address")
        // The invalid address keeps the editor open and shows an error under the field. The second
        // save, with a valid address, closes it and stores both fields.
        edit.onOptionsItemSelected(RoboMenuItem(MENU_SAVE))
        val emailError = edit.findViewById<TextView>(R.id.email_address_error)
        waitFor("the email field's error") { emailError.visibility == View.VISIBLE }
        assertEquals("Invalid", emailError.text.toString())
        edit.findViewById<EditText>(R.id.email_address_input).setText("alex.r@example.com")
        edit.onOptionsItemSelected(RoboMenuItem(MENU_SAVE))
        waitFor("the editor to close") { edit.isFinishing }
        synchronized(StubStore) {
            assertEquals("Alex R", StubStore.users[1]!!.name)
            assertEquals("alex.r@example.com", StubStore.users[1]!!.emailAddress)
        }
    }

    @Test
    fun j52_gymEditsItsAddressAndTakesAnAvatar() {
        val home = profileTab("galvira_gym", "password3")
        val me = shown(home)
        shows(me, "Edit Profile")
        me.requireView().findViewById<View>(R.id.edit_profile).performClick()
        val edit = next(home)
        edit.findViewById<EditText>(R.id.gym_city_input).setText("Shelbyville")
        edit.findViewById<View>(R.id.avatar_button).performClick()
        popupItem(app.getString(R.string.Take_Avatar))
        // Taking an avatar launches the camera with ACTION_IMAGE_CAPTURE. The test answers with a
        // 64 by 64 bitmap in the "data" extra, and saving then stores an avatar image under
        // avatars/u3-.
        val camera = shadowOf(edit).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)))
        edit.onOptionsItemSelected(RoboMenuItem(MENU_SAVE))
        waitFor("the editor to close") { edit.isFinishing }
        synchronized(StubStore) {
            assertEquals("Shelbyville", StubStore.users[3]!!.gym!!.city)
            assertTrue(StubStore.users[3]!!.avatarImage!!.startsWith("avatars/u3-"))
        }
    }

    @Test
    fun j53_betaVideosListAndOpen() {
        val home = profileTab()
        val links = click(home, shown(home), app.getString(R.string.Beta_Videos))
        assertTrue(links is UserBetaLinksFragment)
        shows(links, "Warm Welcome")
        // Tapping a thumbnail opens the link with an ACTION_VIEW intent.
        rows(links.requireView()).first().findViewById<View>(R.id.beta_link_thumbnail_wrapper).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.instagram.com/p/GALVIRA001/", opened.dataString)
    }

    @Test
    fun j54_exhibitsListAndPage() {
        RuntimeEnvironment.setQualifiers("h470dp") // a phone's height: the next page loads when the list is scrolled to its end
        synchronized(StubStore) {
            // Adds 25 exhibits, for i from 10 to 34. They alternate between the uuids ending in 2
            // and 1, and their times run from 10:10 to 10:34.
            for (i in 10..34) StubStore.exhibits += ExhibitRow("c0ffee0000000000000000000000000${1 + (i + 1) % 2}", "GB1001", 3,
                "2024-03-10 10:$i:00.000000")
        }
        val home = profileTab("galvira_gym", "password3")
        val exhibits = click(home, shown(home), "Exhibits")
        assertTrue(exhibits is ExhibitsFragment)
        shows(exhibits, "Crimp Street")
        val rv = exhibits.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The first page holds 20 rows.
        assertEquals(20, rv.adapter!!.itemCount)
        // Dragging up the whole list reaches its end and loads one more page of 7, which brings
        // the total to 27 rows after exactly two requests.
        drag(rv)
        waitFor("the next page") { rv.adapter!!.itemCount == 27 }
        assertEquals(2, synchronized(StubStore) { StubStore.requestLog.count { it == "GET /v1/exhibits" } })
    }

    @Test
    fun j54_exhibitsReloadOnPull() {
        val home = profileTab("galvira_gym", "password3")
        val exhibits = click(home, shown(home), "Exhibits")
        shows(exhibits, "Crimp Street")
        // An exhibit for a further climb, added after the first load. The refresh must show it as
        // "Bolt Only".
        synchronized(StubStore) { StubStore.exhibits += ExhibitRow("c0ffee00000000000000000000000003", "GB1001", 3, "2024-03-21 10:00:00.000000") }
        pullToRefresh(exhibits, "Bolt Only", "/v1/exhibits")
    }
}
