/*
 * Builds model objects from org.json data: gyms, field-level validation errors and map pins. Each
 * parser checks for the keys it needs first and returns null when they are absent. List parsers
 * drop entries that fail to parse and keep the rest. Pin parsing branches on the "_type" tag that
 * `GymPin.toData` writes, so a pin that is written and then read back takes the same path.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null unless "user_id" is present. Every other field becomes null when `isNull` reports
 * it, which in org.json covers both a missing key and an explicit JSON null. Latitude and
 * longitude are read as doubles. A present but mistyped value makes the getter throw
 * `JSONException`.
 */
fun gymFromJSONData(data: JSONObject): Gym? {
    return if (data.has("user_id"))
        Gym(
            data.getInt("user_id"),
            if (data.isNull("address1"))
                null
            else
                data.getString("address1"),
            if (data.isNull("address2"))
                null
            else
                data.getString("address2"),
            if (data.isNull("city"))
                null
            else
                data.getString("city"),
            if (data.isNull("province"))
                null
            else
                data.getString("province"),
            if (data.isNull("country"))
                null
            else
                data.getString("country"),
            if (data.isNull("postal_code"))
                null
            else
                data.getString("postal_code"),
            if (data.isNull("phone_number"))
                null
            else
                data.getString("phone_number"),
            if (data.isNull("email_address"))
                null
            else
                data.getString("email_address"),
            if (data.isNull("homepage_url"))
                null
            else
                data.getString("homepage_url"),
            if (data.isNull("latitude"))
                null
            else
                data.getDouble("latitude"),
            if (data.isNull("longitude"))
                null
            else
                data.getDouble("longitude")
        )
    else
        null
}

/**
 * Turns the string array under `key` into enum values, keeping order and duplicates. A missing key
 * gives an empty list. Any message not in the table maps to UNKNOWN. For example, ["required",
 * "bogus"] becomes [REQUIRED, UNKNOWN]. A value under `key` that is not an array throws.
 */
fun serverValidationErrorsFromJSONDataHelper(
    data: JSONObject,
    key: String
): List<ServerValidationError> {
    val serverValidationErrors = mutableListOf<ServerValidationError>()
    if (data.has(key)) {
        val messages = data.getJSONArray(key)
        val numMessages = messages.length()
        for (messageIndex in 0..<numMessages) {
            val message = messages.getString(messageIndex)
            when (message) {
                "too long" -> serverValidationErrors.add(ServerValidationError.TOO_LONG)
                "required" -> serverValidationErrors.add(ServerValidationError.REQUIRED)
                "out of range" -> serverValidationErrors.add(ServerValidationError.OUT_OF_RANGE)
                "too large" -> serverValidationErrors.add(ServerValidationError.TOO_LARGE)
                "invalid" -> serverValidationErrors.add(ServerValidationError.INVALID)
                else -> serverValidationErrors.add(ServerValidationError.UNKNOWN)
            }
        }
    }
    return serverValidationErrors
}

/**
 * Reads the "gym_"-prefixed keys. The arguments are positional, so their order must match the
 * field order of the `GymValidationErrors` constructor. Swapping two lines would silently file
 * errors under the wrong field.
 */
fun gymValidationErrorsFromJSONData(data: JSONObject): GymValidationErrors {
    return GymValidationErrors(
        serverValidationErrorsFromJSONDataHelper(data, "gym_address1"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_address2"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_city"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_province"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_country"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_postal_code"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_phone_number"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_email_address"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_homepage_url"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_latitude"),
        serverValidationErrorsFromJSONDataHelper(data, "gym_longitude")
    )
}

/**
 * Only the "GymPin" tag is recognised. A missing "_type" or any other tag returns null.
 */
fun pinFromJSONData(data: JSONObject): Pin? {
    if (data.has("_type")) {
        when (data.getString("_type")) {
            "GymPin" -> return gymPinFromJSONData(data)
            else -> {}
        }
    }
    return null
}

/**
 * Needs "id", "username", "latitude" and "longitude" to be present, or it returns null. "name" is
 * optional and becomes null when missing or JSON null.
 */
fun gymPinFromJSONData(data: JSONObject): GymPin? {
    return if (data.has("id") && data.has("username") && data.has("latitude") && data.has("longitude"))
        GymPin(
            data.getInt("id"),
            data.getString("username"),
            if (data.isNull("name"))
                null
            else
                data.getString("name"),
            data.getDouble("latitude"),
            data.getDouble("longitude")
        )
    else
        null
}

/**
 * Any element that is not an object throws. Objects missing a required key are skipped, so the
 * result can be shorter than the input.
 */
fun gymPinsFromJSONData(data: JSONArray): List<GymPin> {
    val gymPins = mutableListOf<GymPin>()
    val numGymPins = data.length()
    for (gymPinIndex in 0..<numGymPins) {
        val gymPinData = data.getJSONObject(gymPinIndex)
        val gymPin = gymPinFromJSONData(gymPinData)
        if (gymPin != null) {
            gymPins.add(gymPin)
        }
    }
    return gymPins
}
