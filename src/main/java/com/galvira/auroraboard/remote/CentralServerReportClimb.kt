/*
 * Sends a climb report as a JSON POST to /v1/climb_reports through APIServer, using the given
 * token.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ClimbReport
import com.galvira.auroraboard.net.APIServer
import org.json.JSONObject

/**
 * Nothing is caught here, so any exception from put or post reaches the caller.
 */
fun centralServerReportClimb(
        apiServer: APIServer,
        token: String,
        climbReport: ClimbReport) {

    var jsonObj = JSONObject()
    jsonObj.put("climb_uuid", climbReport.climbUUID)
    jsonObj.put("user_id", climbReport.userID)
    jsonObj.put("message", climbReport.message)

    var requestBody = jsonObj.toString()

    apiServer.post("/v1/climb_reports", token, "application/json", requestBody)
}
