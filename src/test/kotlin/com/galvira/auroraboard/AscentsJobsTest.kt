/*
 * Drives the climb screen end to end against the stub server. Each test signs in and opens a named
 * climb from Home Board through AppTest's helpers. It then acts through views, toolbar menus and
 * dialogs, and checks what StubStore recorded and what the screen shows. Activities that the climb
 * screen starts are built with next(), and a form's result is handed back by hand with
 * returnResult. Stored rows are picked out by climb UUID and user id 1.
 */
package com.galvira.auroraboard

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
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
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubStore

/** J22–J29, J31, J32: the climb screen's info, beta, logging, tag, share and report jobs. */
class AscentsJobsTest : AppTest() {
    /**
     * Wall UUID under which only the like test saves a liked-only ClimbFilter before it opens the
     * climb.
     */
    private val homeBoard = "3a110000000000000000000000000001"
    /** A climbed_at whose six-digit fraction is microseconds: the milliseconds, then "000". */
    private val microseconds = Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}000""")

    @Test
    fun infoShowsTheServersGradeCountsAndAscents() { // J22
        // openClimb signs in as the default user and walks Walls, then Home Board, then this
        // climb; the host activity it also returns is not needed here.
        val (_, climb) = openClimb("Warm Welcome")
        climb.requireView().findViewById<View>(R.id.climb_info_button).performClick()
        // The info button starts a separate activity, and next() builds it from the started intent
        // so its views can be read.
        val info = next(climb.requireActivity())
        val chart = info.findViewById<BarChart>(R.id.difficulty_chart)
        // The chart data arrives from the server in the background, so the test polls for it
        // instead of idling once.
        waitFor("the climb info") { chart.data != null }
        // Each bar entry's floats are truncated to an (x, y) pair, so listOf(18 to 1) means one
        // bar at x 18 with height 1.
        val bars = chart.data!!.dataSets[0].entries.map { it.x.toInt() to it.y.toInt() }
        assertEquals(listOf(18 to 1), bars) // at 40° only alex's ascent (grade 18) is seen: sam is private
        // The test expects the list's second row, not its first, to begin with the ascender's
        // username.
        assertEquals("alex", texts(rows(info.window.decorView)[1])[0])
    }

    @Test
    fun betaVideosListTheLinksAndCopyTheCaption() { // J23
        val (_, climb) = openClimb("Warm Welcome")
        climb.requireView().findViewById<View>(R.id.beta_links_button).performClick()
        val beta = next(climb.requireActivity())
        val links = beta.findViewById<RecyclerView>(R.id.recycler_view)
        // rows() measures and lays out the links list on a tall screen, so the getChildAt calls
        // below depend on this call coming first.
        assertEquals(listOf("40°"), texts(rows(beta.window.decorView)[1]).filter { it.isNotBlank() })
        // nextStartedActivity reads back the view intent that the thumbnail tap started, without
        // launching anything.
        links.getChildAt(1).findViewById<View>(R.id.beta_link_thumbnail_wrapper).performClick()
        assertEquals("https://www.instagram.com/p/GALVIRA001/", shadowOf(beta).nextStartedActivity.dataString)
        // Row 0's launch button copies the caption to the clipboard, and with no such app
        // installed under Robolectric it also shows the not-installed alert.
        links.getChildAt(0).findViewById<View>(R.id.launch_instagram_button).performClick()
        val clipboard = beta.getSystemService(ClipboardManager::class.java)
        assertEquals("Warm Welcome at 40° on the board", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.instagram_not_installed), alert())
    }

    @Test
    fun fullAscentIsSavedAndShowsTheCheckMark() { // J24
        val (_, climb) = openClimb("Long Haul")
        // This is a lambda so the drawable is read fresh each time, because it changes only after
        // the form's result comes back.
        val checkmark = { climb.requireView().findViewById<ImageView>(R.id.checkmark).drawable }
        assertEquals(null, checkmark())
        choose(climb, R.id.create_ascent2)
        val form = next(climb.requireActivity()) as FragmentActivity
        val list = form.findViewById<ViewGroup>(R.id.list)
        list.findViewById<View>(R.id.date).performClick()
        // DatePicker months start at zero, so month 5 is expected back as 06 in climbedAt.
        dialogPick { it.findViewById<DatePicker>(R.id.dialog_date_picker).updateDate(2024, 5, 1) }
        list.findViewById<View>(R.id.time).performClick()
        dialogPick { it.findViewById<TimePicker>(R.id.dialog_time_picker).apply { hour = 18; minute = 30 } }
        // Tapping a labelled row opens a list dialog, and pickInDialog taps the matching option;
        // each pick must follow its click before another dialog opens.
        detail(list, R.string.Attempts).performClick(); pickInDialog("3")
        list.findViewById<View>(R.id.third_star).performClick()
        detail(list, R.string.Difficulty).performClick(); pickInDialog("6b+/5.11a")
        list.findViewById<View>(R.id.slider).performClick()
        list.findViewById<EditText>(R.id.comment).setText(" Soft for the grade ")
        choose(form.supportFragmentManager.fragments.single(), title = "Save")
        dialogPick { } // confirms the benchmark
        // Saving finishes the form activity, so waiting on isFinishing covers the server round
        // trip.
        waitFor("the ascent to save") { form.isFinishing }
        // single() fails on zero or several matching ascents, so the save must create exactly one
        // for this climb and user.
        val saved = StubStore.ascents.values.single { it.climbUuid == "c0ffee00000000000000000000000004" && it.userId == 1 }
        // Expected values: angle 40, 3 attempts, the third star as quality 3, difficulty 19 for
        // the picked grade, benchmark on, and the comment without its outer spaces.
        assertEquals(listOf(40, 3, 3, 19, true, "Soft for the grade"), listOf(saved.angle, saved.bidCount, saved.quality, saved.difficulty, saved.isBenchmark, saved.comment))
        // Only the prefix up to the picked minute is compared, because the rest of climbedAt is
        // not set by the form.
        assertTrue(saved.climbedAt, saved.climbedAt.startsWith("2024-06-01 18:30"))
        // Robolectric does not deliver the child's result by itself, so it is passed back before
        // the check mark is read.
        returnResult(climb.requireActivity(), form)
        // createdFromResId tells which drawable resource the check mark was loaded from.
        assertEquals(R.drawable.ic_checkmark, checkmark()?.let { shadowOf(it).createdFromResId })
    }

    @Test
    fun ascentWithoutStarsOrGradeIsRefused() { // J24
        val (_, climb) = openClimb("Long Haul")
        choose(climb, R.id.create_ascent2)
        val form = next(climb.requireActivity()) as FragmentActivity
        val list = form.findViewById<ViewGroup>(R.id.list)
        detail(list, R.string.Difficulty).performClick(); pickInDialog("6b+/5.11a")
        val save = menuItem(form.supportFragmentManager.fragments.single(), title = "Save")
        // With no stars chosen, Save is disabled, yet the test still fires it through the menu to
        // show the click changes nothing.
        assertFalse(save.isEnabled)
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(save.itemId, 0)
        idle()
        assertFalse(form.isFinishing)
        // requestLog holds each request as method then path, so no PUT to the ascents path means
        // nothing was sent.
        assertTrue(StubStore.requestLog.none { it.startsWith("PUT /v1/ascents") })
        val error = ContextCompat.getColor(form, R.color.colorError)
        val starTint = form.findViewById<ImageView>(R.id.first_star).colorFilter
        // The refusal is shown by tinting the first star with the error colour in SRC_ATOP mode.
        assertEquals(PorterDuffColorFilter(error, PorterDuff.Mode.SRC_ATOP), starTint)
        // The picked grade stays on the form after the refused save.
        assertEquals("6b+/5.11a", detail(list, R.string.Difficulty).findViewById<TextView>(R.id.detail).text.toString())
    }

    @Test
    fun quickLogAscentRepeatsTheLastGradeAndStars() { // J25
        val (_, climb) = openClimb("Warm Welcome") // alex's last ascent at 40°: 6b/V4, two stars
        // The menu title carries the last grade and stars, and choosing it saves without opening a
        // form.
        assertEquals("Quick Log Ascent (6b/V4 **)", menuItem(climb, R.id.quick_log_ascent).title)
        choose(climb, R.id.quick_log_ascent)
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ascent_save_success) }
        val mine = StubStore.ascents.values.filter { it.climbUuid == "c0ffee00000000000000000000000001" && it.userId == 1 }
        // The two pairs are the existing ascent and the quick-logged one, which repeats quality 2
        // and difficulty 18.
        assertEquals(listOf(2 to 18, 2 to 18), mine.map { it.quality to it.difficulty })
        assertTrue(mine.last().climbedAt, mine.last().climbedAt.matches(microseconds))
    }

    @Test
    fun logAttemptsSavesTheBid() { // J26
        val (_, climb) = openClimb("Crimp Street")
        choose(climb, R.id.log_bid)
        val form = next(climb.requireActivity()) as FragmentActivity
        val list = form.findViewById<ViewGroup>(R.id.list)
        // The picked angle, 45, is the one the bid must store.
        detail(list, R.string.Angle).performClick(); pickInDialog("45°")
        detail(list, R.string.Attempts).performClick(); pickInDialog("4")
        list.findViewById<EditText>(R.id.comment).setText("Almost")
        choose(form.supportFragmentManager.fragments.single(), title = "Save")
        waitFor("the bid to save") { form.isFinishing }
        val bid = StubStore.bids.values.single { it.climbUuid == "c0ffee00000000000000000000000002" && it.userId == 1 }
        assertEquals(listOf(45, 4, "Almost"), listOf(bid.angle, bid.bidCount, bid.comment))
    }

    @Test
    fun quickLogAttemptSavesOneAttempt() { // J27
        val (_, climb) = openClimb("Crimp Street")
        choose(climb, R.id.quick_log_bid)
        // A quick log saves directly and confirms with a toast, so the test polls the latest
        // toast's text.
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bid_save_success) }
        val bid = StubStore.bids.values.single { it.climbUuid == "c0ffee00000000000000000000000002" && it.userId == 1 }
        // With no form, the saved bid has angle 40 and one attempt.
        assertEquals(listOf(40, 1), listOf(bid.angle, bid.bidCount))
        assertTrue(bid.climbedAt, bid.climbedAt.matches(microseconds))
    }

    @Test
    fun unlikeDropsTheClimbFromTheLikedList() { // J28
        // The filter is saved before the climb opens, and the "Unlike" title confirms the climb
        // starts liked.
        val (_, climb) = openClimb("Crimp Street", signedIn().also { AllServices.saveWallClimbFilter(homeBoard, ClimbFilter(requireLike = true)) })
        assertEquals("Unlike", menuItem(climb, R.id.like).title)
        choose(climb, R.id.like)
        waitFor("the tag to save") { menuItem(climb, R.id.like).title == "Like" }
        // Unliking keeps the tag row, since single() needs it, but sets isListed to false.
        assertFalse(StubStore.tags.single { it.entityUuid == "c0ffee00000000000000000000000002" && it.userId == 1 }.isListed)
        // backToList navigates up, and the list reloads under the liked-only filter.
        val list = backToList(climb).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("the liked list, now empty") { list.adapter!!.itemCount == 0 } // no climb row, no loading footer
    }

    @Test
    fun blockHidesTheClimbFromTheList() { // J29
        val (_, climb) = openClimb("Long Haul")
        choose(climb, R.id.block)
        // This waits until a view with id blocked appears in the climb screen.
        waitFor("the blocked mark") { climb.requireView().findViewById<View>(R.id.blocked) != null }
        assertEquals("Unblock", menuItem(climb, R.id.block).title)
        // A block is stored as a listed tag named ~block on the climb.
        assertTrue(StubStore.tags.single { it.entityUuid == "c0ffee00000000000000000000000004" && it.userId == 1 }.let { it.name == "~block" && it.isListed })
        val list = backToList(climb)
        // Waiting for another row first proves the list has loaded, so a missing Long Haul row
        // means hidden rather than not yet loaded.
        waitFor("the list") { row(list.requireView(), "Warm Welcome") != null }
        assertEquals(null, row(list.requireView(), "Long Haul"))
    }

    @Test
    fun shareSendsTheClimbsLink() { // J31
        val (_, climb) = openClimb("Warm Welcome")
        choose(climb, R.id.share_climb)
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does.
        val send = shadowOf(climb.requireActivity()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the climb's link, which ends in the climb UUID.
        assertEquals("https://localhost/climbs/c0ffee00000000000000000000000001", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reportNeedsAReasonThenPostsIt() { // J32
        val (_, climb) = openClimb("Crimp Street")
        choose(climb, R.id.report_climb)
        val report = next(climb.requireActivity())
        // Submitting with no reason chosen raises an alert and leaves the activity open.
        report.findViewById<View>(R.id.submit_button).performClick()
        assertEquals("Select a reason.", alert())
        assertFalse(report.isFinishing)
        val reasons = report.findViewById<ViewGroup>(R.id.message_list)
        // tapText climbs from the label to the nearest parent with a click listener, because the
        // text view itself may take no clicks.
        tapText(reasons, "Spam")
        report.findViewById<View>(R.id.submit_button).performClick()
        // The activity finishes at once, before the post reaches the stub, which is why the next
        // line waits for StubStore.reports.
        assertTrue(report.isFinishing)
        waitFor("the report") { StubStore.reports.isNotEmpty() }
        // The report holds the user id, the climb UUID as subject and the chosen reason as
        // message.
        assertEquals(listOf(1, "c0ffee00000000000000000000000002", "Spam"), StubStore.reports.single().let { listOf(it.userId, it.subject, it.message) })
    }

    /** A row of a form list by its label. */
    private fun detail(list: ViewGroup, label: Int): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.label)?.text == list.context.getString(label) }

    /** Sets the open dialog's fields with [set], then presses its positive button. */
    private fun dialogPick(set: (Dialog) -> Unit) {
        // Idling first lets the click that opens the dialog finish showing it, so getLatestDialog
        // returns this dialog.
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        set(dialog)
        // Pressing the positive button applies the values that set() put in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling again runs whatever the button triggers before the caller goes on.
        idle()
    }

    /** Up from the climb screen to the wall's list, reloaded. */
    private fun backToList(climb: Fragment): Fragment {
        val home = climb.requireActivity()
        (home as AppCompatActivity).onSupportNavigateUp()
        // shown() idles first, so it returns the fragment that navigating up reached.
        return shown(home)
    }
}
