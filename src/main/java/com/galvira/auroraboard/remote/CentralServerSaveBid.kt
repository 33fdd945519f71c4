/*
 * Sends one bid to the central server as a JSON PUT to /v1/bids/<uuid> and reports the outcome
 * through callbacks. The BidDetails fields are serialized into a fixed-length body, written to the
 * connection, and then the status is read. Success needs a 200 response whose JSON body has an
 * "events" array. In that case the events go to handleServerEvents first, and onSaveBidSuccess
 * then receives the same details. Any other status, a 200 without "events", or any exception ends
 * in a single onSaveBidFailure call. The finally block releases the streams and the connection on
 * every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.BidDetails

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat

import org.json.JSONObject

fun centralServerSaveBid(
    domain: String,
    token: String,
    details: BidDetails,
    handleServerEvents: HandleSaveBidServerEvents,
    callbacks: SaveBidCallbacks
) {
    // The quoted '000' is literal text placed after the milliseconds, so a time of 12:30:05.123 is
    // sent as 12:30:05.123000, with six fractional digits. The formatter uses the device's default
    // time zone.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'")
    val urlString = "https://$domain/v1/bids/${details.uuid}"
    // These are declared nullable outside the try so that finally can close whatever was opened
    // before a failure.
    var connection: HttpURLConnection? = null
    var connectionOutputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var temporaryOutputStream: ByteArrayOutputStream? = null
    try {
        val url = URL(urlString)
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveBid> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveBid> connection is null.")
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setDoInput(true)
        connection.setDoOutput(true)
        val jsonPayload = JSONObject()
        jsonPayload.put("uuid", details.uuid)
        jsonPayload.put("user_id", details.userID)
        jsonPayload.put("climb_uuid", details.climbUUID)
        jsonPayload.put("angle", details.angle)
        jsonPayload.put("is_mirror", details.isMirror)
        jsonPayload.put("bid_count", details.bidCount)
        jsonPayload.put("comment", details.comment)
        jsonPayload.put("climbed_at", dateFormat.format(details.climbedAt))
        val jsonPayloadBytes = jsonPayload.toString().toByteArray()
        // This is the UTF-8 byte count, not the character count, so an é in the comment adds two
        // bytes. It has to be set before outputStream opens the connection.
        connection.setFixedLengthStreamingMode(jsonPayloadBytes.size)
        connectionOutputStream =
            connection.outputStream ?: throw NullPointerException("<centralServerSaveBid> connectionOutputStream is null.")
        connectionOutputStream = BufferedOutputStream(connectionOutputStream)
        connectionOutputStream.write(jsonPayloadBytes)
        connectionOutputStream.flush()
        // Reading responseCode completes the request and waits for the status line.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveBid> responseInputStream is null.")
                temporaryOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // Copies up to 1024 bytes per pass until read returns no bytes.
                while (responseInputStream.read(buffer).also { bytesRead = it } > 0) {
                    temporaryOutputStream.write(buffer, 0, bytesRead)
                }
                val responseBytes = temporaryOutputStream.toByteArray()
                val responseBody = JSONObject(String(responseBytes))
                // A 200 body without "events" falls through to the failure path below, where it is
                // logged as an unsupported response code even though the code is 200.
                if (responseBody.has("events")) {
                    val events = responseBody.getJSONArray("events")
                    handleServerEvents.handleSaveBidServerEvents(events)
                    // The server events are handed over before the success callback runs, and the
                    // return skips the failure call below.
                    callbacks.onSaveBidSuccess(details)
                    return
                }
            }
        }
        Log.d("<AuroraBoard>", "<centralServerSaveBid> Unsupported response code: $responseCode")
        callbacks.onSaveBidFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveBid> Caught exception: $e")
        callbacks.onSaveBidFailure()
    } finally {
        // Each close has its own try, so one IOException cannot stop the remaining cleanup.
        // Closing the buffered wrapper also closes the connection stream inside it.
        try {
            temporaryOutputStream?.close()
        } catch (e: IOException) {}
        try {
            responseInputStream?.close()
        } catch (e: IOException) {}
        try {
            connectionOutputStream?.close()
        } catch (e: IOException) {}
        connection?.disconnect()
    }
}
