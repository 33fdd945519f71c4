package com.galvira.auroraboard

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.controller.BoardsFragment
import com.galvira.auroraboard.controller.Climb2Fragment
import com.galvira.auroraboard.controller.WallsFragment
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubStore

/** Issue 10, J22–J29, J31, J32: the climb screen's info, beta, logging, tag, share and report jobs. */
class AscentsJobsTest : AppTest() {
    private val homeBoard = "3a110000000000000000000000000001"

    @Test
    fun infoShowsTheServersGradeCountsAndAscents() { // J22
        val climb = climbScreen("Warm Welcome")
        climb.requireView().findViewById<View>(R.id.climb_info_button).performClick()
        val info = next(climb.requireActivity())
        val chart = info.findViewById<BarChart>(R.id.difficulty_chart)
        waitFor("the climb info") { chart.data != null }
        val bars = chart.data!!.dataSets[0].entries.map { it.x.toInt() to it.y.toInt() }
        assertEquals(listOf(18 to 1), bars) // at 40° only alex's ascent (grade 18) is seen: sam is private
        assertEquals("alex", rows(info)[1][0])
    }

    @Test
    fun betaVideosListTheLinksAndCopyTheCaption() { // J23
        val climb = climbScreen("Warm Welcome")
        climb.requireView().findViewById<View>(R.id.beta_links_button).performClick()
        val beta = next(climb.requireActivity())
        val links = beta.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("40°"), rows(beta)[1].filter { it.isNotBlank() })
        links.getChildAt(1).findViewById<View>(R.id.beta_link_thumbnail_wrapper).performClick()
        assertEquals("https://www.instagram.com/p/GALVIRA001/", shadowOf(beta).nextStartedActivity.dataString)
        links.getChildAt(0).findViewById<View>(R.id.launch_instagram_button).performClick()
        val clipboard = beta.getSystemService(ClipboardManager::class.java)
        assertEquals("Warm Welcome at 40° on the board", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.instagram_not_installed), alertMessage())
    }

    @Test
    fun fullAscentIsSavedAndShowsTheCheckMark() { // J24
        val climb = climbScreen("Long Haul")
        val checkmark = { climb.requireView().findViewById<ImageView>(R.id.checkmark).drawable }
        assertEquals(null, checkmark())
        choose(climb, R.id.create_ascent2)
        val form = next(climb.requireActivity()) as FragmentActivity
        val list = form.findViewById<ViewGroup>(R.id.list)
        list.findViewById<View>(R.id.date).performClick()
        dialogPick { it.findViewById<DatePicker>(R.id.dialog_date_picker).updateDate(2024, 5, 1) }
        list.findViewById<View>(R.id.time).performClick()
        dialogPick { it.findViewById<TimePicker>(R.id.dialog_time_picker).apply { hour = 18; minute = 30 } }
        detail(list, R.string.Attempts).performClick(); option("3")
        list.findViewById<View>(R.id.third_star).performClick()
        detail(list, R.string.Difficulty).performClick(); option("6b+/5.11a")
        list.findViewById<View>(R.id.slider).performClick()
        list.findViewById<EditText>(R.id.comment).setText(" Soft for the grade ")
        choose(form.supportFragmentManager.fragments.single(), title = "Save")
        dialogPick { } // confirms the benchmark
        waitFor("the ascent to save") { form.isFinishing }
        val saved = StubStore.ascents.values.single { it.climbUuid == "c0ffee00000000000000000000000004" && it.userId == 1 }
        assertEquals(listOf(40, 3, 3, 19, true, "Soft for the grade"), listOf(saved.angle, saved.bidCount, saved.quality, saved.difficulty, saved.isBenchmark, saved.comment))
        assertTrue(saved.climbedAt, saved.climbedAt.startsWith("2024-06-01 18:30"))
        returnResult(climb, form)
        assertEquals(R.drawable.ic_checkmark, checkmark()?.let { shadowOf(it).createdFromResId })
    }

    @Test
    fun ascentWithoutStarsOrGradeIsRefused() { // J24
        val climb = climbScreen("Long Haul")
        choose(climb, R.id.create_ascent2)
        val form = next(climb.requireActivity()) as FragmentActivity
        val list = form.findViewById<ViewGroup>(R.id.list)
        detail(list, R.string.Difficulty).performClick(); option("6b+/5.11a")
        val save = menuItem(form.supportFragmentManager.fragments.single(), title = "Save")
        assertFalse(save.isEnabled)
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(save.itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(form.isFinishing)
        assertTrue(StubStore.requestLog.none { it.startsWith("PUT /v1/ascents") })
        val error = ContextCompat.getColor(form, R.color.colorError)
        val starTint = form.findViewById<ImageView>(R.id.first_star).colorFilter
        assertEquals(PorterDuffColorFilter(error, PorterDuff.Mode.SRC_ATOP), starTint)
        assertEquals("6b+/5.11a", detail(list, R.string.Difficulty).findViewById<TextView>(R.id.detail).text.toString())
    }

    @Test
    fun quickLogAscentRepeatsTheLastGradeAndStars() { // J25
        val climb = climbScreen("Warm Welcome") // alex's last ascent at 40°: 6b/V4, two stars
        assertEquals("Quick Log Ascent (6b/V4 **)", menuItem(climb, R.id.quick_log_ascent).title)
        choose(climb, R.id.quick_log_ascent)
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ascent_save_success) }
        val mine = StubStore.ascents.values.filter { it.climbUuid == "c0ffee00000000000000000000000001" && it.userId == 1 }
        assertEquals(listOf(2 to 18, 2 to 18), mine.map { it.quality to it.difficulty })
    }

    @Test
    fun logAttemptsSavesTheBid() { // J26
        val climb = climbScreen("Crimp Street")
        choose(climb, R.id.log_bid)
        val form = next(climb.requireActivity()) as FragmentActivity
        val list = form.findViewById<ViewGroup>(R.id.list)
        detail(list, R.string.Angle).performClick(); option("45°")
        detail(list, R.string.Attempts).performClick(); option("4")
        list.findViewById<EditText>(R.id.comment).setText("Almost")
        choose(form.supportFragmentManager.fragments.single(), title = "Save")
        waitFor("the bid to save") { form.isFinishing }
        val bid = StubStore.bids.values.single { it.climbUuid == "c0ffee00000000000000000000000002" && it.userId == 1 }
        assertEquals(listOf(45, 4, "Almost"), listOf(bid.angle, bid.bidCount, bid.comment))
    }

    @Test
    fun quickLogAttemptSavesOneAttempt() { // J27
        val climb = climbScreen("Crimp Street")
        choose(climb, R.id.quick_log_bid)
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bid_save_success) }
        val bid = StubStore.bids.values.single { it.climbUuid == "c0ffee00000000000000000000000002" && it.userId == 1 }
        assertEquals(listOf(40, 1), listOf(bid.angle, bid.bidCount))
    }

    @Test
    fun unlikeDropsTheClimbFromTheLikedList() { // J28
        val climb = climbScreen("Crimp Street") { AllServices.saveWallClimbFilter(homeBoard, ClimbFilter(requireLike = true)) }
        assertEquals("Unlike", menuItem(climb, R.id.like).title)
        choose(climb, R.id.like)
        waitFor("the tag to save") { menuItem(climb, R.id.like).title == "Like" }
        assertFalse(StubStore.tags.single { it.entityUuid == "c0ffee00000000000000000000000002" && it.userId == 1 }.isListed)
        val list = backToList(climb).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("the liked list, now empty") { list.adapter!!.itemCount == 0 } // no climb row, no loading footer
    }

    @Test
    fun blockHidesTheClimbFromTheList() { // J29
        val climb = climbScreen("Long Haul")
        choose(climb, R.id.block)
        waitFor("the blocked mark") { climb.requireView().findViewById<View>(R.id.blocked) != null }
        assertEquals("Unblock", menuItem(climb, R.id.block).title)
        assertTrue(StubStore.tags.single { it.entityUuid == "c0ffee00000000000000000000000004" && it.userId == 1 }.let { it.name == "~block" && it.isListed })
        val list = backToList(climb)
        waitFor("the list") { rows(list).any { "Warm Welcome" in it } }
        assertFalse(rows(list).any { "Long Haul" in it })
    }

    @Test
    fun shareSendsTheClimbsLink() { // J31
        val climb = climbScreen("Warm Welcome")
        choose(climb, R.id.share_climb)
        val send = shadowOf(climb.requireActivity()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://localhost/climbs/c0ffee00000000000000000000000001", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reportNeedsAReasonThenPostsIt() { // J32
        val climb = climbScreen("Crimp Street")
        choose(climb, R.id.report_climb)
        val report = next(climb.requireActivity())
        report.findViewById<View>(R.id.submit_button).performClick()
        assertEquals("Select a reason.", alertMessage())
        assertFalse(report.isFinishing)
        val reasons = report.findViewById<ViewGroup>(R.id.message_list)
        tap((0 until reasons.childCount).map { reasons.getChildAt(it) }, "Spam")
        report.findViewById<View>(R.id.submit_button).performClick()
        assertTrue(report.isFinishing)
        waitFor("the report") { StubStore.reports.isNotEmpty() }
        assertEquals(listOf(1, "c0ffee00000000000000000000000002", "Spam"), StubStore.reports.single().let { listOf(it.userId, it.subject, it.message) })
    }

    /** A menu item of [fragment]'s toolbar (or of its submenus), by id or title. */
    private fun menuItem(fragment: Fragment, id: Int = 0, title: String? = null): MenuItem {
        shadowOf(Looper.getMainLooper()).idle()
        val menu = fragment.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        val items = (0 until menu.size()).map { menu.getItem(it) }
        return (items + items.mapNotNull { it.subMenu }.flatMap { m -> (0 until m.size()).map { m.getItem(it) } })
            .single { if (title != null) it.title == title else it.itemId == id }
    }

    /** Taps a shown, enabled menu item of [fragment]'s toolbar. */
    private fun choose(fragment: Fragment, id: Int = 0, title: String? = null) {
        val item = menuItem(fragment, id, title)
        assertTrue("${item.title} shown", item.isVisible && item.isEnabled)
        fragment.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item.itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A row of a form list by its label. */
    private fun detail(list: ViewGroup, label: Int): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.label)?.text == list.context.getString(label) }

    /** Sets the open dialog's fields with [set], then presses its positive button. */
    private fun dialogPick(set: (Dialog) -> Unit) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        set(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the option with [text] in the open picker. */
    private fun option(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        tap(rowViews(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view)), text)
    }

    /** Hands [finished]'s result back to the screen that started it. */
    private fun returnResult(from: Fragment, finished: Activity) {
        val home = from.requireActivity()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The message of the last dialog shown (an AppCompat AlertDialog). */
    private fun alertMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** The row views of [list], laid out on a tall screen. */
    private fun rowViews(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts of each row of the list on [root] (a fragment or an activity). */
    private fun rows(root: Any): List<List<String>> {
        val view = if (root is Fragment) root.requireView() else (root as Activity).window.decorView
        return rowViews(view.findViewById(R.id.recycler_view)).map { texts(it) }
    }

    private fun tap(rows: List<View>, text: String) {
        (rows.firstOrNull { text in texts(it) } ?: error("no '$text' in ${rows.map { texts(it) }}")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The fragment shown in the selected tab (the walls page when it is the boards tab's pager). */
    private fun shown(activity: FragmentActivity): Fragment {
        val top = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        if (top !is BoardsFragment) return top
        top.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        return top.childFragmentManager.fragments.first { it is WallsFragment }
    }

    private fun tapRow(activity: FragmentActivity, text: String) {
        val from = shown(activity)
        waitFor("a row '$text'") { rows(from).any { row -> text in row } }
        tap(rowViews(from.requireView().findViewById(R.id.recycler_view)), text)
    }

    /** Up from the climb screen to the wall's list, reloaded. */
    private fun backToList(climb: Fragment): Fragment {
        val home = climb.requireActivity()
        (home as AppCompatActivity).onSupportNavigateUp()
        shadowOf(Looper.getMainLooper()).idle()
        return shown(home)
    }

    /** Walls tab → alex's "Home Board" → the climb named [name]; [before] runs once signed in. */
    private fun climbScreen(name: String, before: () -> Unit = {}): Climb2Fragment {
        val home = signedIn() as FragmentActivity
        before()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.boards_navigation
        tapRow(home, "Home Board")
        tapRow(home, name)
        return shown(home) as Climb2Fragment
    }
}
