/*
 * Uploads one ascent with a blocking HTTPS PUT whose JSON body is built from AscentDetails. On
 * success it passes the server's events array to HandleSaveAscentServerEvents and then reports
 * success through SaveAscentCallbacks. The body is written with a fixed content length before the
 * status is read. The response is acted on only when the status is 200 and the body has an events
 * key. Every other outcome, including exceptions, ends in onSaveAscentFailure, and finally closes
 * whichever of the three streams were opened before disconnecting.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.AscentDetails
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import org.json.JSONObject

fun centralServerSaveAscent(
        domain: String,
        token: String,
        ascentDetails: AscentDetails,
        handleServerEvents: HandleSaveAscentServerEvents,
        callbacks: SaveAscentCallbacks) {

    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseData: ByteArrayOutputStream? = null
    var connectionOutputStream: BufferedOutputStream? = null

    try {
        // S means milliseconds, so three S plus a literal "000" give a six-digit fraction in
        // microseconds: 123 ms formats as "123000". Times use the device's default time zone.
        var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'")

        // The URL is built by string concatenation, so the uuid goes into the path as it stands,
        // without the encoding that Uri.Builder applies in the read requests.
        var requestURL = "https://" + domain + "/v1/ascents/" + ascentDetails.uuid
        var url = URL(requestURL)

        var rawConnection = url.openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSaveAscent> rawConnection is null.")
        }

        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSaveAscent> connection is null.")
        }

        connection.setRequestMethod("PUT")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer " + token)
        connection.setDoInput(true)
        // doOutput must be true before getOutputStream, or that call throws a ProtocolException.
        connection.setDoOutput(true)

        // create the ascent object JSON
        var jsonObj = JSONObject()
        jsonObj.put("uuid", ascentDetails.uuid)
        jsonObj.put("climb_uuid", ascentDetails.climbUUID)
        jsonObj.put("angle", ascentDetails.angle)
        jsonObj.put("is_mirror", ascentDetails.isMirror)
        jsonObj.put("user_id", ascentDetails.userID)
        jsonObj.put("attempt_id", ascentDetails.attemptID)
        jsonObj.put("bid_count", ascentDetails.bidCount)
        jsonObj.put("quality", ascentDetails.quality)
        jsonObj.put("difficulty", ascentDetails.difficulty)
        jsonObj.put("is_benchmark", ascentDetails.isBenchmark)
        jsonObj.put("comment", ascentDetails.comment)
        jsonObj.put("climbed_at", dateFormat.format(ascentDetails.climbedAt))

        // create the PUT content
        var postContent = jsonObj.toString().toByteArray()

        // write request body
        connection.setFixedLengthStreamingMode(postContent.size)
        // The fixed length set just above must be in place before getOutputStream. It must equal
        // the byte count, not the character count: toByteArray encodes UTF-8, so an é in the
        // comment adds two bytes.
        var rawConnectionOutputStream = connection.getOutputStream()
        if (rawConnectionOutputStream == null) {
            throw NullPointerException("<centralServerSaveAscent> connectionOutputStream is null.")
        }
        connectionOutputStream = BufferedOutputStream(rawConnectionOutputStream)
        connectionOutputStream.write(postContent)
        // flush pushes the buffered bytes to the connection before getResponseCode completes the
        // request and waits for the reply.
        connectionOutputStream.flush()

        var responseCode = connection.getResponseCode()
        if (responseCode == 200) {
            responseInputStream = connection.getInputStream()
            if (responseInputStream == null) {
                throw NullPointerException("<centralServerSaveAscent> responseInputStream is null.")
            }

            // read the response
            responseData = ByteArrayOutputStream()

            var buffer = ByteArray(1024)
            var len = responseInputStream.read(buffer)
            while (len > 0) {
                responseData.write(buffer, 0, len)
                len = responseInputStream.read(buffer)
            }

            // construct response string
            var responseDataString = String(responseData.toByteArray())

            var responseJSONObj = JSONObject(responseDataString)
            // A 200 response without an events key is not treated as success. It falls through to
            // the log and failure call below, which then logs code 200.
            if (responseJSONObj.has("events")) {
                var eventsObj = responseJSONObj.getJSONArray("events")
                // The events are handled before onSaveAscentSuccess, so the success callback runs
                // only after the handler has returned.
                handleServerEvents.handleSaveAscentServerEvents(eventsObj)
                callbacks.onSaveAscentSuccess(ascentDetails)
                return
            }
        }
        // Reached for any status other than 200, and for a 200 response without events.
        Log.d("<AuroraBoard>", "<centralServerSaveAscent> Unsupported response code: " + responseCode)
        callbacks.onSaveAscentFailure()
    } catch (ex: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveAscent> Caught exception: " + ex)

        callbacks.onSaveAscentFailure()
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
        // The request stream is closed only after the response has been read, and it is the last
        // stream released before disconnect.
        if (connectionOutputStream != null) {
            try {
                connectionOutputStream.close()
            } catch (ex2: IOException) {
            }
        }
        connection?.disconnect()
    }
}
