package com.galvira.auroraboard.remote

import org.json.JSONArray

/**
 * Receives the "events" array of the server's reply. The default does nothing with them.
 */
interface HandleSaveAscentServerEvents {
    fun handleSaveAscentServerEvents(events: JSONArray) {}
}
