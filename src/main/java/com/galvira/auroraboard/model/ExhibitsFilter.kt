/*
 * Filter on a serial number with optional before and after bounds, which can be compared field by
 * field and written back to JSON.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class ExhibitsFilter(
  val serialNumber: String,
  val before: String?,
  val after: String?,
) {
  /**
   * A null argument gives false; otherwise all three fields must match, with two null bounds
   * counting as equal.
   */
  fun equalTo(other: ExhibitsFilter?): Boolean {
    return other != null && serialNumber == other.serialNumber && before == other.before && after == other.after
  }

  fun toData(): JSONObject {
    return JSONObject().apply {
      put("serial_number", serialNumber)
      // Null bounds are left out, so exhibitsFilterFromJSON reads them back as null.
      if (before != null) {
        put("before", before)
      }
      if (after != null) {
        put("after", after)
      }
    }
  }
}
