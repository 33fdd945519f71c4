package com.galvira.auroraboard.service

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.galvira.auroraboard.bizop.Sync

class Syncer(val sync: Sync): LimitedSyncer {

    private lateinit var handler: Handler
    private val initialDelay: Long = 10000 // when the first sync will happen post-launch (10 seconds)
    /**
     * 5 * 60000 ms = 300000 ms between the end of one run and the next.
     */
    private val interval: Long = 5 * 60000 // how often to sync (5 minutes = 5m * 60000msec)

    /* Define Runnable that does the following:
           - execute the sync method
           - re-schedule itself to run again after interval.
    */

    private val repeatingSync = object : Runnable {
        override fun run() {
            try {
                doTask()
            } catch (err: Exception) {
                Log.e(project_log_name, "<Syncer><repeatingSync><run> Exception: ${err}.")
            } finally {
                // Reschedules even after a failed sync, so one exception never ends the repeating
                // cycle.
                scheduleNext()
            }
        }
    }

    // Initialize a background handler thread and schedule first run
    fun start() {
        val handlerThread = HandlerThread("Sync Thread").apply { start() }
        // Scheduled and manual syncs all run on this one looper, so they never overlap.
        handler = Handler(handlerThread.looper)
        handler.postDelayed(repeatingSync, initialDelay)
    }

    private fun scheduleNext() {
        handler.postDelayed(repeatingSync, interval)
    }

    // Allow manual refresh request with success/failure callback
    override fun syncNow(callback: (Boolean) -> Unit) {
        // handler is lateinit, so this throws if start() has not run yet.
        handler.post(object : Runnable {
            override fun run() {
                var success = false
                try {
                    doTask()
                    success = true
                } catch (e: Exception) {
                    Log.e(project_log_name, "<Syncer><syncNow> Exception: ${e}.")
                } finally {
                    // The callback runs on the sync thread, not the main thread, on success or
                    // failure alike.
                    callback(success)
                }
            }
        })
    }

    private fun doTask() {
        Log.d(project_log_name, "<Syncer><doTask> this is the runnable running")
        sync.execute()
    }
}
