package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galvira.auroraboard.controller.SplashActivity
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
            shadowOf(Looper.getMainLooper()).idle()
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
}
