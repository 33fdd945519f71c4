/*
 * Tests lighting the shown climb on a stubbed Bluetooth LED board, and the byte encoders behind
 * it. The end-to-end tests open a climb, choose Connect and answer the Bluetooth permission
 * request through `connect`. They then advertise a `LedBoard` and compare what it received with
 * `expected`. `expected` rebuilds the first frame's bytes from the catalogue rows in `StubStore`
 * and runs them through `prepBytesV3` or `prepBytesV2`. The remaining tests call those encoders
 * directly on single-role holds built by `hold` and `roles`.
 */
package com.galvira.auroraboard

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.galvira.auroraboard.controller.Climb2Fragment
import com.galvira.auroraboard.local.prepBytesV2
import com.galvira.auroraboard.local.prepBytesV3
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.service.AllServices
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.ledboard.LedBoard
import stubs.server.StubStore

/** J18: lighting the shown climb on the LED board over Bluetooth, and the bytes it rests on. */
class LedJobsTest : AppTest() {
    /**
     * Key of the climb that `climbScreen()` opens first.
     */
    private val warmWelcome = "c0ffee00000000000000000000000001"

    @Test
    fun j18_connectFromClimbScreenLightsEachShownClimbAndLogsIt() {
        val (home, climb) = climbScreen()
        val board = LedBoard("Galvira LED Kit#GB1001@3")
        connect(home, climb)
        // The scan dialog's second text reads "Scanning" before any board has advertised.
        assertEquals("Scanning", dialogTexts()[1])
        assertEquals(1, board.advertise())
        waitFor("the climb on the board") { board.received() == expected(warmWelcome, v3 = true) }
        // The progress dialog has closed once the climb has been sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Lets the delayed logging of the shown climb come due; the exhibit row carries GB1001,
        // the serial in the advertised name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("the exhibit") { synchronized(StubStore) { StubStore.exhibits.any { it.climbUuid == warmWelcome && it.serialNumber == "GB1001" && it.userId == 1 } } }
        // Cleared so the next check sees only the bytes for the climb swiped to.
        board.clearReceived()
        climb.onSwipeLeft()
        val next = climb.viewModel.selectedClimbUUID!!
        assertNotEquals(warmWelcome, next)
        // No wait is needed, because the bytes for the new climb are already there right after the
        // swipe.
        assertEquals(expected(next, v3 = true), board.received())
        board.clearReceived()
        climb.onOptionsItemSelected(RoboMenuItem(R.id.mirror))
        assertEquals(expected(next, v3 = true, mirrored = true), board.received())
        // Mirroring must really change the bytes, not resend the same frame.
        assertNotEquals(expected(next, v3 = true), board.received())
        // Choosing Connect again while connected asks for confirmation, and the positive button
        // disconnects.
        climb.onOptionsItemSelected(RoboMenuItem(R.id.connect))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(board.connected)
    }

    @Test
    fun j18_kitWithoutAutoConnectIsTappedAndLetGoAfterTheUsersAutoDisconnectInterval() {
        val (home, climb) = climbScreen()
        // The disconnect interval is saved first, in seconds, so the checks at 59 s and 61 s fall
        // on either side of it.
        AllServices.saveAutoDisconnectInterval(60)
        val board = LedBoard("Galvira LED Kit#GB1002@2")
        connect(home, climb)
        board.advertise()
        idle()
        // This kit is not joined on its own after advertising; the user has to tap it in the
        // dialog.
        assertFalse(board.connected)
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, "Galvira LED Kit Mini")
        // The board is checked against the v2 encoding.
        waitFor("the climb on the board") { board.received() == expected(warmWelcome, v3 = false) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(board.connected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the auto disconnect") { !board.connected }
    }

    @Test
    fun j18_refusedPermissionOrBluetoothOffShowTheCodesMessages() {
        val (home, climb) = climbScreen()
        // Denying the permissions shows the `ble_not_enabled` message.
        connect(home, climb, grant = false)
        assertTrue(app.getString(R.string.ble_not_enabled) in dialogTexts())
        // With the adapter off and BLE scanning not always available, the scan fails with its own
        // message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).run { setEnabled(false); setBleScanAlwaysAvailable(false) }
        connect(home, climb)
        assertTrue(dialogTexts().toString(), "Android failed to scan for LED kits. Try again." in dialogTexts())
    }

    @Test
    fun v3FrameHasLengthChecksumAndRoleColourAsRrrgggbb() {
        // 'T', position 300 low byte first, magenta 111 000 11; checksum ~(0x54+0x2C+0x01+0xE3) & 0xFF
        assertEquals(listOf(0x01, 4, 0x9B, 0x02, 0x54, 0x2C, 0x01, 0xE3, 0x03),
            prepBytesV3(listOf(hold(300, 14)), roles("FF00FF")))
    }

    @Test
    fun longClimbIsSplitIntoMessagesOfAtMost255BodyBytes() {
        // 200 holds of 3 bytes: 84 in 'R', 84 in 'Q', the last 32 in 'S'
        val bytes = prepBytesV3(List(200) { hold(it, 14) }, roles("FFFFFF"))
        // Splits the output into framed messages: 0x01 at offset 0, the body length at 1, 0x02 at
        // 3, the body from 4, then 0x03, so each frame takes length + 5 bytes.
        val messages = mutableListOf<List<Int>>()
        var i = 0
        while (i < bytes.size) {
            val length = bytes[i + 1]
            assertEquals(listOf(0x01, 0x02, 0x03), listOf(bytes[i], bytes[i + 3], bytes[i + 4 + length]))
            messages += bytes.subList(i + 4, i + 4 + length)
            i += length + 5
        }
        // Each body is one command byte plus 3 bytes per hold: 1 + 84 × 3 = 253, and 1 + 32 × 3 =
        // 97.
        assertEquals(listOf(0x52 to 253, 0x51 to 253, 0x53 to 97), messages.map { it[0] to it.size })
    }

    @Test
    fun v2PacksTenPositionBitsWithTwoBitColoursDimmedToThePowerBudget() {
        // 'P', position 513 = 0x201: low byte 1, top bits 10 under red 11 00 00
        assertEquals(listOf(0x01, 3, 0xEC, 0x02, 0x50, 0x01, 0xC2, 0x03), prepBytesV2(listOf(hold(513, 14)), roles("FF0000"), 1))
        // white at full power is 0.3 W a hold: 59 holds fit 18 W, 61 are dimmed to 10 10 10
        fun colours(holds: Int) = prepBytesV2(List(holds) { hold(it, 14) }, roles("FFFFFF"), 1).drop(5).dropLast(1).filterIndexed { n, _ -> n % 2 == 1 }.toSet()
        // `colours` keeps only the colour byte of each two-byte hold, after dropping the header,
        // the command byte and the end byte; every hold must share one value.
        assertEquals(setOf(0xFC), colours(59))
        assertEquals(setOf(0xA8), colours(61))
    }

    /**
     * Only the LED position and role are set; the encoders are not expected to read the other
     * fields.
     */
    private fun hold(position: Int, role: Int) = ClimbPlacementMinimalData(0, 0, position, 0, role)

    /**
     * One role, id 14, with the same colour in both colour fields, so each hold gets that colour.
     */
    private fun roles(ledColor: String) = mapOf(14 to PlacementRole(14, 1, 3, "finish", "Finish", ledColor, ledColor))

    /** The bytes for the climb's first frame on Home Board's size, worked out from the server's rows. */
    private fun expected(climbUuid: String, v3: Boolean, mirrored: Boolean = false): List<Int> = synchronized(StubStore) {
        // Row data of one table from the stub server's catalogue; `!!` fails if the table is
        // missing.
        fun rows(table: String) = StubStore.catalogue[table]!!.map { it.data }
        // LED positions depend on the product size, so Home Board's size picks the rows of the
        // `leds` table.
        val sizeId = StubStore.walls.values.first { it.name == "Home Board" }.productSizeId
        val holeOf = rows("placements").associate { it.getInt("id") to it.getInt("hole_id") }
        val mirrorOf = rows("holes").associate { it.getInt("id") to it.getInt("mirrored_hole_id") }
        val led = rows("leds").filter { it.getInt("product_size_id") == sizeId }.associate { it.getInt("hole_id") to it.getInt("position") }
        val roles = rows("placement_roles").associate { it.getInt("id") to PlacementRole(it.getInt("id"), 1, 0, "", "", it.getString("led_color"), "") }
        // Only the first frame is used, and each `p<placement>r<role>` token becomes one hold.
        val holds = Regex("p(\\d+)r(\\d+)").findAll(StubStore.climbs[climbUuid]!!.frames.split(',')[0]).map {
            val hole = holeOf[it.groupValues[1].toInt()]!!
            // Mirroring swaps the hole for its mirror hole before the LED position is looked up.
            hold(led[if (mirrored) mirrorOf[hole]!! else hole]!!, it.groupValues[2].toInt())
        }.toList()
        // The v2 encoder also takes the app's `leds_per_hold` resource.
        if (v3) prepBytesV3(holds, roles) else prepBytesV2(holds, roles, app.resources.getInteger(R.integer.leds_per_hold))
    }

    /** Signs alex in and opens "Warm Welcome" on Home Board, on a phone with Bluetooth LE. */
    private fun climbScreen(): Pair<Activity, Climb2Fragment> {
        // The device is made to report Bluetooth LE, which the connect path expects.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        return openClimb("Warm Welcome")
    }

    /** The climb menu's connect item, then the user's answer to the Bluetooth permission request. */
    private fun connect(home: Activity, climb: Climb2Fragment, grant: Boolean = true) {
        climb.onOptionsItemSelected(RoboMenuItem(R.id.connect))
        idle()
        val ask = shadowOf(home).lastRequestedPermission
        // Connect asks for both the scan and the connect permission in a single request.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), ask.requestedPermissions.toList())
        // Granting at the shadow level makes later permission checks pass, not just the callback
        // below.
        if (grant) shadowOf(app).grantPermissions(*ask.requestedPermissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Packs the answers in the extras a permission result carries.
        val answers = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(ask.requestedPermissions.size) { answer })
        // Hands the answers to the activity through its private dispatch method, as the framework
        // would, so its permission callback runs.
        ReflectionHelpers.callInstanceMethod<Unit>(home, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, ask.requestCode), ClassParameter.from(Intent::class.java, answers))
        idle()
    }

    /**
     * Texts of the most recent dialog, which is the connect or scan dialog in these tests.
     */
    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)
}
