/*
 * Loads bitmaps by filename under a path prefix, checking a writable directory under filesDir
 * first and bundled assets second. getImage checks an in-memory LRU cache, then the writable copy,
 * then the asset, and caches any hit. putImage writes a PNG into the writable directory, so a
 * saved file shadows an asset with the same name on later lookups. putImage leaves the cache
 * alone, so a name that is already cached keeps returning the earlier bitmap until it is evicted.
 */
package com.galvira.auroraboard.local

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.collection.LruCache

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

internal class InternalPhotoAlbum(
    private val assetManager: AssetManager,
    private val filesDir: File,
    private val pathContext: String,
) : PhotoAlbum {
    /**
     * sizeOf is not overridden, so this counts entries rather than bytes: it holds at most 10
     * bitmaps and evicts the least recently used.
     */
    private val cache: LruCache<String, Bitmap> = LruCache(10)

    private fun dynamicImageExists(filename: String): Boolean {
        val file = File(filesDir, "$pathContext/$filename")

        return file.exists()
    }

    /**
     * Tests for an asset by opening it, because AssetManager has no plain exists check; any
     * failure to open counts as absent.
     */
    private fun staticImageExists(filename: String): Boolean {
        var input: InputStream? = null

        try {
            input = assetManager.open("$pathContext/$filename")
        } catch (err: FileNotFoundException) {
            return false
        } catch (err: Exception) {
            Log.d("<AuroraBoard>", "<photoalbum><staticImageExists> Exception while trying to open stream. $err")
            return false
        }

        // A null stream still counts as present, since open did not throw.
        if (input == null) return true

        try {
            input.close()
        } catch (err: Exception) {
            Log.d("<AuroraBoard>", "<photoalbum><staticImageExists> Could not close input stream. $err")
        }

        return true
    }

    /**
     * The writable copy is checked first, so no asset stream is opened when that file exists.
     */
    override fun imageExists(filename: String): Boolean =
        dynamicImageExists(filename) || staticImageExists(filename)

    private fun getDynamicImage(filename: String): Bitmap? {
        val file = File(filesDir, "$pathContext/$filename")

        // A missing file returns null here, which lets getImage fall through to the asset.
        if (!file.exists()) return null

        var input: InputStream? = null
        var bmp: Bitmap? = null

        try {
            input = FileInputStream(file)
            // decodeStream returns null for data it cannot decode, so a corrupt file also yields
            // null and falls through to the asset.
            bmp = BitmapFactory.decodeStream(input)
        } catch (err: FileNotFoundException) {
            // Do nothing
        } catch (err: Exception) {
            Log.d("<AuroraBoard>", "<photoalbum><getDynamicImage> Exception while trying to read bitmap. $err")
        } finally {
            if (input != null) {
                try {
                    input.close()
                } catch (err: Exception) {
                    Log.d("<AuroraBoard>", "<photoalbum><getDynamicImage> Could not close input stream. $err")
                }
            }
        }

        return bmp
    }

    private fun getStaticImage(filename: String): Bitmap? {
        var input: InputStream? = null
        var bmp: Bitmap? = null

        try {
            input = assetManager.open("$pathContext/$filename")
            bmp = BitmapFactory.decodeStream(input)
        } catch (err: FileNotFoundException) {
            // Do nothing
        } catch (err: Exception) {
            Log.d("<AuroraBoard>", "<photoalbum><getStaticImage> Exception while trying to read bitmap. $err")
        } finally {
            if (input != null) {
                try {
                    input.close()
                } catch (err: Exception) {
                    Log.d("<AuroraBoard>", "<photoalbum><getStaticImage> Could not close input stream. $err")
                }
            }
        }

        return bmp
    }

    override fun getImage(filename: String): Bitmap? {
        var image = cache.get(filename)

        if (image == null) {
            // The writable copy wins over an asset with the same filename.
            image = getDynamicImage(filename) ?: getStaticImage(filename)

            // Misses are not cached, so a file saved later is found on the next call.
            if (image != null) {
                cache.put(filename, image)
            }
        }

        return image
    }

    override fun putImage(filename: String, bitmap: Bitmap) {
        var output: OutputStream? = null

        try {
            val file = File(filesDir, "$pathContext/$filename")

            // Creates the prefix directory and any subfolders named inside filename before the
            // file is opened.
            file.parentFile!!.mkdirs()

            output = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        } catch (err: Exception) {
            Log.d("<AuroraBoard>", "<photoalbum><putImage> Exception caught while trying to save the image. $err")
        } finally {
            if (output != null) {
                try {
                    output.close()
                } catch (err: Exception) {
                    Log.d("<AuroraBoard>", "<photoalbum><putImage> Could not close output stream. $err")
                }
            }
        }
    }
}
