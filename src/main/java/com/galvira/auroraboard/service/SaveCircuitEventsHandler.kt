/*
 * Bridges save-circuit server events to local storage, giving the JSON array as is to the SQLite
 * handler along with AllServices' shared database.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveCircuitServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitServerEvents
import org.json.JSONArray

class SaveCircuitEventsHandler: HandleSaveCircuitServerEvents {

    override fun handleSaveCircuitServerEvents(events: JSONArray) {

        sqliteHandleSaveCircuitServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
