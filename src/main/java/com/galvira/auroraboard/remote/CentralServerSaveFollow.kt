/*
 * Sends a follow-state change to the server as an authenticated JSON POST to /v2/follows and
 * reports the result through the callbacks object rather than a return value. The body holds both
 * user IDs and the state as a lowercase string. Success is reported only for a 200 reply whose
 * JSON has a "follow" object that followFromJSONData turns into a non-null Follow. Other replies
 * and thrown exceptions lead to the failure callback. The finally block closes the streams and
 * disconnects on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.followFromJSONData
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerSaveFollow(
    domain: String,
    token: String,
    followeeID: Int,
    followerID: Int,
    state: Follow.State,
    callbacks: SaveFollowCallbacks,
) {
    // Declared outside the try so finally can close whatever was opened before a failure; any step
    // not reached leaves its value null.
    var outputStream: OutputStream? = null
    var response: InputStream? = null
    var responseOutput: ByteArrayOutputStream? = null
    var connection: HttpURLConnection? = null

    try {
        val urlRequest = URL("https://$domain/v2/follows")
        val rawConnection = urlRequest.openConnection()
            ?: throw NullPointerException("<centralServerSaveFollow> rawConnection is null.")
        // A non-HTTP connection makes the safe cast null, and the thrown exception is reported as
        // a failure by the catch below.
        connection = (rawConnection as? HttpURLConnection)
            ?: throw NullPointerException("<centralServerSaveFollow> connection is null.")

        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        val postData = JSONObject()
        postData.put("followee_id", followeeID)
        postData.put("follower_id", followerID)
        postData.put("state", when(state) {
            Follow.State.NONE -> "none"
            Follow.State.PENDING -> "pending"
            Follow.State.ACCEPTED -> "accepted"
            Follow.State.DECLINED -> "declined"
            Follow.State.BLOCKED -> "blocked"
            Follow.State.UNFOLLOWED -> "unfollowed"
        })

        val postDataBytes = postData.toString().toByteArray()
        // Set before the output stream is requested; the length is the encoded byte count, so a
        // multi-byte character counts more than once.
        connection.setFixedLengthStreamingMode(postDataBytes.size)

        val connectionOutputStream = connection.outputStream
            ?: throw NullPointerException("<centralServerSaveFollow> connectionOutputStream is null.")

        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(postDataBytes)
        outputStream.flush()

        // Reading the code sends the request and waits for the reply status.
        val responseCode = connection.responseCode

        when (responseCode) {

            200 -> {
                val responseInputStream = connection.inputStream
                    ?: throw NullPointerException("<centralServerSaveFollow> responseInputStream is null.")

                response = responseInputStream
                responseOutput = ByteArrayOutputStream()

                val buffer = ByteArray(1024)
                var bytesRead: Int

                // read returns -1 at end of stream, so the loop ends there.
                while (response.read(buffer).also { bytesRead = it } > 0) {
                    responseOutput.write(buffer, 0, bytesRead)
                }

                // Malformed JSON throws here and is reported as a failure by the catch.
                val responseJSONData = JSONObject(String(responseOutput.toByteArray()))

                if (responseJSONData.has("follow")) {
                    val data = responseJSONData.getJSONObject("follow")

                    val follow = followFromJSONData(data)

                    if (follow != null) {
                        callbacks.onSaveFollowSuccess(follow)
                        // The return still runs finally, so cleanup also happens on success.
                        return
                    }
                }
            }
        }

        // Reached for non-200 codes and for 200 responses without a usable follow
        Log.d("<AuroraBoard>", "<centralServerSaveFollow> Unsupported response code: $responseCode")
        callbacks.onSaveFollowFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveFollow> Caught exception: $e")
        callbacks.onSaveFollowFailure()
    } finally {
        // Each close has its own try so a failing close does not skip the later ones.
        try {
            responseOutput?.close()
        } catch (_: IOException) {
        }

        try {
            response?.close()
        } catch (_: IOException) {
        }

        try {
            outputStream?.close()
        } catch (_: IOException) {
        }

        connection?.disconnect()
    }
}
