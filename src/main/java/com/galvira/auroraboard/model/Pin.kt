/*
 * A latitude and longitude point; toData writes both as JSON keys, and it is open so subclasses
 * can extend the result.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

open class Pin(val latitude: Double, val longitude: Double) {
    open fun toData(): JSONObject {
        val data = JSONObject()
        data.put("latitude", latitude)
        data.put("longitude", longitude)
        return data
    }
}
