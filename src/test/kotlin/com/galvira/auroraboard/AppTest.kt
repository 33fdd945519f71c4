package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galvira.auroraboard.controller.Climb2Fragment
import com.galvira.auroraboard.controller.Home2Activity
import com.galvira.auroraboard.controller.SplashActivity
import com.galvira.auroraboard.controller.WallClimbsDetailFragment
import com.galvira.auroraboard.controller.WallClimbsMasterFragment
import com.galvira.auroraboard.controller.WallsFragment
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/**
 * Runs the app as its users' device would: the replacement server up on api_host's port, the
 * Application created from the manifest, and SplashActivity first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        StubServer.start(app.getString(R.string.api_host).substringAfter(':').toInt())
        StubServer.reset()
    }

    /** Runs the main looper until [done] holds, giving background threads real time. */
    protected fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    @Suppress("UNCHECKED_CAST")
    protected fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    protected fun launch(data: android.net.Uri? = null): Activity =
        start(Intent(app, SplashActivity::class.java).setData(data))

    /** The activity that [from] started last, created and resumed. */
    protected fun next(from: Activity): Activity =
        start(shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing"))

    /** Signs in through the app's own services, syncs, then follows the start to the screen it reaches. */
    protected fun signedIn(username: String = "alex", password: String = "password1"): Activity {
        AllServices.signIn(SignInDetails(username, password))
        var synced: Boolean? = null
        AllServices.syncNow { synced = it }
        waitFor("the first sync") { synced != null }
        return next(launch())
    }

    /** The shown texts of a view tree, in order. */
    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun screen(activity: Activity) =
        "${activity.javaClass.simpleName}: ${texts(activity.window.decorView).filter { it.isNotBlank() }.joinToString(" | ")}"

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The fragment the selected tab shows now. */
    protected fun shown(activity: Activity): Fragment {
        idle()
        return (activity as FragmentActivity).supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
    }

    /** Every fragment of [activity], nested ones included. */
    protected fun fragments(activity: Activity): List<Fragment> {
        fun all(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all((activity as FragmentActivity).supportFragmentManager.fragments)
    }

    /** The row views of [view]'s list (its recycler_view, else its first RecyclerView), laid out on a tall screen. */
    protected fun rows(view: View, height: Int = 8000): List<View> {
        idle()
        fun first(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it)) } }
        val list = view.findViewById<RecyclerView>(R.id.recycler_view) ?: first(view)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The row of [view]'s list that shows [text], if any. */
    protected fun row(view: View, text: String) = rows(view).firstOrNull { text in texts(it) }

    /** Taps the row of [view]'s list that shows [text]. */
    protected fun tapRow(view: View, text: String) {
        (row(view, text) ?: error("no '$text' in ${rows(view).map { texts(it) }}")).performClick()
        idle()
    }

    /** Taps the option labelled [label] in the list dialog shown last. */
    protected fun pickInDialog(label: String) {
        idle()
        tapRow(ShadowDialog.getLatestDialog().window!!.decorView, label)
    }

    /** Waits for a row showing [text] in the list of the fragment [home]'s tab shows, and taps it. */
    protected fun tapRow(home: Activity, text: String) {
        waitFor("a row '$text'") { shown(home).view?.let { row(it, text) } != null }
        tapRow(shown(home).requireView(), text)
    }

    /** The shown TextView under this view that reads exactly [text]. */
    protected fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text && isShown -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** Clicks the shown text [label] under [root], through the nearest view that takes clicks. */
    protected fun tapText(root: View, label: String) {
        var view = root.findText(label) ?: error("no \"$label\" in ${texts(root)}")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    /** Signs in and opens the Profile tab: the user's own profile. */
    protected fun profileTab(username: String = "alex", password: String = "password1"): Activity {
        val home = signedIn(username, password)
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_navigation
        return home
    }

    /** The Walls tab's "Walls" page, once it lists Home Board. */
    protected fun wallsPage(home: Activity): Fragment {
        assertTrue(screen(home), home is Home2Activity)
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.boards_navigation
        shown(home).requireView().findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(0, false)
        fun walls() = fragments(home).firstOrNull { it is WallsFragment && it.view != null }
        waitFor("Home Board") { walls()?.let { row(it.requireView(), "Home Board") } != null }
        return walls()!!
    }

    /** The Walls tab → "Walls" page → Home Board: the wall's climbs ([home]: the signed-in home screen). */
    protected fun homeBoard(home: Activity = signedIn()): Pair<Activity, WallClimbsMasterFragment> {
        tapRow(wallsPage(home).requireView(), "Home Board")
        waitFor("the climbs") { shown(home) is WallClimbsMasterFragment }
        return home to shown(home) as WallClimbsMasterFragment
    }

    /** Opens the climb [name] from Home Board's list. */
    protected fun openClimb(name: String, home: Activity = signedIn()): Pair<Activity, Climb2Fragment> {
        homeBoard(home)
        tapRow(home, name)
        waitFor("the climb") { shown(home) is WallClimbsDetailFragment }
        return home to shown(home) as Climb2Fragment
    }

    /** A menu item of [fragment]'s toolbar (or of its submenus), by id or title. */
    protected fun menuItem(fragment: Fragment, id: Int = 0, title: String? = null): MenuItem {
        idle()
        val menu = fragment.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        val items = (0 until menu.size()).map { menu.getItem(it) }
        return (items + items.mapNotNull { it.subMenu }.flatMap { m -> (0 until m.size()).map { m.getItem(it) } })
            .single { if (title != null) it.title == title else it.itemId == id }
    }

    /** Taps a shown, enabled menu item of [fragment]'s toolbar. */
    protected fun choose(fragment: Fragment, id: Int = 0, title: String? = null) {
        val item = menuItem(fragment, id, title)
        assertTrue("${item.title} shown", item.isVisible && item.isEnabled)
        fragment.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item.itemId, 0)
        idle()
    }

    /** Hands [child]'s result back to [parent], which started it. */
    protected fun returnResult(parent: Activity, child: Activity) {
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /** The message of the alert shown last. */
    protected fun alert(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
}
