/*
 * A map pin for a gym. It adds an ID, username and optional name to the coordinates held by `Pin`.
 * Its serialised form carries the "GymPin" tag that `pinFromJSONData` uses to pick the parser.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class GymPin(
    val id: Int,
    val username: String,
    val name: String?,
    latitude: Double,
    longitude: Double
) : Pin(latitude, longitude) {

    /**
     * Builds on the parent's JSON and then adds the tag and gym fields. A null name is omitted
     * rather than written as JSON null.
     */
    override fun toData(): JSONObject {
        val data = super.toData()
        data.put("_type", "GymPin")
        data.put("id", id)
        data.put("username", username)
        if (this.name != null) {
            data.put("name", name)
        }
        return data
    }

    val title: String
        get() {
            return name ?: username
        }
}
