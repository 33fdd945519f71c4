/*
 * Writes a batch of ascent records received as JSON into the local ascents table inside one
 * transaction. Each element is checked field by field: listed ascents are upserted by the insert
 * statement, unlisted ones are removed by uuid, and elements missing any required field are
 * skipped without effect. Both compiled statements are reused across the loop, with bindings
 * cleared for each row, and are closed after the transaction ends.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** Save locally normalized ascents. */
fun sqliteSaveAscents2(sqliteDatabase: SQLiteDatabase, ascents: JSONArray) {

    // An empty array returns before any statement is compiled or a transaction is opened.
    if (ascents.length() < 1) return

    val insertAscentStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO ascents (uuid, wall_uuid, climb_uuid, angle, is_mirror, user_id, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
    val deleteAscentStatement = sqliteDatabase.compileStatement("DELETE FROM ascents WHERE uuid = ?")

    // Any exception thrown inside the loop skips setTransactionSuccessful, so endTransaction rolls
    // back every row written in this call. This includes a JSONException from getInt or getBoolean
    // on a value of the wrong type, and the RuntimeException below.
    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..(ascents.length() - 1)) {
            val ascentJSON: JSONObject = ascents.getJSONObject(i)
            // org.json isNull is true both for a missing key and for an explicit JSON null, so
            // each of these fields becomes null in either case.
            val uuid: String? = if (ascentJSON.isNull("uuid")) null else ascentJSON.getString("uuid")
            val climbUUID: String? = if (ascentJSON.isNull("climb_uuid")) null else ascentJSON.getString("climb_uuid")
            val angle: Int? = if (ascentJSON.isNull("angle")) null else ascentJSON.getInt("angle")
            val isMirror: Boolean? = if (ascentJSON.isNull("is_mirror")) null else ascentJSON.getBoolean("is_mirror")
            val userId: Int? = if (ascentJSON.isNull("user_id")) null else ascentJSON.getInt("user_id")
            val attemptId: Int? = if (ascentJSON.isNull("attempt_id")) null else ascentJSON.getInt("attempt_id")
            // A missing or null bid_count defaults to 1, so it is the one numeric field that never
            // blocks the row. For example, an ascent sent without bid_count is stored with
            // bid_count 1.
            val bidCount: Int? = if (ascentJSON.isNull("bid_count")) 1 else ascentJSON.getInt("bid_count")
            val quality: Int? = if (ascentJSON.isNull("quality")) null else ascentJSON.getInt("quality")
            val difficulty: Int? = if (ascentJSON.isNull("difficulty")) null else ascentJSON.getInt("difficulty")
            val comment: String? = if (ascentJSON.isNull("comment")) null else ascentJSON.getString("comment")
            val climbedAt: String? = if (ascentJSON.isNull("climbed_at")) null else ascentJSON.getString("climbed_at")
            val createdAt: String? = if (ascentJSON.isNull("created_at")) null else ascentJSON.getString("created_at")
            val isListed: Boolean? = if (ascentJSON.isNull("is_listed")) null else ascentJSON.getBoolean("is_listed")

            // wall_uuid, is_benchmark and bid_count are not required here. Every other field must
            // be present and non-null, or the element is silently ignored.
            if (
                uuid != null &&
                climbUUID != null &&
                angle != null &&
                isMirror != null &&
                userId != null &&
                attemptId != null &&
                quality != null &&
                difficulty != null &&
                comment != null &&
                climbedAt != null &&
                createdAt != null &&
                isListed != null
            ) {
                if (isListed) {
                    insertAscentStatement.apply {
                        // clearBindings drops the previous row's values, so an index left unbound
                        // cannot carry a value over from the last ascent.
                        clearBindings()
                        bindString(1, uuid)
                        // wall_uuid is optional and is stored as SQL NULL when it is absent or
                        // null.
                        if (ascentJSON.isNull("wall_uuid"))
                            bindNull(2)
                        else
                            bindString(2, ascentJSON.getString("wall_uuid"))
                        bindString(3, climbUUID)
                        // Numbers and booleans are bound as text, with booleans written as "1" or
                        // "0".
                        bindString(4, angle.toString())
                        bindString(5, if (isMirror) {"1"} else {"0"})
                        bindString(6, userId.toString())
                        bindString(7, attemptId.toString())
                        bindString(8, bidCount.toString())
                        bindString(9, quality.toString())
                        bindString(10, difficulty.toString())
                        // A missing or null is_benchmark is stored as "0".
                        bindString(11, if (!ascentJSON.isNull("is_benchmark") && ascentJSON.getBoolean("is_benchmark")) "1" else "0")
                        bindString(12, comment)
                        bindString(13, climbedAt)
                        bindString(14, createdAt)
                        bindNull(15) // rejection_reason_code
                    }

                    // executeInsert returns -1 when the row could not be written. Throwing here
                    // aborts the whole batch through the rollback above.
                    val insertAscentStatementResult = insertAscentStatement.executeInsert()
                    if (insertAscentStatementResult == -1L) {
                        throw RuntimeException("SQLiteSaveAscent: Could not save ascent.")
                    }
                } else {
                    // Unlisted ascent, so delete it if it is stored locally
                    deleteAscentStatement.apply {
                        clearBindings()
                        bindString(1, uuid)
                    }

                    // Deleting a uuid that is not stored affects zero rows and is not treated as
                    // an error.
                    deleteAscentStatement.executeUpdateDelete()
                    Log.d("<AuroraBoard>", "<sqliteSaveAscents2> Deleted ascent with uuid $uuid")
                }
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertAscentStatement.close()
    deleteAscentStatement.close()
}
