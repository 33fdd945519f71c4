/*
 * Loads one user's profile with a blocking, token-authorized HTTPS GET and reports it through
 * ReadProfileCallbacks as found, not found or failed. It uses the same shape as the pins read:
 * nullable locals declared before the try for cleanup in finally, and a 200 body read fully into a
 * string and then parsed as JSON. The early returns after the success and not-found callbacks
 * still run the finally block. Every path that reaches neither return ends in
 * onReadProfileFailure.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log
import com.galvira.auroraboard.model.profileFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadProfile(
        domain: String,
        token: String,
        userID: Int,
        callbacks: ReadProfileCallbacks) {

    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseData: ByteArrayOutputStream? = null

    try {
        var url = URL(
                Uri.Builder()
                        .scheme("https")
                        .encodedAuthority(domain)
                        .appendPath("v2")
                        .appendPath("users")
                        .appendPath(userID.toString())
                        .toString())

        var rawConnection = url.openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<remoteReadProfile> rawConnection is null.")
        }

        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<remoteReadProfile> connection is null.")
        }

        connection.setRequestMethod("GET")
        // The token is sent as a Bearer credential. The pins read sends none.
        connection.setRequestProperty("Authorization", "Bearer " + token)
        connection.setDoInput(true)
        connection.setDoOutput(false)

        var responseCode = connection.getResponseCode()
        if (responseCode == 200) {
            responseInputStream = connection.getInputStream()
            if (responseInputStream == null) {
                throw NullPointerException("<remoteReadProfile> responseInputStream is null.")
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

            var jsonObj = JSONObject(responseDataString)
            // getJSONObject throws a JSONException when the user key is missing. That exception is
            // caught below and reported as failure.
            var profileJSON = jsonObj.getJSONObject("user")
            var profile = profileFromJSONData(profileJSON)
            // A null result from profileFromJSONData does not return here. It falls through to
            // onReadProfileFailure.
            if (profile != null) {
                callbacks.onReadProfileSuccess(profile)
                return
            }
        } else if (responseCode == 404) {
            callbacks.onReadProfileNotFound()
            return
        }
        callbacks.onReadProfileFailure()
    } catch (ex: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadProfile> Exception: " + ex)

        callbacks.onReadProfileFailure()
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
        connection?.disconnect()
    }
}
