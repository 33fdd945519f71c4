/*
 * A notifications query filter made of an optional "before" value and a set of types. It can be
 * compared with another filter and serialised to JSON.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class NotificationsFilter(val before: String?, val types: Set<String>) {

    /**
     * Comparing as sets means type order does not matter. A null `other` is never equal.
     */
    fun equalTo(other: NotificationsFilter?): Boolean {
        return if (other == null) {
            false
        } else {
            (this.before == other.before) && (this.types == other.types)
        }
    }

    /**
     * A null `before` and an empty types set are both left out, so the default filter serialises
     * to {}.
     */
    fun toData(): JSONObject {
        val data = JSONObject()
        if (before != null) {
            data.put("before", before)
        }
        if (types.isNotEmpty()) {
            data.put("types", listOfStringToJSONArray(types.toList()))
        }
        return data
    }
}
