/*
 * Marks a climb as unlisted by sending a PUT with body {"is_listed":false} to that climb's
 * is_listed path. It returns true only for status 200, and IO and JSON exceptions reach the
 * caller.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.net.APIServer
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class, JSONException::class)
internal fun centralServerDelistClimb(
    apiServer: APIServer,
    token: String,
    climbUUID: String,
) : Boolean {
    val bodyObj = JSONObject()
    bodyObj.put("is_listed", false)
    val pathString = "/v1/climbs/${climbUUID}/is_listed"
    val result = apiServer.put(pathString, token, "application/json", bodyObj.toString())
    val responseCode = result.first
    return (responseCode == 200)
}
