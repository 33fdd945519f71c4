/*
 * Forwards delist-bid server events from the remote sync interface, unchanged, to the SQLite
 * handler working on AllServices' shared database.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistBidServerEvents
import com.galvira.auroraboard.remote.HandleDelistBidServerEvents
import org.json.JSONArray

class DelistBidEventsHandler: HandleDelistBidServerEvents {

    override fun handleDelistBidServerEvents(events: JSONArray) {

        sqliteHandleDelistBidServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
