/*
 * Reads the link as UTF-8 JSON and converts it to News; errors propagate to callers.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.News
import com.galvira.auroraboard.model.newsFromJSONData
import org.json.JSONObject
import java.net.URL

fun remoteReadNews(link: String): News? {

    return newsFromJSONData(JSONObject(URL(link).readText(Charsets.UTF_8)))
}
