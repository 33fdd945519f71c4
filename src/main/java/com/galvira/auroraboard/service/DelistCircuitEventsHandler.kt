/*
 * Connects the remote delist-circuit callback to local storage by passing the event array as is to
 * the SQLite handler with AllServices' shared database.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistCircuitServerEvents
import com.galvira.auroraboard.remote.HandleDelistCircuitServerEvents
import org.json.JSONArray

class DelistCircuitEventsHandler: HandleDelistCircuitServerEvents {

    override fun handleDelistCircuitServerEvents(events: JSONArray) {

        sqliteHandleDelistCircuitServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
