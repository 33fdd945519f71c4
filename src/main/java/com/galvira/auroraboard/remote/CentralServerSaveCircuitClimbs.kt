/*
 * Sends a circuit's list of climb UUIDs to the central server as a JSON PUT to
 * /v1/circuits/<circuitUUID>/climbs and reports the outcome through callbacks. The list is wrapped
 * as {"climbs": [...]}, written as a fixed-length body, and the status is read afterward. Success
 * needs a 200 whose JSON body carries an "events" array. That array goes to handleServerEvents,
 * and then onSaveCircuitClimbsSuccess runs. Any other status, a missing "events" key, or any
 * exception leads to a single onSaveCircuitClimbsFailure. The finally block releases the streams
 * and the connection on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

fun centralServerSaveCircuitClimbs(
    domain: String,
    token: String,
    circuitUUID: String,
    climbUUIDs: List<String>,
    handleServerEvents: HandleSaveCircuitClimbsServerEvents,
    callbacks: SaveCircuitClimbsCallbacks
) {
    val urlString = "https://$domain/v1/circuits/$circuitUUID/climbs"
    // These are kept nullable outside the try so that finally can release only what was actually
    // opened.
    var connection: HttpURLConnection? = null
    var connectionOutputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var temporaryOutputStream: ByteArrayOutputStream? = null
    try {
        val url = URL(urlString)
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveCircuitClimbs> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveCircuitClimbs> connection is null.")
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setDoInput(true)
        connection.setDoOutput(true)
        val jsonPayload = JSONObject()
        val climbsJSON = JSONArray()
        // The list order is kept, so ["a","b"] becomes {"climbs":["a","b"]}. An empty list still
        // sends {"climbs":[]}.
        for (climbUUID in climbUUIDs) {
            climbsJSON.put(climbUUID)
        }
        jsonPayload.put("climbs", climbsJSON)
        val jsonPayloadBytes = jsonPayload.toString().toByteArray()
        // This is the UTF-8 byte length of the payload. It must be set before outputStream opens
        // the connection, or the connection will not accept it.
        connection.setFixedLengthStreamingMode(jsonPayloadBytes.size)
        connectionOutputStream =
            connection.outputStream ?: throw NullPointerException("<centralServerSaveCircuitClimbs> connectionOutputStream is null.")
        connectionOutputStream = BufferedOutputStream(connectionOutputStream)
        connectionOutputStream.write(jsonPayloadBytes)
        connectionOutputStream.flush()
        // Getting responseCode finishes sending the request and waits for the server's status.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveCircuitClimbs> responseInputStream is null.")
                temporaryOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // Gathers the body in chunks of up to 1024 bytes and stops once read returns no
                // bytes.
                while (responseInputStream.read(buffer).also { bytesRead = it } > 0) {
                    temporaryOutputStream.write(buffer, 0, bytesRead)
                }
                val responseBytes = temporaryOutputStream.toByteArray()
                val responseBody = JSONObject(String(responseBytes))
                // A 200 without an "events" array is treated as a failure. It drops to the log and
                // failure call below.
                if (responseBody.has("events")) {
                    val events = responseBody.getJSONArray("events")
                    handleServerEvents.handleSaveCircuitClimbsServerEvents(events)
                    // The success callback takes no arguments. The caller already holds the
                    // circuit and climb UUIDs it passed in.
                    callbacks.onSaveCircuitClimbsSuccess()
                    return
                }
            }
        }
        Log.d("<AuroraBoard>", "<centralServerSaveCircuitClimbs> Unsupported response code: $responseCode")
        callbacks.onSaveCircuitClimbsFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveCircuitClimbs> Caught exception: $e")
        callbacks.onSaveCircuitClimbsFailure()
    } finally {
        // Each close is guarded separately so that an IOException from one stream does not skip
        // the others or the disconnect.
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
