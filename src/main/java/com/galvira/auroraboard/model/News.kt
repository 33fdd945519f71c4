/*
 * A list of news articles, parsed from a JSON object's "articles" array.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class News(val articles: List<Article>)

/**
 * Returns null only when "articles" is missing. An empty array gives an empty `News`. Articles
 * that `articleFromJSONData` rejects are dropped.
 */
fun newsFromJSONData(data: JSONObject): News? {
    if (data.has("articles")) {
        val articles = mutableListOf<Article>()
        val articlesData = data.getJSONArray("articles")
        val numArticles = articlesData.length()
        for (articleIndex in 0..<numArticles) {
            val articleData = articlesData.getJSONObject(articleIndex)
            val article = articleFromJSONData(articleData)
            if (article != null) {
                articles.add(article)
            }
        }
        return News(articles)
    }
    return null
}
