/*
 * Sends a circuit's details to the central server as a JSON PUT addressed by the circuit's uuid,
 * and reports the outcome through callbacks instead of a return value. On status 200 the whole
 * reply is read into memory and parsed, and its events array goes to handleServerEvents before
 * onSaveCircuitSuccess receives the same details. Any other status, a reply with no events key, or
 * any exception ends in onSaveCircuitFailure. The streams and the connection live in nullable
 * variables outside the try, so the finally block releases whichever of them were opened. The call
 * blocks until the server answers.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.CircuitDetails

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import org.json.JSONObject

fun centralServerSaveCircuit(
    domain: String,
    token: String,
    details: CircuitDetails,
    handleServerEvents: HandleSaveCircuitServerEvents,
    callbacks: SaveCircuitCallbacks,
) {
    // These stay null when an earlier step throws, so the finally block closes only what was
    // actually created.
    var outputStream: OutputStream? = null
    var connectionInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val url = "https://$domain/v1/circuits/${details.uuid}"
        // An https URL yields an HttpsURLConnection, which is an HttpURLConnection, so the cast
        // below succeeds; the throws send unexpected nulls down the catch path to the failure
        // callback.
        val rawConnection: URLConnection = URL(url).openConnection() ?: throw NullPointerException("<centralServerSaveCircuit> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveCircuit> connection is null.")
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        // Both directions are enabled: output carries the JSON body and input is read back for the
        // events.
        connection.doInput = true
        connection.doOutput = true
        val jsonRequestObject = JSONObject()
        jsonRequestObject.put("uuid", details.uuid)
        jsonRequestObject.put("name", details.name)
        jsonRequestObject.put("description", details.description)
        jsonRequestObject.put("color", details.color)
        jsonRequestObject.put("is_public", details.isPublic)
        // The byte length is taken after encoding, so the fixed length matches the bytes sent
        // rather than the character count.
        val body = jsonRequestObject.toString().toByteArray()
        // Fixed-length streaming sends the Content-Length up front, and writing more or fewer than
        // body.size bytes makes the request fail.
        connection.setFixedLengthStreamingMode(body.size)
        val connectionOutputStream = connection.outputStream ?: throw NullPointerException("<centralServerSaveCircuit> connectionOutputStream is null.")
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(body)
        outputStream.flush()
        // Fetching the status completes the request and waits for the server's reply.
        val responseCode = connection.responseCode
        if (responseCode == 200) {
            val cConnectionInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveCircuit> responseInputStream is null.")
            connectionInputStream = cConnectionInputStream
            val cResponseOutputStream = ByteArrayOutputStream()
            responseOutputStream = cResponseOutputStream
            val responseBuffer = ByteArray(1024)
            var bytesRead: Int
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
            // reply, for example, can arrive as 1024, 1024 and 452 bytes.
            while (cConnectionInputStream.read(responseBuffer).also { bytesRead = it } > 0) {
                cResponseOutputStream.write(responseBuffer, 0, bytesRead)
            }
            // A body that is not a JSON object throws JSONException, which the catch turns into a
            // failure callback.
            val jsonResponseObject = JSONObject(String(cResponseOutputStream.toByteArray()))
            if (jsonResponseObject.has("events")) {
                val centralServerEvents = jsonResponseObject.getJSONArray("events")
                // The event handler runs before onSaveCircuitSuccess, so it has finished by the
                // time the success callback fires.
                handleServerEvents.handleSaveCircuitServerEvents(centralServerEvents)
                callbacks.onSaveCircuitSuccess(details)
                return // <- success
            }
        }
        // Reached for every status other than 200, and also for a 200 reply that has no events
        // key.
        Log.d("<AuroraBoard>","<centralServerSaveCircuit> Unsupported response code: $responseCode")
        callbacks.onSaveCircuitFailure()
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>","<centralServerSaveCircuit> Caught exception: $exception")
        callbacks.onSaveCircuitFailure()
    } finally {
        // Each close has its own try, so an IOException from one stream does not stop the other
        // closes or the disconnect.
        try {
            responseOutputStream?.close()}
        catch (exception: IOException) {}
        try {
            connectionInputStream?.close()}
        catch (exception: IOException) {}
        try {
            outputStream?.close()}
        catch (exception: IOException) {}
        connection?.disconnect()
    }
}
