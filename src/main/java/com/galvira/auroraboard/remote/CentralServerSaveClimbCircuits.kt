/*
 * Sends a climb's set of circuit uuids to the central server as a JSON array under circuits,
 * through a PUT to the climb's circuits path, and reports the result through callbacks. It follows
 * the same flow as saving a circuit: on status 200 the reply is buffered and parsed, and its
 * events array goes to handleServerEvents before onSaveClimbCircuitsSuccess. Any other status, a
 * missing events key or any exception reaches onSaveClimbCircuitsFailure. Streams and the
 * connection are kept in nullable variables, so the finally block closes only those that were
 * opened.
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
import java.net.URLConnection

import org.json.JSONArray
import org.json.JSONObject

fun centralServerSaveClimbCircuits(
    domain: String,
    token: String,
    climbUUID: String,
    circuitUUIDs: Set<String>,
    handleServerEvents: HandleSaveClimbCircuitsServerEvents,
    callbacks: SaveClimbCircuitsCallbacks,
) {
    // These stay null until assigned, and requestInputStream ends up holding the connection's
    // response stream.
    var responseOutputStream: ByteArrayOutputStream? = null
    var requestOutputStream: OutputStream? = null
    var requestInputStream: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val url = "https://${domain}/v1/climbs/${climbUUID}/circuits"
        val rawConnection: URLConnection = URL(url).openConnection() ?: throw NullPointerException("<centralServerSaveClimbCircuits> rawConnection is null.")
        // The throws route unexpected nulls or a non-HTTP connection into the catch block and the
        // failure callback.
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveClimbCircuits> connection is null.")
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true
        val jsonRequestObject = JSONObject()
        val jsonCircuitsArray = JSONArray()
        // The set's iteration order sets the array order, and an empty set sends {"circuits":[]}.
        for (circuitUUID in circuitUUIDs) { jsonCircuitsArray.put(circuitUUID) }
        jsonRequestObject.put("circuits", jsonCircuitsArray)
        val body = jsonRequestObject.toString().toByteArray()
        // The length comes from the encoded bytes, so it matches exactly what is written below.
        connection.setFixedLengthStreamingMode(body.size)
        val connectionOutputStream = connection.outputStream ?: throw NullPointerException("<centralServerSaveClimbCircuits> connectionOutputStream is null.")
        requestOutputStream = BufferedOutputStream(connectionOutputStream)
        requestOutputStream.write(body)
        requestOutputStream.flush()
        // Fetching the status completes the request and blocks until the server replies.
        val responseCode = connection.responseCode
        if (responseCode == 200) {
            val cConnectionInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveClimbCircuits> responseInputStream is null.")
            requestInputStream = cConnectionInputStream
            val cResponseOutputStream = ByteArrayOutputStream()
            responseOutputStream = cResponseOutputStream
            val responseBuffer = ByteArray(1024)
            var bytesRead: Int
            // Reads 1024 bytes at a time until read returns -1, so a 3000-byte reply can take
            // three reads of 1024, 1024 and 952.
            while (cConnectionInputStream.read(responseBuffer).also { bytesRead = it } > 0) { cResponseOutputStream.write(responseBuffer, 0, bytesRead) }
            // A body that is not a JSON object throws here and ends in the catch block's failure
            // callback.
            val jsonResponseObject = JSONObject(String(cResponseOutputStream.toByteArray()))
            if (jsonResponseObject.has("events")) {
                val centralServerEvents = jsonResponseObject.getJSONArray("events")
                // Events are handled before the success callback, which takes no arguments, unlike
                // the circuit save.
                handleServerEvents.handleSaveClimbCircuitsServerEvents(centralServerEvents)
                callbacks.onSaveClimbCircuitsSuccess()
                return // <- success
            }
        }
        // Reached for every status other than 200 and for a 200 reply that has no events key.
        Log.d("<AuroraBoard>", "<centralServerSaveClimbCircuits> Unsupported response code: $responseCode")
        callbacks.onSaveClimbCircuitsFailure()
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveClimbCircuits> Caught exception: $exception")
        callbacks.onSaveClimbCircuitsFailure()
    } finally {
        // Each close is guarded on its own, so an IOException from one does not skip the rest or
        // the disconnect.
        try {
            responseOutputStream?.close()
        } catch (exception: IOException) {}
        try {
            requestInputStream?.close()
        } catch (exception: IOException) {}
        try {
            requestOutputStream?.close()
        } catch (exception: IOException) {}
        connection?.disconnect()
    }
}
