/*
 * Lets the remote sync layer hand delist-ascent server events to local storage: the JSON array
 * goes unchanged to the SQLite handler on AllServices' shared database.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistAscentServerEvents
import com.galvira.auroraboard.remote.HandleDelistAscentServerEvents
import org.json.JSONArray

class DelistAscentEventsHandler: HandleDelistAscentServerEvents {

    override fun handleDelistAscentServerEvents(events: JSONArray) {

        sqliteHandleDelistAscentServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
