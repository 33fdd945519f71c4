package com.galvira.auroraboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.controller.WallClimbsMasterFragment
import com.galvira.auroraboard.view.Toolbox
import com.google.android.material.slider.Slider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A wall's climbs, finding them, and the climb screen (J11, J14–J17, J19–J21). */
@Config(qualifiers = "w400dp-h1500dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClimbsJobsTest : AppTest() {
    private val all = listOf("Warm Welcome", "Long Haul", "Crimp Street", "Bolt Only", "Alex Draft")

    private fun names(master: Fragment) = rows(master.requireView()).map { texts(it).first() }

    /** The climb screen's header: name, setter, grade (and stars) as shown. */
    private fun header(climb: Fragment) = listOf(R.id.climb_name, R.id.setter_username, R.id.difficulty)
        .map { climb.requireView().findViewById<TextView>(it)?.takeIf { v -> v.isShown }?.text?.toString() }

    /** Runs the screen [from] started for a result, lets [act] work in it, and hands its result back. */
    private fun forResult(from: Activity, act: (Activity) -> Unit) {
        val started = shadowOf(from).nextStartedActivityForResult ?: error("${from.javaClass.simpleName} started nothing")
        val screen = start(started.intent)
        act(screen)
        assertTrue("${screen.javaClass.simpleName} did not finish", screen.isFinishing)
        returnResult(from, screen)
    }

    private fun swipe(view: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, a, x + dx * i / 2, 200f, 0))
        idle()
    }

    /**
     * Mean x (0..1 of the width) of the pixels the climb view paints in the start holds' screen colour (NaN: none).
     * ClimbView places holds only once the board image is loaded, so holds drawn means drawn over it.
     */
    private fun startHoldsX(climb: Fragment): Double {
        val view = climb.requireView().findViewById<View>(R.id.climb)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val xs = (0 until view.width).flatMap { x -> (0 until view.height).filter { y -> bitmap.getPixel(x, y) == 0xFF00DD00.toInt() }.map { x } }
        return xs.average() / view.width
    }

    private fun searchRow(screen: Activity, label: String): View {
        val list = screen.findViewById<ViewGroup>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { label in texts(it) }
    }

    private fun count(screen: Activity): String {
        waitFor("the count") { screen.findViewById<ViewGroup>(R.id.list).getChildAt(0).findViewById<View>(R.id.spinner).visibility != View.VISIBLE }
        return texts(screen.findViewById<ViewGroup>(R.id.list).getChildAt(0)).last()
    }

    // J11: a wall row shows its layout and climb count; tapping it lists the synced climbs at the wall's angle.
    @Test
    fun wallOpensItsClimbs() {
        val home = signedIn()
        val walls = wallsPage(home).requireView()
        assertEquals(listOf("Home Board", "Layout: Galvira Original", "5"), texts(rows(walls).single()).take(3))
        tapRow(walls, "Home Board")
        val master = shown(home) as WallClimbsMasterFragment
        assertEquals(all, names(master))
        assertEquals(listOf("Warm Welcome", "Set: alex, FA: sam\n2 ascensionists", "Alex Favourites", "6b/V4"), texts(rows(master.requireView())[0]))
        assertEquals("Home Board", (home as AppCompatActivity).supportActionBar!!.title)
    }

    // J14: the typed name narrows the list and is still there when the wall is opened again.
    @Test
    fun nameSearchNarrowsAndIsRemembered() {
        val (home, master) = homeBoard()
        master.requireView().findViewById<EditText>(R.id.search_input).setText("long ")
        assertEquals(listOf("Long Haul"), names(master))
        home.onBackPressed()
        val (_, again) = homeBoard(home)
        assertEquals("long", again.requireView().findViewById<EditText>(R.id.search_input).text.toString())
        assertEquals(listOf("Long Haul"), names(again))
    }

    // J15: switches and pickers change a live count and, on leaving, the list; "clear" resets them.
    @Test
    fun filterScreenChangesTheList() {
        val (home, master) = homeBoard()
        master.requireView().findViewById<View>(R.id.search_button).performClick()
        forResult(home) { search ->
            assertEquals("5", count(search))
            val boulders = searchRow(search, "Include Boulders").findViewById<SwitchCompat>(R.id.slider)
            boulders.performClick()
            assertEquals("1", count(search))                     // Long Haul, the only route
            boulders.performClick()
            searchRow(search, "Username").performClick()
            forResult(search) { setters ->
                setters.findViewById<EditText>(R.id.search_input).setText("sa")
                assertEquals(listOf(listOf("sam", "1")), rows(setters.window.decorView).map { texts(it) })
                tapRow(setters.window.decorView, "sam")
            }
            assertEquals("1", count(search))
            shadowOf(search).clickMenuItem(android.R.id.home)
        }
        assertEquals(listOf("Crimp Street"), names(master))
        master.requireView().findViewById<View>(R.id.search_button).performClick()
        forResult(home) { search ->
            shadowOf(search).clickMenuItem(R.id.clear)
            assertEquals("5", count(search))
            searchRow(search, "Order").performClick()
            pickInDialog("Newest")
            shadowOf(search).clickMenuItem(android.R.id.home)
        }
        assertEquals(listOf("Alex Draft", "Long Haul", "Bolt Only", "Crimp Street", "Warm Welcome"), names(master))
        master.requireView().findViewById<View>(R.id.search_button).performClick()
        forResult(home) { search ->
            searchRow(search, "Order").performClick()
            pickInDialog("Random")                              // shuffled on the way back
            shadowOf(search).clickMenuItem(android.R.id.home)
        }
        assertEquals(all.sorted(), names(master).sorted())
    }

    // J16: the list's angle menu redraws the stats at the picked angle.
    @Test
    fun angleMenuChangesTheListsStats() {
        val (_, master) = homeBoard()
        choose(master, R.id.angle)
        pickInDialog("30°")
        assertEquals("30°", menuItem(master, R.id.angle).title)
        assertEquals(listOf("Warm Welcome", "Set: alex, FA: galvira_gym\n1 ascensionist", "Alex Favourites", "5b/V1"), texts(rows(master.requireView())[0]))
        assertEquals(listOf("Long Haul", "Set: alex", "Project", "7a/5.11d", "40°"), texts(rows(master.requireView())[1]))
    }

    // J16: the climb's angle screen lists each angle's stats; picking one redraws the climb there.
    @Test
    fun climbAngleScreenShowsStatsPerAngle() {
        val (home, climb) = openClimb("Warm Welcome")
        choose(climb, R.id.angle)
        forResult(home) { angles ->
            assertEquals("Climb Angles", angles.title)
            val rows = rows(angles.window.decorView).map { texts(it) }
            assertEquals(listOf("30°", "FA: galvira_gym, 2024-03-06", "1 person has sent at this angle.", "5b/V1"), rows[2])
            assertEquals(listOf("40° (Set at Angle)", "FA: sam, 2024-03-02", "2 people have sent at this angle.", "6b/V4"), rows[4])
            tapRow(angles.window.decorView, "30°")
        }
        assertEquals(listOf("Warm Welcome", "alex", "5b/V1"), header(climb))
        assertEquals("30°", menuItem(climb, R.id.angle).title)
    }

    // J17: a tapped climb shows its header and holds; swipes step through the list and wrap; "forward" resumes it.
    @Test
    fun climbsOneByOne() {
        val (home, climb) = openClimb("Long Haul")
        assertEquals(listOf("Long Haul", "alex", "7a/5.11d"), header(climb))
        assertTrue(listOf(R.id.first_star, R.id.second_star, R.id.third_star)
            .all { shadowOf(climb.requireView().findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.ic_star_filled })
        assertTrue(startHoldsX(climb) < 0.5)
        val holds = climb.requireView().findViewById<View>(R.id.climb)
        swipe(holds, -300f)
        assertEquals(listOf("Crimp Street", "sam", "6c/V5"), header(climb))
        swipe(holds, 300f)
        swipe(holds, 300f)
        assertEquals("Warm Welcome", header(climb)[0])
        swipe(holds, 300f)
        assertEquals("Alex Draft", header(climb)[0])          // wrapped to the last
        swipe(holds, -300f)
        assertEquals("Warm Welcome", header(climb)[0])        // and back to the first
        swipe(holds, -300f)
        swipe(holds, -300f)
        home.onBackPressed()
        choose(shown(home), R.id.forward)
        assertEquals("Crimp Street", header(shown(home))[0])
    }

    // J17: a climb the device does not have shows climb_not_found.
    @Test
    fun missingClimbIsNotFound() {
        signedIn()
        val home = next(launch(Uri.parse("https://localhost/climbs/c0ffee000000000000000000000000ff")))
        idle()
        assertTrue(shown(home).requireView().findViewById<View>(R.id.climb_not_found).isShown)
        assertEquals(listOf(null, null, null), header(shown(home)))
    }

    // J19: on the mirrored layout the mirror menu redraws the start holds on the other side.
    @Test
    fun mirrorRedrawsTheClimbMirrored() {
        val (_, climb) = openClimb("Warm Welcome")
        assertTrue(menuItem(climb, R.id.mirror).isVisible)
        assertTrue(startHoldsX(climb) < 0.5)
        choose(climb, R.id.mirror)
        assertTrue(startHoldsX(climb) > 0.5)
    }

    // J20: a route's frames step, play and pause; the pace and units are kept for the next visit.
    @Test
    fun routeFramesPlayAndRememberPace() {
        val (home, climb) = openClimb("Long Haul")
        val toolbox = climb.requireView().findViewById<Toolbox>(R.id.toolbox)
        val (times, buttons, pace) = (0..2).map { toolbox.getChildAt(it) as ViewGroup }
        assertEquals(listOf("001", "005", "reset"), texts(toolbox))
        assertTrue(startHoldsX(climb) < 0.5)
        buttons.getChildAt(3).performClick()                   // next frame
        assertEquals("002", texts(toolbox)[0])
        assertTrue(startHoldsX(climb).isNaN())                 // frame 2 has no start holds
        buttons.getChildAt(2).performClick()                   // play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        buttons.getChildAt(2).performClick()                   // pause
        val paused = texts(toolbox)[0]
        assertTrue(paused > "002")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(paused, texts(toolbox)[0])
        (pace.getChildAt(2) as Slider).value = 0.5f            // about 7.7 s a frame
        times.getChildAt(0).performClick()                     // units: seconds
        assertEquals("0:30", texts(toolbox)[1])
        home.onBackPressed()
        tapRow(shown(home).requireView(), "Long Haul")
        assertEquals(listOf("0:00", "0:30", "reset"), texts(shown(home).requireView().findViewById<Toolbox>(R.id.toolbox)))
    }

    // J21: when the picked interval is up the climb is shown mirrored (layout 1), then the next climb.
    @Test
    fun timerMovesToTheNextClimb() {
        val (home, climb) = openClimb("Warm Welcome")
        choose(climb, R.id.timer)
        pickInDialog("0:15")
        assertEquals(listOf("0:00", "0:15"), texts(climb.requireView().findViewById(R.id.timer_view)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("Warm Welcome", header(climb)[0])
        val x = startHoldsX(climb)
        repeat(60) { if (startHoldsX(climb) == x) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals("Warm Welcome", header(climb)[0])
        assertTrue(startHoldsX(climb) > 0.5)
        repeat(60) { if (header(climb)[0] == "Warm Welcome") shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals("Long Haul", header(climb)[0])
        assertTrue(startHoldsX(climb) < 0.5)
    }
}
