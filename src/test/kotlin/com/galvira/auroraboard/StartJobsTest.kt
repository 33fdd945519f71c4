/*
 * Robolectric tests of the first screens: sign-up, sign-in, the forgot-password link, the first
 * sync with its retry, and the settings screen reached from the Profile tab. The private
 * extensions type into fields, read an error text only while it is visible, and peek at the next
 * started activity without consuming it. A wait can therefore poll for a launch, and next can
 * still take that launch afterwards. Server behaviour is shaped by changing StubStore under its
 * lock, including forced failures that are added before a screen acts. The settings tests share
 * the settings navigation and the sign-out confirmation step.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galvira.auroraboard.controller.Climb2Fragment
import com.galvira.auroraboard.controller.Home2Activity
import com.galvira.auroraboard.controller.SettingsActivity
import com.galvira.auroraboard.controller.SignInActivity
import com.galvira.auroraboard.controller.SignUpActivity
import com.galvira.auroraboard.controller.SyncActivity
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.ClimbDrawingModel
import com.galvira.auroraboard.view.ClimbView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.server.ForcedFailure
import stubs.server.StubStore

/** Sign-up, sign-in, password reset, the first sync, and the settings screen (J02–J06, J59, J60). */
class StartJobsTest : AppTest() {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Returns null for a hidden view, so a wait on an error ends only when the error is actually
     * shown, not merely when its text has been set.
     */
    private fun Activity.shownText(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    /**
     * Peeking leaves the intent queued, so next can still take it after the wait.
     */
    private fun started(from: Activity) = shadowOf(from).peekNextStartedActivity()?.component?.className

    @Test
    fun signUpShowsBlankFieldErrorThenSyncs() {
        // The username field is left empty on the first attempt so that the required-field error
        // appears.
        val signUp = next(launch()) as SignUpActivity
        signUp.type(R.id.password_edit_text, "secret99")
        signUp.type(R.id.email_address_edit_text, "jo@example.com")
        signUp.findViewById<View>(R.id.sign_up_button).performClick()
        waitFor("the username error") { signUp.shownText(R.id.username_error_text_view) != null }
        assertEquals(app.getString(R.string.username_required), signUp.shownText(R.id.username_error_text_view))

        signUp.type(R.id.username_edit_text, "jo_climbs")
        signUp.findViewById<View>(R.id.sign_up_button).performClick()
        waitFor("the sync screen") { started(signUp) != null }
        assertTrue(next(signUp) is SyncActivity)
        // Both the move to the sync screen and the user on the server are checked, so a sign-up
        // that moved on without creating the user would fail.
        assertTrue(synchronized(StubStore) { StubStore.users.values.any { it.username == "jo_climbs" } })
    }

    @Test
    fun signInShowsWrongPasswordThenSyncs() {
        val signUp = next(launch())
        signUp.findViewById<Button>(R.id.sign_in_button).performClick()
        val signIn = next(signUp) as SignInActivity
        // On the second try the padded username signs in as user 1, so spaces around the name do
        // not stop the sign-in.
        signIn.type(R.id.username_edit_text, " alex ")
        signIn.type(R.id.password_edit_text, "wrong")
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        waitFor("the password error") { signIn.shownText(R.id.password_error_text_view) != null }
        assertEquals(app.getString(R.string.password_incorrect), signIn.shownText(R.id.password_error_text_view))

        signIn.type(R.id.password_edit_text, "password1")
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        waitFor("the sync screen") { started(signIn) != null }
        assertTrue(next(signIn) is SyncActivity)
        assertEquals(1, AllServices.readSession()?.userId)
    }

    @Test
    fun forgotPasswordOpensTheWebPage() {
        val signUp = next(launch())
        signUp.findViewById<Button>(R.id.sign_in_button).performClick()
        val signIn = next(signUp)
        signIn.findViewById<Button>(R.id.forgot_password_button).performClick()
        // Unlike the peek in started, nextStartedActivity takes the intent off the queue.
        // Forgot-password sends the user to the URL resource in a plain ACTION_VIEW.
        val intent = shadowOf(signIn).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.forgot_password_url), intent.dataString)
    }

    @Test
    fun syncShowsErrorWithRetryThenMovesOn() {
        AllServices.signIn(SignInDetails("alex", "password1"))
        // This failure is removed only after the error has appeared, and only then is Retry
        // tapped. That ordering lets the retry reach a working server and move on to home.
        val failure = ForcedFailure("POST", "/v1/sync", 500)
        synchronized(StubStore) { StubStore.forcedFailures += failure }
        val sync = next(launch()) as SyncActivity
        waitFor("the sync error") { app.getString(R.string.sync_error) in texts(sync.window.decorView) }
        synchronized(StubStore) { StubStore.forcedFailures -= failure }

        sync.window.decorView.findViewWithText(app.getString(R.string.Retry_Sync)).performClick()
        waitFor("the home screen") { started(sync) != null }
        assertEquals(Home2Activity::class.java.name, started(sync))
    }

    // ---- Settings (J06, J59, J60) ----

    /** Home → Profile tab → ⋮ Settings. */
    private fun settings(): SettingsActivity {
        val home = profileTab()
        shown(home).onOptionsItemSelected(RoboMenuItem(R.id.settings))
        return next(home) as SettingsActivity
    }

    /**
     * first() throws when no view carries the text, so a missing button fails the test at this
     * point rather than later.
     */
    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }

    private fun signOutConfirmed(settings: SettingsActivity) {
        // Runs pending main-thread work first, then clicks. The confirmation must be the latest
        // dialog for the cast below to hold.
        idle()
        settings.findViewById<View>(R.id.sign_out_button).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(confirm.isShowing)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun signOutDeletesTheLoginAndReturnsToSignUp() {
        val settings = settings()
        assertTrue("alex" in texts(settings.window.decorView))
        // The token is read before signing out, because the session is gone afterwards. The server
        // check then looks up that exact login.
        val token = AllServices.readSession()!!.token
        signOutConfirmed(settings)
        waitFor("the sign-up screen") { started(settings) != null }
        assertEquals(SignUpActivity::class.java.name, started(settings))
        assertFalse(synchronized(StubStore) { token in StubStore.logins })
        assertNull(AllServices.readSession())
    }

    @Test
    fun signOutRefusedKeepsTheSession() {
        val settings = settings()
        synchronized(StubStore) { StubStore.forcedFailures += ForcedFailure("DELETE", "/v1/logins/", 500) }
        signOutConfirmed(settings)
        val confirm = ShadowDialog.getLatestDialog()
        // The error dialog is recognised as a newer latest dialog that is not the confirmation,
        // because the confirmation can still be the latest one right after the click.
        waitFor("the error") { ShadowDialog.getLatestDialog().let { it !== confirm && it.isShowing } }
        assertTrue("Unexpected Exception" in texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString())
        assertNotNull(AllServices.readSession())
        // No activity is started, so the user stays on settings while still signed in.
        assertNull(started(settings))
    }

    @Test
    fun ledConnectionSettingsAreSavedPerUser() {
        val settings = settings()
        // The click turns auto-connect off, as readIsAutoConnect returns false afterwards.
        settings.findViewById<CompoundButton>(R.id.auto_connect_value).performClick()
        settings.findViewById<View>(R.id.auto_disconnect_list_item).performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog()
        tapRow(picker.window!!.decorView, "10 minutes")
        assertEquals("10 minutes", settings.findViewById<TextView>(R.id.value).text.toString())
        assertFalse(AllServices.readIsAutoConnect())
        // The "10 minutes" choice is stored as 600 seconds.
        assertEquals(600, AllServices.readAutoDisconnectInterval())

        // The settings are kept per user. Signing in as sam gives auto-connect on and no interval,
        // unaffected by the changes made for alex.
        AllServices.signIn(SignInDetails("sam", "password2"))
        assertTrue(AllServices.readIsAutoConnect())
        assertNull(AllServices.readAutoDisconnectInterval())
    }

    @Test
    fun colorBlindSettingsChangeHowClimbsAreDrawn() {
        val settings = settings()
        val contrastSection = settings.findViewById<View>(R.id.contrast_blind_section)
        // The contrast option stays hidden until the colour-blind switch is turned on.
        assertEquals(View.GONE, contrastSection.visibility)
        settings.findViewById<CompoundButton>(R.id.color_blind_value).performClick()
        assertEquals(View.VISIBLE, contrastSection.visibility)
        settings.findViewById<CompoundButton>(R.id.contrast_blind_value).performClick()
        settings.finish()

        val home = next(launch()) // reopens on the Profile tab, the last one used
        tapRow(home, "Climbs on This Wall")
        tapRow(home, "Warm Welcome")
        val climbView = (shown(home) as Climb2Fragment).requireView().findViewById<ClimbView>(R.id.climb)
        val model = ReflectionHelpers.getField<ClimbDrawingModel>(climbView, "model")
        // Both flags reach the drawing model of a climb opened after a relaunch, so the settings
        // outlive the settings screen.
        assertTrue(model.isColorBlind && model.isContrastBlind)
    }
}
