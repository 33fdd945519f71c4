package com.galvira.auroraboard.controller

import com.galvira.auroraboard.service.AllServices

/** Reports a climb with the picked message; run off the main thread, as it talks to the server. */
class ReportClimbTask(private val climbUUID: String, private val message: String) : Runnable {
    override fun run() {
        AllServices.reportClimb(climbUUID, message)
    }
}
