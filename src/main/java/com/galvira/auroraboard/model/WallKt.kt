/*
 * Converts walls between WallDetails, Wall and org.json objects. createWallFromWallDetails mints a
 * new wall with a fresh UUID, while wallFromJSONData and jsonDataFromWall use the same snake_case
 * keys, so a wall written by one is read back by the other with the same values.
 */
@file:JvmName("WallKt")

package com.galvira.auroraboard.model

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

fun createWallFromWallDetails(wallDetails: WallDetails): Wall {
    // new walls get a random UUID without dashes
    val uuid = UUID.randomUUID().toString().replace("-", "")
    // createdAt and rejectionReasonCode start as null here, since a freshly built wall has neither
    // value.
    return Wall(
        uuid,
        wallDetails.userId,
        wallDetails.name,
        wallDetails.productId,
        wallDetails.isAdjustable,
        wallDetails.angle,
        wallDetails.layoutId,
        wallDetails.productSizeId,
        wallDetails.hsm,
        wallDetails.serialNumber,
        null,
        null,
        wallDetails.holdSetIds
    )
}
fun wallFromJSONData(data: JSONObject): Wall? {
    // All ten keys must be present or the function returns null; serial_number, created_at and
    // rejection_reason_code may be absent, because isNull also reports true for a missing key.
    if (data.has("uuid") &&
        data.has("user_id") &&
        data.has("name") &&
        data.has("product_id") &&
        data.has("is_adjustable") &&
        data.has("angle") &&
        data.has("layout_id") &&
        data.has("product_size_id") &&
        data.has("hsm") &&
        data.has("set_ids")) {
        // Duplicate ids collapse because they go into a set, e.g. [3, 3, 5] gives {3, 5}.
        val holdSetIds = mutableSetOf<Int>()
        val holdSetIdsArray = data.getJSONArray("set_ids")
        for (i in 0 until holdSetIdsArray.length()) {
            holdSetIds.add(holdSetIdsArray.getInt(i))
        }
        // Keys that are present but hold the wrong type still make the getters throw JSONException
        // instead of giving null.
        return Wall(
            data.getString("uuid"),
            data.getInt("user_id"),
            data.getString("name"),
            data.getInt("product_id"),
            data.getBoolean("is_adjustable"),
            data.getInt("angle"),
            data.getInt("layout_id"),
            data.getInt("product_size_id"),
            data.getInt("hsm"),
            if (data.has("serial_number") && !data.isNull("serial_number")) data.getString("serial_number") else null,
            if (data.isNull("created_at")) null else data.getString("created_at"),
            if (data.isNull("rejection_reason_code")) null else data.getInt("rejection_reason_code"),
            holdSetIds
        )
    } else {
        return null
    }
}

fun jsonDataFromWall(wall: Wall): JSONObject = JSONObject().apply {
    put("uuid", wall.uuid)
    put("user_id", wall.userId)
    put("name", wall.name)
    put("product_id", wall.productId)
    put("is_adjustable", wall.isAdjustable)
    put("angle", wall.angle)
    put("layout_id", wall.layoutId)
    put("product_size_id", wall.productSizeId)
    put("hsm", wall.hsm)
    // A null serial number omits the key entirely, whereas created_at and rejection_reason_code
    // are written as JSON null; wallFromJSONData reads both forms back as null.
    if (wall.serialNumber != null) put("serial_number", wall.serialNumber)
    put("set_ids", JSONArray(wall.holdSetIds))
    put("created_at", wall.createdAt ?: JSONObject.NULL)
    put("rejection_reason_code", wall.rejectionReasonCode ?: JSONObject.NULL)
}
