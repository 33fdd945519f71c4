/*
 * Routes save-bid server events from the remote interface straight to the SQLite handler, which
 * works on the database held by AllServices.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveBidServerEvents
import com.galvira.auroraboard.remote.HandleSaveBidServerEvents
import org.json.JSONArray

class SaveBidEventsHandler: HandleSaveBidServerEvents {

    override fun handleSaveBidServerEvents(events: JSONArray) {

        sqliteHandleSaveBidServerEvents(
            sqliteDatabase = AllServices._sqliteDatabase,
            events = events
        )
    }
}
