/*
 * Asks the central server to delete one bid with an authenticated HTTP DELETE and reports the
 * result through the callbacks. The body of a 200 response is read fully and parsed as a JSON
 * object. If it has an "events" array, the handler receives the array before the success callback
 * runs. Any other status, a body without "events" or any exception leads to the failure callback.
 * Streams and the connection are released in finally whichever path was taken.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun centralServerDelistBid(domain: String,
                                    token: String,
                                    bidUUID: String,
                                    handleServerEvents: HandleDelistBidServerEvents,
                                    callbacks: DelistBidCallbacks) {
    // These are nullable and declared outside the try, so cleanup works even when an exception is
    // thrown before they are assigned.
    var byteArrayOutputStream: ByteArrayOutputStream? = null
    var inputStream: InputStream? = null
    var httpURLConnection: HttpURLConnection? = null
    try {
        val urlString = "https://${domain}/v1/bids/${bidUUID}"
        val url = URL(urlString)

        val urlConnection = url.openConnection() ?: throw NullPointerException("<centralServerDelistBid> rawConnection is null.")
        httpURLConnection = urlConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerDelistBid> connection is null.")

        httpURLConnection.requestMethod = "DELETE"
        httpURLConnection.setRequestProperty("Authorization", "Bearer ${token}")
        httpURLConnection.doInput = true
        httpURLConnection.doOutput = false // no HTTP body

        // This line triggers the network call. A status other than 200 means the body is never
        // read.
        val responseCode = httpURLConnection.responseCode
        if (responseCode == 200) {
            // response should contain an "events" array, which is passed on to the event handler
            inputStream = httpURLConnection.inputStream ?: throw NullPointerException("<centralServerDelistBid> responseInputStream is null.")
            byteArrayOutputStream = ByteArrayOutputStream()

            var bytesRead: Int
            val buffer = ByteArray(1024)
            while ((inputStream.read(buffer).also { bytesRead = it }) > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead)
            }
            val output = byteArrayOutputStream.toByteArray()
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            // A body that is not a JSON object makes the next line throw, and the catch then
            // reports failure.
            val outputText = String(output)

            val responseObj = JSONObject(outputText)
            if (responseObj.has("events")){
                val eventsArray = responseObj.getJSONArray("events")
                // If the handler throws, onDelistBidSuccess is never reached and the catch block
                // calls onDelistBidFailure instead.
                handleServerEvents.handleDelistBidServerEvents(eventsArray)
                callbacks.onDelistBidSuccess()
                // success path
                return
            }
        }
        Log.d("<AuroraBoard>", "<centralServerDelistBid> Unsupported response code: ${responseCode}")
        callbacks.onDelistBidFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistBid> Caught exception: ${e}")
        callbacks.onDelistBidFailure()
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
