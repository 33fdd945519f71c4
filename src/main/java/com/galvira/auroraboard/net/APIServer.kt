/*
 * Server calls made by path with an optional token; post and put send a typed body and return an
 * Int and a String, and delete returns nothing.
 */
package com.galvira.auroraboard.net

import android.graphics.Bitmap

interface APIServer {
    fun post(path: String, token: String?, contentType: String, body: String): Pair<Int, String>
    fun put(path: String, token: String?, contentType: String, body: String): Pair<Int, String>
    fun delete(path: String, token: String?)
    fun getImage(filename: String): Pair<Int, Bitmap?>
}
