/*
 * Implements the remote save-climb-circuits callback by forwarding the server's event array,
 * without changes, to the matching SQLite handler on AllServices' shared database.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveClimbCircuitsServerEvents
import com.galvira.auroraboard.remote.HandleSaveClimbCircuitsServerEvents
import org.json.JSONArray

class SaveClimbCircuitsEventsHandler: HandleSaveClimbCircuitsServerEvents {

    override fun handleSaveClimbCircuitsServerEvents(events: JSONArray) {

        sqliteHandleSaveClimbCircuitsServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
