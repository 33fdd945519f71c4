/*
 * Sends an authenticated HTTP DELETE for one ascent to the central server and reports the outcome
 * through the given callbacks. On a 200 response whose JSON body holds an "events" array, that
 * array goes to the event handler, and only then does the success callback run. Every other
 * outcome ends in the failure callback, including non-200 codes, a 200 without "events" and any
 * thrown exception. The finally block releases whatever stream or connection was opened.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun centralServerDelistAscent(domain: String,
                                       token: String,
                                       ascentUUID: String,
                                       handleServerEvents: HandleDelistAscentServerEvents,
                                       callbacks: DelistAscentCallbacks) {
    // These are declared before the try so the finally block can close them. Each stays null until
    // its step is reached, which is why the cleanup uses safe calls.
    var byteArrayOutputStream: ByteArrayOutputStream? = null
    var inputStream: InputStream? = null
    var httpURLConnection: HttpURLConnection? = null
    try {
        val urlString = "https://${domain}/v1/ascents/${ascentUUID}"
        val url = URL(urlString)

        val urlConnection = url.openConnection() ?: throw NullPointerException("<centralServerDelistAscent> rawConnection is null.")
        httpURLConnection = urlConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerDelistAscent> connection is null.")

        httpURLConnection.requestMethod = "DELETE"
        httpURLConnection.setRequestProperty("Authorization", "Bearer ${token}")
        httpURLConnection.doInput = true
        httpURLConnection.doOutput = false // no HTTP body

        // Reading responseCode sends the request. Only 200 can lead to success; any other code
        // skips straight to the failure path below.
        val responseCode = httpURLConnection.responseCode
        if (responseCode == 200) {
            // response should contain an "events" array, which is passed on to the event handler
            inputStream = httpURLConnection.inputStream ?: throw NullPointerException("<centralServerDelistAscent> responseInputStream is null.")
            byteArrayOutputStream = ByteArrayOutputStream()

            var bytesRead: Int
            val buffer = ByteArray(1024)
            // read returns -1 at end of stream, which stops the loop. Each chunk of up to 1024
            // bytes is appended in order, so the whole body ends up in the output stream.
            while ((inputStream.read(buffer).also { bytesRead = it }) > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead)
            }
            val output = byteArrayOutputStream.toByteArray()
            val outputText = String(output)

            val responseObj = JSONObject(outputText)
            // A 200 body without "events" skips this block and falls through to the failure call
            // below, and the log line still reports code 200 as unsupported.
            if (responseObj.has("events")){
                val eventsArray = responseObj.getJSONArray("events")
                handleServerEvents.handleDelistAscentServerEvents(eventsArray)
                callbacks.onDelistAscentSuccess()
                // success path
                return
            }
        }
        Log.d("<AuroraBoard>", "<centralServerDelistAscent> Unsupported response code: ${responseCode}")
        callbacks.onDelistAscentFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistAscent> Caught exception: ${e}")
        callbacks.onDelistAscentFailure()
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
