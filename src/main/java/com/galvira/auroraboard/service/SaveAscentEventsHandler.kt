/*
 * Receives save-ascent server events through the remote interface and passes the JSON array
 * unchanged to the SQLite handler on AllServices' shared database.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveAscentServerEvents
import com.galvira.auroraboard.remote.HandleSaveAscentServerEvents
import org.json.JSONArray

class SaveAscentEventsHandler: HandleSaveAscentServerEvents {

    override fun handleSaveAscentServerEvents(events: JSONArray) {

        sqliteHandleSaveAscentServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
