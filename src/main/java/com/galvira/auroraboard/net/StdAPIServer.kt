package com.galvira.auroraboard.net

import android.graphics.Bitmap

class StdAPIServer(
    private val protocol: String,
    private val host: String,
    private val imageContext: String,
    private val postRequest: PostRequest,
    private val putRequest: PutRequest,
    private val deleteRequest: DeleteRequest,
    private val getImageRequest: GetImageRequest
) : APIServer {

    override fun post(path: String, token: String?, contentType: String, body: String): Pair<Int, String> {
        return postRequest.execute("$protocol://$host$path", token, contentType, body)
    }

    override fun put(path: String, token: String?, contentType: String, body: String): Pair<Int, String> {
        return putRequest.execute("$protocol://$host$path", token, contentType, body)
    }

    override fun delete(path: String, token: String?) {
        deleteRequest.execute("$protocol://$host$path", token)
    }

    override fun getImage(filename: String): Pair<Int, Bitmap?> {
        // Slashes are inserted around imageContext, so neither it nor filename should carry its
        // own.
        return getImageRequest.execute("$protocol://$host/$imageContext/$filename")
    }
}
