/*
 * Looks up one difficulty grade row by its numeric difficulty and maps it to a DifficultyGrade, or
 * returns null when no row matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.DifficultyGrade

// Read the DifficultyGrade from the database.
fun sqliteReadDifficultyGrade(
    sqliteDatabase: SQLiteDatabase,
    difficulty: Int
): DifficultyGrade? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT difficulty, boulder_name, route_name, is_listed " +
        "FROM difficulty_grades " +
        "WHERE difficulty = ?",
        arrayOf(difficulty.toString())
    )

    val difficultyGrade: DifficultyGrade?

    if (cursor.moveToFirst()) {
        val queryDifficulty = cursor.getInt(0)
        val boulderName = cursor.getString(1)
        val routeName = cursor.getString(2)
        // is_listed is stored as an integer, and any nonzero value counts as listed.
        val isListed = cursor.getInt(3) != 0

        difficultyGrade = DifficultyGrade(
            queryDifficulty,
            boulderName,
            routeName,
            isListed
        )
    } else {
        // Only the first row is used, and a missing row yields null rather than an exception.
        difficultyGrade = null
    }
    cursor.close()

    return difficultyGrade
}
