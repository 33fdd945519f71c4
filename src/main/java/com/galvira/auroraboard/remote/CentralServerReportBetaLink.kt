/*
 * Sends a beta-link report as a JSON POST to /v1/beta_link_reports through APIServer, using the
 * given token.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.BetaLinkReport
import com.galvira.auroraboard.net.APIServer
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class, JSONException::class)
fun centralServerReportBetaLink(
        apiServer: APIServer,
        token: String,
        betaLinkReport: BetaLinkReport) {

    var jsonObj = JSONObject()
    jsonObj.put("user_id", betaLinkReport.userID)
    jsonObj.put("link", betaLinkReport.link)
    jsonObj.put("message", betaLinkReport.message)

    var requestBody = jsonObj.toString()

    apiServer.post("/v1/beta_link_reports", token, "application/json", requestBody)
}
