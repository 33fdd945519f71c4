/*
 * A link paired with one image, given by its URL, width and height.
 */
package com.galvira.auroraboard.model

class Article(val link: String, val image: Image) {
    class Image(val url: String, val width: Int, val height: Int)
}
