/*
 * Applies a batch of bid records from JSON to the local bids table in one transaction, following
 * the same pattern as the ascent code. Listed bids are upserted, unlisted ones are deleted by
 * uuid, and elements missing a required field are skipped. The compiled insert and delete
 * statements are reused for each element and closed after the transaction ends.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** Save locally normalized bids. */
fun sqliteSaveBids(sqliteDatabase: SQLiteDatabase, bids: JSONArray) {

    // Empty input returns before any statement is compiled.
    if (bids.length() < 1) return

    val insertBidStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO bids (uuid, user_id, climb_uuid, angle, is_mirror, bid_count, comment, climbed_at, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")
    val deleteBidStatement = sqliteDatabase.compileStatement("DELETE FROM bids WHERE uuid = ?")

    // An exception in the loop leaves the transaction unmarked, so endTransaction rolls back all
    // changes from this call. This includes a JSONException from a wrongly typed value and the
    // RuntimeException below.
    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..(bids.length() - 1)) {
            val bidJSON: JSONObject = bids.getJSONObject(i)
            val uuid: String? = if (bidJSON.isNull("uuid")) null else bidJSON.getString("uuid")
            val userId: Int? = if (bidJSON.isNull("user_id")) null else bidJSON.getInt("user_id")
            val climbUUID: String? = if (bidJSON.isNull("climb_uuid")) null else bidJSON.getString("climb_uuid")
            val angle: Int? = if (bidJSON.isNull("angle")) null else bidJSON.getInt("angle")
            val isMirror: Boolean? = if (bidJSON.isNull("is_mirror")) null else bidJSON.getBoolean("is_mirror")
            // bid_count falls back to 1 when it is missing or null, and it is not part of the
            // required-field check.
            val bidCount: Int? = if (bidJSON.isNull("bid_count")) 1 else bidJSON.getInt("bid_count")
            // A missing or null comment becomes an empty string. Unlike ascents, a bid without a
            // comment is still saved, with "" rather than NULL in the comment column.
            val comment: String = if (bidJSON.isNull("comment")) "" else bidJSON.getString("comment")
            val climbedAt: String? = if (bidJSON.isNull("climbed_at")) null else bidJSON.getString("climbed_at")
            val createdAt: String? = if (bidJSON.isNull("created_at")) null else bidJSON.getString("created_at")
            val isListed: Boolean? = if (bidJSON.isNull("is_listed")) null else bidJSON.getBoolean("is_listed")

            // Only uuid, user_id, climb_uuid, angle, is_mirror, climbed_at, created_at and
            // is_listed are required. Any null among them skips the element silently.
            if (
                uuid != null &&
                userId != null &&
                climbUUID != null &&
                angle != null &&
                isMirror != null &&
                climbedAt != null &&
                createdAt != null &&
                isListed != null
            ) {
                if (isListed) {
                    insertBidStatement.apply {
                        // Clearing bindings keeps values from the previous element out of this
                        // row.
                        clearBindings()
                        bindString(1, uuid)
                        bindString(2, userId.toString())
                        bindString(3, climbUUID)
                        // Numbers and the mirror flag are bound as text, with the flag written as
                        // "1" or "0".
                        bindString(4, angle.toString())
                        bindString(5, if (isMirror) {"1"} else {"0"})
                        bindString(6, bidCount.toString())
                        bindString(7, comment)
                        bindString(8, climbedAt)
                        bindString(9, createdAt)
                    }

                    val insertBidStatementResult = insertBidStatement.executeInsert()
                    if (insertBidStatementResult == -1L) {
                        throw RuntimeException("SQLiteSaveBid: Could not save bid.")
                    }
                } else {
                    // Unlisted bid, so delete it if it is stored locally
                    deleteBidStatement.apply {
                        clearBindings()
                        bindString(1, uuid)
                    }

                    // The affected-row count is ignored, so deleting a uuid that is not stored
                    // locally does nothing.
                    deleteBidStatement.executeUpdateDelete()
                    Log.d("<AuroraBoard>", "<sqliteSaveBids> Deleted bid with uuid $uuid")
                }
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertBidStatement.close()
    deleteBidStatement.close()
}
