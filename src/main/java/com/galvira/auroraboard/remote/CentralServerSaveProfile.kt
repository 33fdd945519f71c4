/*
 * Saves a user's profile by building a multipart/form-data body in memory and posting it to the
 * central server with a bearer token. It reports the outcome through the callbacks rather than by
 * returning or throwing. The whole body is assembled before connecting, so its exact length can be
 * given for fixed-length streaming. Status 200 reports success. A 400 whose JSON has an "errors"
 * object reports validation errors. Any other status or any exception reports failure. The finally
 * block closes each stream and the connection that was opened, ignoring close errors.
 */
package com.galvira.auroraboard.remote

import android.graphics.Bitmap
import android.util.Log
import com.galvira.auroraboard.model.AvatarClear
import com.galvira.auroraboard.model.AvatarUpload
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.profileValidationErrorsFromJSONData
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID
import org.json.JSONObject

fun centralServerSaveProfile(domain: String, token: String, details: ProfileDetails, callbacks: SaveProfileCallbacks) {
    // These four nullable handles are declared outside the try so the finally block can close
    // whichever of them were opened before a failure.
    var connection: HttpURLConnection? = null
    var requestOutputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        //
        // Prepare POST request.
        //

        val url = URL("https://" + domain + "/v2/users/" + details.id + "/profile")

        // A null connection or a non-HTTP connection is turned into an exception, which the catch
        // block reports as onSaveProfileFailure.
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveProfile> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveProfile> connection is null.")
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Bearer " + token)
        // A fresh random UUID is used as the boundary for each request. Each part opens with "--"
        // plus the boundary, and the body closes with "--" plus the boundary plus "--".
        val boundary = UUID.randomUUID().toString()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)
        connection.doInput = true
        connection.doOutput = true

        // Each part is a boundary line, a Content-Disposition header, a blank line, the value and
        // a CRLF. The name, email_address and is_public parts are always written.
        val byteArrayOutputStream = ByteArrayOutputStream()
        val charset = Charset.forName("UTF-8")
        byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
        byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"name\"\r\n\r\n").toByteArray(charset))
        byteArrayOutputStream.write(("${details.name}\r\n").toByteArray(charset))
        byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
        byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"email_address\"\r\n\r\n").toByteArray(charset))
        byteArrayOutputStream.write(("${details.emailAddress}\r\n").toByteArray(charset))
        // A blank instagram_username (empty or whitespace only) is left out entirely rather than
        // sent as an empty value.
        if (!details.instagramUsername.isBlank()) {
            byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
            byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"instagram_username\"\r\n\r\n").toByteArray(charset))
            byteArrayOutputStream.write(("${details.instagramUsername}\r\n").toByteArray(charset))
        }
        byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
        byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"is_public\"\r\n\r\n").toByteArray(charset))
        // The boolean is sent as the text "true" or "false".
        val isPublic = if (details.isPublic) {
            "true"
        } else {
            "false"
        }
        byteArrayOutputStream.write(("$isPublic\r\n").toByteArray(charset))
        // AvatarClear sends a plain field, and AvatarUpload sends a file part with its own
        // Content-Type. Any other avatarAction adds no avatar part at all.
        if (details.avatarAction is AvatarClear) {
            byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
            byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"avatar\"\r\n\r\n").toByteArray(charset))
            // Clearing the avatar is sent as a literal "null" value.
            byteArrayOutputStream.write("null\r\n".toByteArray(charset))
        } else if (details.avatarAction is AvatarUpload) {
            byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
            byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n").toByteArray(charset))
            byteArrayOutputStream.write(("Content-Type: image/jpg\r\n\r\n").toByteArray(charset))
            // The bitmap is compressed as JPEG at quality 100 directly into the body buffer, and
            // the CRLF after it ends the part.
            val resizedImage = details.avatarAction.resizedImage
            resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            byteArrayOutputStream.write("\r\n".toByteArray(charset))
        }
        // When gymDetails is present, an _update_gym flag set to "true" is sent first. Then each
        // entry of toData() becomes its own part with "gym_" prefixed to the key, so a key "city"
        // is sent as "gym_city".
        if (details.gymDetails != null) {
            byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
            byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"_update_gym\"\r\n\r\n").toByteArray(charset))
            byteArrayOutputStream.write(("true\r\n").toByteArray(charset))
            for ((key, value) in details.gymDetails.toData()) {
                byteArrayOutputStream.write(("--" + boundary + "\r\n").toByteArray(charset))
                byteArrayOutputStream.write("Content-Disposition: form-data; name=\"gym_${key}\"\r\n\r\n".toByteArray(charset))
                byteArrayOutputStream.write("$value\r\n".toByteArray(charset))
            }
        }
        byteArrayOutputStream.write(("--" + boundary + "--\r\n").toByteArray(charset))
        val postData = byteArrayOutputStream.toByteArray()
        // Fixed-length mode needs the number of bytes written to equal postData.size, and it has
        // to be set before outputStream is requested.
        connection.setFixedLengthStreamingMode(postData.size)

        val connectionOutputStream = connection.outputStream ?: throw NullPointerException("StdPostRequest: execute: connectionOutputStream is null.")
        val postOutputStream = BufferedOutputStream(connectionOutputStream)
        requestOutputStream = postOutputStream
        postOutputStream.write(postData)
        // The flush pushes the buffered bytes out before responseCode is read, which waits for the
        // server's reply.
        postOutputStream.flush()

        //
        // Handle response.
        //

        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            callbacks.onSaveProfileSuccess()
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            // On a 400 the body is read from errorStream, not inputStream. It is stored in
            // responseInputStream so the finally block closes it.
            val inputStream = connection.errorStream ?: throw NullPointerException("<centralServerSaveProfile> responseInputStream is null.")
            responseInputStream = inputStream

            val baos = ByteArrayOutputStream()
            val dataBuffer = ByteArray(1024)
            var bytesRead = 0
            // The lambda assigns bytesRead and yields it, so the loop copies 1024-byte chunks
            // until read returns -1 at end of stream.
            while ( { bytesRead = inputStream.read(dataBuffer); bytesRead }() > 0 ) {
                baos.write(dataBuffer, 0, bytesRead)
            }
            responseOutputStream = baos
            val bytes = baos.toByteArray()
            val string = String(bytes, Charsets.UTF_8)

            // A 400 body that is not valid JSON throws here, and the catch block reports it as a
            // failure.
            val jsonObjectRoot = JSONObject(string)
            // A 400 without an "errors" key is logged as unsupported and handled like any other
            // failure.
            if (!jsonObjectRoot.has("errors")) {
                Log.d("<AuroraBoard>", "<centralServerSaveProfile> Unsupported response code: $responseCode")
                callbacks.onSaveProfileFailure()
            } else {
                val jsonObjectErrors = jsonObjectRoot.getJSONObject("errors")
                callbacks.onSaveProfileValidationErrors(profileValidationErrorsFromJSONData(jsonObjectErrors))
            }
        } else {
            Log.d("<AuroraBoard>", "<centralServerSaveProfile> Unsupported response code: $responseCode")
            callbacks.onSaveProfileFailure()
        }
    } catch (exception: Exception) {
        // Any exception in the try, including JSON parsing errors, ends in onSaveProfileFailure.
        Log.d("<AuroraBoard>", "<centralServerSaveProfile> Caught exception: $exception")
        callbacks.onSaveProfileFailure()
    } finally {
        // The streams are closed in reverse order of opening, and the connection is disconnected
        // last.
        if (responseOutputStream != null) {
            try {
                responseOutputStream.close()
            } catch (ignored: IOException) {
            }
        }
        if (responseInputStream != null) {
            try {
                responseInputStream.close()
            } catch (ignored: IOException) {
            }
        }
        if (requestOutputStream != null) {
            try {
                requestOutputStream.close()
            } catch (ignored: IOException) {
            }
        }
        if (connection != null)
            connection.disconnect()
    }
}
