/*
 * Saves a tag by posting its UUID, user ID, name and listing flag as JSON to /v1/tags, and reports
 * success as a Boolean.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.net.APIServer
import org.json.JSONObject

fun centralServerSaveTag(apiServer: APIServer, token: String, tag: Tag): Boolean {
    //
    // Send request.
    //

    val body = JSONObject()
    body.put("entity_uuid", tag.entityUUID)
    body.put("user_id", tag.userID)
    body.put("name", tag.name)
    body.put("is_listed", tag.isListed)
    val response = apiServer.post("/v1/tags", token, "application/json", body.toString())

    //
    // Decode response.
    //

    val responseCode = response.first
    // Only status 200 counts as success, and the response body is never read.
    if (responseCode == 200) {
        return true
    } else {
        return false
    }
}
