/*
 * Fetches the gym pins for a list of types from the server named by domain, using a blocking HTTPS
 * GET on the calling thread, and hands the result to ReadPinsCallbacks. The connection, response
 * stream and byte buffer are nullable locals declared before the try, so the finally block can
 * release whichever ones were opened on any path. A 200 response is read fully into memory, parsed
 * as a JSON object and turned into pins. Any other status, and any exception, ends in
 * onReadPinsFailure.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log
import com.galvira.auroraboard.model.GymPin
import com.galvira.auroraboard.model.gymPinsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadPins(
        domain: String,
        types: List<String>,
        callbacks: ReadPinsCallbacks) {

    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseData: ByteArrayOutputStream? = null

    try {
        // encodedAuthority inserts domain without escaping, so it may carry a port such as
        // host:8443. The types are joined with commas and encoded as one query value: [a, b] gives
        // ?types=a%2Cb, and an empty list gives ?types= with no value.
        var url = URL(
                Uri.Builder()
                        .scheme("https")
                        .encodedAuthority(domain)
                        .appendPath("v1")
                        .appendPath("pins")
                        .appendQueryParameter("types", types.joinToString(","))
                        .toString())

        val rawConnection = url.openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadPins> rawConnection is null.")
        }

        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadPins> connection is null.")
        }

        connection.setRequestMethod("GET")
        connection.setDoInput(true)
        connection.setDoOutput(false)

        // getResponseCode is what sends the request, so a network failure surfaces here as an
        // exception and is caught below. Only status 200 is read.
        if (connection.getResponseCode() == 200) {
            responseInputStream = connection.getInputStream()
            if (responseInputStream == null) {
                throw NullPointerException("<centralServerReadPins> responseInputStream is null.")
            }

            // read the response
            responseData = ByteArrayOutputStream()

            var buffer = ByteArray(1024)
            var len = responseInputStream.read(buffer)
            // read returns -1 at the end of the stream, which ends the loop.
            while (len > 0) {
                responseData.write(buffer, 0, len)
                len = responseInputStream.read(buffer)
            }

            // construct response string
            var responseDataString = String(responseData.toByteArray())

            var jsonObj = JSONObject(responseDataString)

            var gymPins = mutableListOf<GymPin>()
            // A response without a gyms key still counts as success and delivers an empty list.
            if (jsonObj.has("gyms")) {
                gymPins.addAll(gymPinsFromJSONData(jsonObj.getJSONArray("gyms")))
            }
            callbacks.onReadPinsSuccess(gymPins)
        } else {
            callbacks.onReadPinsFailure()
        }
    } catch (ex: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadPins> Exception: " + ex)

        callbacks.onReadPinsFailure()
    } finally {
        if (responseData != null) {
            try {
                responseData.close()
            } catch (ex2: IOException) {
            }
        }
        if (responseInputStream != null) {
            try {
                responseInputStream.close()
            } catch (ex2: IOException) {
            }
        }
        // Disconnect runs last, after both streams are closed.
        connection?.disconnect()
    }
}
