/*
 * Fetches a user's logbook from the v1 API, filtered by a set of type names, and reports the
 * outcome through ReadLogbookCallbacks. The request runs synchronously: the URL is built, the
 * bearer token is attached, and only a 200 status leads to reading and parsing the body. A
 * "logbook" array becomes LogbookItem objects. If that key is absent, an empty list is still
 * reported as success. Any other status or any exception ends in onReadLogbookFailure, and the
 * finally block closes the streams and disconnects.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import com.galvira.auroraboard.model.LogbookItem
import com.galvira.auroraboard.model.logbookItemsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadLogbook(domain: String,
                             token: String,
                             userID: Int,
                             types: Set<String>,
                             callbacks: ReadLogbookCallbacks) {
    var baos: ByteArrayOutputStream? = null
    var responseInputStream: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https")
            .encodedAuthority(domain)
            .appendPath("v1")
            .appendPath("users")
            .appendPath(userID.toString())
            .appendPath("logbook")
            .appendQueryParameter("types", types.joinToString(","))

        val rawConnection = URL(uriBuilder.toString()).openConnection()
            ?:
            throw NullPointerException("<centralServerReadAscents> rawConnection is null.")

        connection = rawConnection as? HttpURLConnection
            ?:
            throw NullPointerException("<centralServerReadAscents> connection is null.")

        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request, and returning early here still runs the finally
        // block.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            callbacks.onReadLogbookFailure()
            return
        }
        responseInputStream = connection.inputStream
            ?:
            throw NullPointerException("<centralServerReadAscents> responseInputStream is null.")
        baos = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int
        // read returns -1 at the end of the stream, which ends the loop, and each pass copies only
        // the len bytes actually read.
        while (responseInputStream.read(buffer).also { len = it } > 0) {
            baos.write(buffer, 0, len)
        }
        val json = String(baos.toByteArray())
        val jsonObject = JSONObject(json)
        val logbook: List<LogbookItem> = if (jsonObject.has("logbook")) {
            val jsonArray = jsonObject.getJSONArray("logbook")
            logbookItemsFromJSONData(jsonArray)
        } else {
            emptyList()
        }

        callbacks.onReadLogbookSuccess(logbook)
    } catch (e: Exception) {
        callbacks.onReadLogbookFailure()
    } finally {
        try {
            baos?.close()
        } catch (_: IOException) {}
        try {
            responseInputStream?.close()
        } catch (_: IOException) {}
        connection?.disconnect()
    }
}
