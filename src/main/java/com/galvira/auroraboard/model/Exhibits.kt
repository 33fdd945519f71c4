/*
 * Builds exhibits and exhibit filters from org.json objects, returning null or skipping entries
 * when required keys are absent. exhibitsFromJSONData runs each array element through
 * exhibitFromJSONData and keeps only the successes.
 */
@file:JvmName("ExhibitKt")

package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

fun exhibitFromJSONData(data: JSONObject): Exhibit? {
  // All three keys must be present; if any one is missing, null is returned instead of an exhibit.
  if (!data.has("climb_uuid") || !data.has("serial_number") || !data.has("created_at")) {
    return null
  }
  val climbUUID = data.getString("climb_uuid")
  val serialNumber = data.getString("serial_number")
  val createdAt = data.getString("created_at")
  return Exhibit(climbUUID, serialNumber, createdAt)
}

fun exhibitsFromJSONData(data: JSONArray): MutableList<Exhibit> {
  val exhibits = mutableListOf<Exhibit>()
  // For an empty array the range is 0..-1, which is empty, so no element is read.
  for (i in 0..data.length()-1) {
    val exhibitData = data.getJSONObject(i)
    // Elements that lack a required key give null and are left out of the result.
    exhibitFromJSONData(exhibitData)?.let {
      exhibits.add(it)
    }
  }
  return exhibits
}

fun exhibitsFilterFromJSON(data: JSONObject): ExhibitsFilter? {
  if (!data.has("serial_number")) {
    return null
  }
  // Absent before or after keys become null bounds.
  return ExhibitsFilter(
    data.getString("serial_number"),
    if (data.has("before")) data.getString("before") else null,
    if (data.has("after")) data.getString("after") else null,
  )
}
