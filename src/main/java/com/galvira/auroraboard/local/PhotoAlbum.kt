package com.galvira.auroraboard.local

import android.graphics.Bitmap

/**
 * Images stored and looked up by file name.
 */
interface PhotoAlbum {
    fun imageExists(filename: String): Boolean

    fun getImage(filename: String): Bitmap?

    fun putImage(filename: String, bitmap: Bitmap)
}
