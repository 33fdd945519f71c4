/*
 * Implements the remote save-circuit-climbs callback: the server's event array is handed,
 * unaltered, to the matching SQLite handler using AllServices' shared database connection.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveCircuitClimbsServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitClimbsServerEvents
import org.json.JSONArray

class SaveCircuitClimbsEventsHandler: HandleSaveCircuitClimbsServerEvents {

    override fun handleSaveCircuitClimbsServerEvents(events: JSONArray) {

        sqliteHandleSaveCircuitClimbsServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
