/*
 * Posts an exhibit record for a climb to the central server, optionally including a serial number.
 * It returns nothing and calls no callbacks: the response code is only logged, the reply body is
 * never read, and any exception is logged and swallowed, so callers cannot tell whether the post
 * succeeded.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import org.json.JSONObject

fun centralServerSaveExhibit(domain: String, token: String, climbUUID: String, serialNumber: String?) {
    var outputStream: OutputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val url = "https://$domain/v1/exhibits"
        val rawConnection: URLConnection = URL(url).openConnection() ?: throw NullPointerException("<centralServerSaveExhibit> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveExhibit> connection is null.")
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        // Only output is enabled explicitly, since just the status code is fetched afterwards.
        connection.doOutput = true
        val jsonRequestObject = JSONObject()
        jsonRequestObject.put("climb_uuid", climbUUID)
        // With a null serialNumber the key is omitted, so the body holds only climb_uuid.
        if (serialNumber != null) { jsonRequestObject.put("serial_number", serialNumber) }
        val body = jsonRequestObject.toString().toByteArray()
        connection.setFixedLengthStreamingMode(body.size)
        val connectionOutputStream = connection.outputStream ?: throw NullPointerException("<centralServerSaveExhibit> connectionOutputStream is null.")
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(body)
        outputStream.flush()
        // Fetching the status forces the request to complete and waits for the server's reply.
        val responseCode = connection.responseCode
        Log.d("<AuroraBoard>","<centralServerSaveExhibit> Response code: $responseCode")
    } catch (exception: java.lang.Exception) {
        Log.d("<AuroraBoard>","<centralServerSaveExhibit> Caught exception: $exception")
    } finally {
        // The stream is closed before disconnect, and an IOException from the close is ignored so
        // that the disconnect still runs.
        try { outputStream?.close() }
        catch (exception: IOException) { }
        connection?.disconnect()
    }
}
