/*
 * Deletes one circuit on the central server through an authenticated HTTP DELETE with no request
 * body, then notifies the caller. Success requires both a 200 status and a JSON object body with
 * an "events" array. The handler gets that array first, then the success callback runs. All other
 * responses and every caught exception go to the failure callback. Resources opened along the way
 * are closed quietly in finally, and the connection is disconnected.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun centralServerDelistCircuit(domain: String,
                                        token: String,
                                        circuitUUID: String,
                                        handleServerEvents: HandleDelistCircuitServerEvents,
                                        callbacks: DelistCircuitCallbacks) {
    // These start as null and are assigned step by step, so finally closes only what actually got
    // opened.
    var byteArrayOutputStream: ByteArrayOutputStream? = null
    var inputStream: InputStream? = null
    var httpURLConnection: HttpURLConnection? = null
    try {
        val urlString = "https://${domain}/v1/circuits/${circuitUUID}"
        val url = URL(urlString)

        val urlConnection = url.openConnection() ?: throw NullPointerException("<centralServerDelistCircuit> rawConnection is null.")
        httpURLConnection = urlConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerDelistCircuit> connection is null.")

        httpURLConnection.requestMethod = "DELETE"
        httpURLConnection.setRequestProperty("Authorization", "Bearer ${token}")
        httpURLConnection.doInput = true
        httpURLConnection.doOutput = false // no HTTP body

        // Getting the code performs the request. A 404 or 500, for example, skips the body and
        // ends in onDelistCircuitFailure.
        val responseCode = httpURLConnection.responseCode
        if (responseCode == 200) {
            // response should contain an "events" array, which is passed on to the event handler
            inputStream = httpURLConnection.inputStream ?: throw NullPointerException("<centralServerDelistCircuit> responseInputStream is null.")
            byteArrayOutputStream = ByteArrayOutputStream()

            var bytesRead: Int
            val buffer = ByteArray(1024)
            // The loop continues while read returns a positive count and stops at -1. A 2500-byte
            // body is read as chunks of 1024, 1024 and 452 bytes.
            while ((inputStream.read(buffer).also { bytesRead = it }) > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead)
            }
            val output = byteArrayOutputStream.toByteArray()
            val outputText = String(output)

            val responseObj = JSONObject(outputText)
            if (responseObj.has("events")){
                // getJSONArray throws JSONException if "events" exists but is not an array. The
                // catch then reports failure without calling the handler.
                val eventsArray = responseObj.getJSONArray("events")
                handleServerEvents.handleDelistCircuitServerEvents(eventsArray)
                callbacks.onDelistCircuitSuccess()
                // success path
                return
            }
        }
        Log.d("<AuroraBoard>", "<centralServerDelistCircuit> Unsupported response code: ${responseCode}")
        callbacks.onDelistCircuitFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistCircuit> Caught exception: ${e}")
        callbacks.onDelistCircuitFailure()
    } finally {
        try {
            byteArrayOutputStream?.close()
        } catch (ignored: IOException) {}
        try {
            inputStream?.close()
        } catch (ignored: IOException) {}
        httpURLConnection?.disconnect()
    }
}
