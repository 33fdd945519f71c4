/*
 * Fetches an image from a URL and returns an Int with a Bitmap that may be null.
 */
package com.galvira.auroraboard.net

import android.graphics.Bitmap

interface GetImageRequest {
    fun execute(url: String): Pair<Int, Bitmap?>
}
