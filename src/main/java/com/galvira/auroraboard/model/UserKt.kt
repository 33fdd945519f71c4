/*
 * Builds a User from a JSON object, copying id, username and created_at and collecting any
 * permissions strings into a set.
 */
@file:JvmName("UserKt")

package com.galvira.auroraboard.model

import org.json.JSONObject

fun userFromJSONData(data: JSONObject): User {
    val permissions = mutableSetOf<String>()
    // Without a permissions key the user gets an empty set; a missing id, username or created_at
    // makes the org.json getters throw JSONException.
    if (data.has("permissions")) {
        val permissionsArray = data.getJSONArray("permissions")
        for (i in 0 until permissionsArray.length()) {
            val permission = permissionsArray.getString(i)
            permissions.add(permission)
        }
    }
    return User(
        data.getInt("id"),
        data.getString("username"),
        data.getString("created_at"),
        permissions
    )
}
