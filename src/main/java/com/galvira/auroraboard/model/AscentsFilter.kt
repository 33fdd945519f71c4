/*
 * A logbook range filter that converts to and from JSON.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class AscentsFilter(
    val range: LogbookRange
) {
    /**
     * Returns false for null; otherwise only the ranges are compared.
     */
    fun equalTo(other: AscentsFilter?): Boolean {
        return (other != null) && (range == other.range)
    }

    /**
     * Writes the same strings that ascentsFilterFromJSON reads, so each range survives a round
     * trip.
     */
    fun toData(): JSONObject {
        val json = JSONObject()
        when (range) {
            LogbookRange.DAY -> json.put("range", "day")
            LogbookRange.WEEK -> json.put("range", "week")
            LogbookRange.MONTH -> json.put("range", "month")
            LogbookRange.YEAR -> json.put("range", "year")
            LogbookRange.ALL -> json.put("range", "all")
        }
        return json
    }
}
