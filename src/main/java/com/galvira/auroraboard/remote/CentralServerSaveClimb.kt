/*
 * Builds the JSON body for saving a climb, with its placements turned into compressed frames, and
 * PUTs it through APIServer to the climb's path. It returns the parsed reply on status 200 and
 * null for any other status, while I/O and JSON errors propagate to the caller.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.compressFrames
import com.galvira.auroraboard.model.framesFromClimbPlacements
import com.galvira.auroraboard.net.APIServer

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class, JSONException::class)
fun centralServerSaveClimb(
    apiServer: APIServer,
    token: String,
    climbDetails: ClimbDetails,
): JSONObject? {
    val frames = compressFrames(framesFromClimbPlacements(climbDetails.placements))
    val requestObject = JSONObject()
    requestObject.put("uuid", climbDetails.uuid)
    requestObject.put("layout_id", climbDetails.layoutId)
    requestObject.put("setter_id", climbDetails.setterId)
    requestObject.put("name", climbDetails.name)
    requestObject.put("description", climbDetails.description)
    requestObject.put("is_draft", climbDetails.isDraft)
    requestObject.put("frames_count", climbDetails.framesCount)
    requestObject.put("frames_pace", climbDetails.framesPace)
    requestObject.put("frames", frames)
    // When angle is null the key is left out entirely rather than sent as JSON null; otherwise the
    // value of toInt() is sent.
    climbDetails.angle?.let { requestObject.put("angle", it.toInt()) }
    val path = "/v2/climbs/${climbDetails.uuid}"
    val (responseCode, bodyText) = apiServer.put(path, token, "application/json", requestObject.toString())
    return if (responseCode == 200) JSONObject(bodyText) else null
}
