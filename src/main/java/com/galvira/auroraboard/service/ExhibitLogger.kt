/*
 * Debounces exhibit saves: each call replaces the stored arguments and restarts a 3-second timer,
 * so only the latest call in a burst reaches the server, sent on a new background thread.
 */
package com.galvira.auroraboard.service

import android.os.Handler
import android.os.Looper
import com.galvira.auroraboard.remote.centralServerSaveExhibit

class ExhibitLogger {

    private val delay = 3000L

    private val handler by lazy {

        // Main looper for the 3 s timer; the send itself runs on its own thread, off the main one.
        Handler(Looper.getMainLooper())
    }
    private val runnable = Runnable { runnableTimedOut() }

    private var domain: String? = null
    private var token: String? = null
    private var climbUUID: String? = null
    private var serialNumber: String? = null

    /**
     * Calls at 0 s and 2 s cancel the first timer and send once, at 5 s, with the second call's
     * values.
     */
    fun saveExhibit(domain: String, token: String, climbUUID: String, serialNumber: String?): Unit {

        handler.removeCallbacks(runnable)

        this.domain = domain
        this.token = token
        this.climbUUID = climbUUID
        this.serialNumber = serialNumber

        handler.postDelayed(runnable, delay)
    }

    private fun runnableTimedOut(): Unit {

        val domain = this.domain
        val token = this.token
        val climbUUID = this.climbUUID
        val serialNumber = this.serialNumber

        // serialNumber is the only value allowed to be null in the send.
        if (domain != null && token != null && climbUUID != null) {

            Thread { centralServerSaveExhibit(
                domain = domain,
                token = token,
                climbUUID = climbUUID,
                serialNumber = serialNumber) }.start()
        }
    }
}
