/*
 * Builds an Article from JSON. It returns null when link or image is missing, or when the image
 * has no url, width or height.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

fun articleFromJSONData(data: JSONObject): Article? {
    if (!data.has("link") || !data.has("image")) {
        return null
    }
    // getJSONObject throws if "image" exists but is not an object; this case does not return null.
    val imageData = data.getJSONObject("image")
    if (!imageData.has("url") || !imageData.has("width") || !imageData.has("height")) {
        return null
    }
    return Article(
        link = data.getString("link"),
        image = Article.Image(
            url = imageData.getString("url"),
            width = imageData.getInt("width"),
            height = imageData.getInt("height")
        )
    )
}
