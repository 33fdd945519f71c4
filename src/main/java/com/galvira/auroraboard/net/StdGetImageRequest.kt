/*
 * Downloads an image with GET and decodes it into a Bitmap, returning the status code together
 * with the bitmap or null. For a non-200 status the code is returned with null and the body is
 * never read. A 200 response whose bytes BitmapFactory cannot decode comes back as 499 with null,
 * so callers must check the bitmap as well as the code. The stream is closed and the connection
 * disconnected in finally.
 */
package com.galvira.auroraboard.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class StdGetImageRequest : GetImageRequest {
    override fun execute(url: String): Pair<Int, Bitmap?> {
        var responseInputStream: InputStream? = null
        var connection: HttpURLConnection? = null

        try {
            val rawConnection = URL(url).openConnection()
                ?: throw NullPointerException("StdGetImageRequest: execute: rawConnection is null.")
            connection = rawConnection as? HttpURLConnection
                ?: throw NullPointerException("StdGetImageRequest: execute: connection is null.")

            connection.requestMethod = "GET"
            connection.doInput = true
            connection.doOutput = false

            // Reading responseCode sends the request, and a failing status is returned to the
            // caller instead of being thrown.
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return Pair(responseCode, null)
            }

            responseInputStream = connection.inputStream
                ?: throw NullPointerException(
                    "StdGetImageRequest: execute: responseInputStream is null."
                )
            // decodeStream returns null when the bytes are not a decodable image, and this class
            // reports that case as 499.
            val bitmap = BitmapFactory.decodeStream(responseInputStream)
                ?: return Pair(499, null)
            return Pair(responseCode, bitmap)
        } finally {
            closeQuietly(responseInputStream)
            connection?.disconnect()
        }
    }

    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: IOException) {
            // Ignore close errors to preserve the original request result.
        }
    }
}
