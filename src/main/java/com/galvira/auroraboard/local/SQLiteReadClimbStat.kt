package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ClimbStat
import kotlin.math.abs

// Read the ClimbStat for the specified Climb and Angle from the database.
fun sqliteReadClimbStat(sqliteDatabase: SQLiteDatabase,
                        climbUUID: String,
                        angle: Int): ClimbStat? {

    // Query the Climb Stat row.
    //
    val cursor = sqliteDatabase.rawQuery("""
            SELECT
                display_difficulty, benchmark_difficulty, ascensionist_count,
                difficulty_average, quality_average,
                fa_username, fa_at
            FROM climb_stats
            WHERE climb_uuid = ? AND angle = ?""",
        arrayOf(climbUUID, angle.toString())
    )

    // Read the single climb-stat info row, if anything was found.
    //
    var climbStat: ClimbStat? = null
    // Only the first row is read, so any further rows for the same climb and angle are ignored.
    // When no row matches, null is returned.
    if (cursor.moveToFirst()) {
        // Column indexes follow the order of the SELECT list, so the two must be changed together.
        val displayDifficulty = cursor.getDouble(0)
        // benchmark_difficulty may be NULL. isNull is checked first so that "no benchmark" is kept
        // apart from a real value.
        val benchmarkDifficulty = if (cursor.isNull(1)) null else cursor.getDouble(1)
        val ascensionistCount = cursor.getInt(2)
        val difficultyAverage = cursor.getDouble(3)
        val qualityAverage = cursor.getDouble(4)
        val faUsername = cursor.getString(5)
        val faAt = cursor.getString(6)

        climbStat = ClimbStat(
            climbUUID, angle,
            displayDifficulty, benchmarkDifficulty, ascensionistCount, difficultyAverage, qualityAverage,
            faUsername, faAt
        )
    }
    // The cursor is closed on both the found and the not-found paths before returning.
    cursor.close()

    return climbStat
}


// Read all of the ClimbStats for the specified Climb from the database.
//
fun sqliteReadClimbStats(sqliteDatabase: SQLiteDatabase,
                         climbUUID: String): List<ClimbStat> {

    // Query all of the Climb Stat rows.
    //
    val cursor = sqliteDatabase.rawQuery("""
            SELECT
                angle, display_difficulty, benchmark_difficulty, ascensionist_count,
                difficulty_average, quality_average,
                fa_username, fa_at
            FROM climb_stats
            WHERE climb_uuid = ?""",
        arrayOf(climbUUID)
    )

    // For each climb stats found.
    //
    val climbStats = mutableListOf<ClimbStat>()
    // When there are no rows the list is returned empty, never null.
    if (cursor.moveToFirst()) {

        do {
            // Indexes are one higher than in sqliteReadClimbStat because angle is selected first.
            val angle = cursor.getInt(0)
            val displayDifficulty = cursor.getDouble(1)
            val benchmarkDifficulty = if (cursor.isNull(2)) null else cursor.getDouble(2)
            val ascensionistCount = cursor.getInt(3)
            val difficultyAverage = cursor.getDouble(4)
            val qualityAverage = cursor.getDouble(5)
            val faUsername = cursor.getString(6)
            val faAt = cursor.getString(7)

            climbStats.add(ClimbStat(
                climbUUID, angle,
                displayDifficulty, benchmarkDifficulty, ascensionistCount, difficultyAverage, qualityAverage,
                faUsername, faAt
            ))

        } while (cursor.moveToNext())
    }
    cursor.close()

    return climbStats
}


// Read one of the ClimbStats for the specified climb that is closest to the specified Angle.
//
// An exact angle match is returned immediately; otherwise a rough comparison picks the best candidate.
fun sqliteReadClosestClimbStat(sqliteDatabase: SQLiteDatabase,
                               climbUUID: String,
                               angle: Int): ClimbStat? {

    // Query all of the Climb Stat rows.
    //
    val cursor = sqliteDatabase.rawQuery("""
            SELECT climb_stats.angle, climb_stats.display_difficulty, climb_stats.benchmark_difficulty, climb_stats.ascensionist_count, climb_stats.difficulty_average, climb_stats.quality_average, climb_stats.fa_username, climb_stats.fa_at
            FROM climb_stats
            WHERE climb_stats.climb_uuid = ?""",
        arrayOf(climbUUID)
    )

    // For each climb stat found.
    //
    var bestClimbStat: ClimbStat? = null
    if (cursor.moveToFirst()) {

        do {
            // Uses the same column layout as sqliteReadClimbStats.
            var climbStat = run {
                val angle = cursor.getInt(0)
                val displayDifficulty = cursor.getDouble(1)
                val benchmarkDifficulty = if (cursor.isNull(2)) null else cursor.getDouble(2)
                val ascensionistCount = cursor.getInt(3)
                val difficultyAverage = cursor.getDouble(4)
                val qualityAverage = cursor.getDouble(5)
                val faUsername = cursor.getString(6)
                val faAt = cursor.getString(7)

                ClimbStat(
                    climbUUID, angle,
                    displayDifficulty, benchmarkDifficulty, ascensionistCount, difficultyAverage, qualityAverage,
                    faUsername, faAt
                )
            }

            // Exact match.
            //
            if (climbStat.angle == angle) {
                // The cursor must be closed here because this early return skips the close at the
                // end.
                cursor.close()
                return climbStat
            }


            //else Determine the best climb stats found so far.
            else {
                // Rough comparison: replace the best so far if this one is
                // closer in angle, of higher quality, has more ascensionists, or is at a lower angle.
                if ((bestClimbStat == null)
                    || (abs(climbStat.angle - angle) < abs(bestClimbStat.angle - angle))
                    || (climbStat.qualityAverage > bestClimbStat.qualityAverage)
                    || (climbStat.ascensionistCount > bestClimbStat.ascensionistCount)
                    || (climbStat.angle < bestClimbStat.angle)
                ) {
                    // Any single passing test replaces the best. For example, when asking for 40
                    // with a best at 45, a row at 60 with more ascensionists still takes its
                    // place.
                    bestClimbStat = climbStat
                }
            }
        } while (cursor.moveToNext())
    }
    cursor.close()

    // Null only when the climb has no stats rows at all.
    return bestClimbStat
}
