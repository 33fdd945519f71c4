/*
 * Writes a JSON array of per-climb, per-angle statistics into the climb_stats table inside one
 * transaction. For each entry, the code either inserts or replaces the row, or it deletes the
 * existing row for that climb and angle when any core statistic is null, so no stale numbers
 * remain for an entry the source reports as incomplete. Both prepared statements are compiled once
 * and reused for every entry, and their bindings are cleared each time.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.json.JSONArray

fun sqliteSaveClimbStats2(sqliteDatabase: SQLiteDatabase, climbStats: JSONArray) {
    // An empty array returns before any statement is compiled or any transaction is opened.
    if (climbStats.length() < 1) return
    val statement = sqliteDatabase.compileStatement(
        """
        INSERT OR REPLACE INTO climb_stats (climb_uuid, angle, display_difficulty, benchmark_difficulty, ascensionist_count, difficulty_average, quality_average, fa_username, fa_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimIndent()
    )
    val deleteStatement = sqliteDatabase.compileStatement(
        """
        DELETE FROM climb_stats WHERE climb_uuid = ? AND angle = ?
    """.trimIndent()
    )
    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..<climbStats.length()) {
            val climbStat = climbStats.getJSONObject(i)
            // JSONObject.isNull is also true for a missing key, so an absent field reads as null,
            // the same as an explicit JSON null.
            val climbUuid = if (climbStat.isNull("climb_uuid")) null else climbStat.getString("climb_uuid")
            val angle = if (climbStat.isNull("angle")) null else climbStat.getInt("angle")
            val ascensionistCount = if (climbStat.isNull("ascensionist_count")) null else climbStat.getInt("ascensionist_count")
            val benchmarkDifficulty = if (climbStat.isNull("benchmark_difficulty")) null else climbStat.getDouble("benchmark_difficulty")
            val difficultyAverage = if (climbStat.isNull("difficulty_average")) null else climbStat.getDouble("difficulty_average")
            val qualityAverage = if (climbStat.isNull("quality_average")) null else climbStat.getDouble("quality_average")
            val faUsername = if (climbStat.isNull("fa_username")) null else climbStat.getString("fa_username")
            val faAt = if (climbStat.isNull("fa_at")) null else climbStat.getString("fa_at")
            // Without the uuid and the angle there is no row key to replace or delete, so the
            // entry is skipped silently.
            if (climbUuid == null || angle == null) continue
            // benchmark_difficulty is left out of this check because it is optional and is stored
            // as NULL below.
            if (ascensionistCount == null || difficultyAverage == null || qualityAverage == null || faUsername == null || faAt == null) {
                deleteStatement.clearBindings()
                deleteStatement.bindString(1, climbUuid)
                deleteStatement.bindString(2, angle.toString())
                deleteStatement.executeUpdateDelete()
                Log.d("<AuroraBoard>", "<sqliteSaveClimbStats2> Deleted climb stat for climb_uuid: $climbUuid, angle: $angle")
                continue
            }
            statement.clearBindings()
            statement.bindString(1, climbUuid)
            statement.bindString(2, angle.toString())
            // display_difficulty uses the benchmark value when there is one: benchmark 21.0 gives
            // "21.0", while a null benchmark with average 18.5 gives "18.5".
            statement.bindString(3, benchmarkDifficulty?.toString() ?: difficultyAverage.toString())
            if (benchmarkDifficulty == null) statement.bindNull(4)
            else statement.bindString(4, benchmarkDifficulty.toString())
            statement.bindString(5, ascensionistCount.toString())
            statement.bindString(6, difficultyAverage.toString())
            statement.bindString(7, qualityAverage.toString())
            statement.bindString(8, faUsername)
            statement.bindString(9, faAt)
            val result = statement.executeInsert()
            // Throwing here skips setTransactionSuccessful, so endTransaction rolls back every row
            // written in this call.
            if (result == -1L) throw RuntimeException("SQLiteSaveClimbStat: Could not save climb stat.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
    deleteStatement.close()
}
