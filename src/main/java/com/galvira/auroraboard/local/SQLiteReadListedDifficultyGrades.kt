/*
 * Reads difficulty grades into DifficultyGrade objects sorted by ascending difficulty, either all
 * of them or only those flagged as listed. The two functions share the same column order and
 * mapping and differ only in their WHERE clause, so a column change has to be made in both.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.DifficultyGrade

/**
 * Returns every grade whatever its is_listed value, and an empty list when the table has no rows.
 */
fun sqliteReadDifficultyGrades(sqliteDatabase: SQLiteDatabase): List<DifficultyGrade> {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT difficulty, boulder_name, route_name, is_listed FROM difficulty_grades ORDER BY difficulty ASC",
        arrayOf()
    )

    val grades = mutableListOf<DifficultyGrade>()

    // On an empty result moveToFirst returns false, which skips the do-while so no row is read.
    if (cursor.moveToFirst()) {
        do {
            // isListed treats any nonzero integer as true, so a stored 2 also gives true.
            grades.add(
                DifficultyGrade(
                    difficulty = cursor.getInt(0),
                    boulderName = cursor.getString(1),
                    routeName = cursor.getString(2),
                    isListed = cursor.getInt(3) != 0
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()
    return grades
}

/**
 * Same mapping as above, but it filters on is_listed = 1, so each returned grade has isListed
 * true.
 */
fun sqliteReadListedDifficultyGrades(sqliteDatabase: SQLiteDatabase): List<DifficultyGrade> {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT difficulty, boulder_name, route_name, is_listed FROM difficulty_grades WHERE is_listed = 1 ORDER BY difficulty ASC",
        arrayOf()
    )

    val grades = mutableListOf<DifficultyGrade>()

    if (cursor.moveToFirst()) {
        do {
            grades.add(
                DifficultyGrade(
                    difficulty = cursor.getInt(0),
                    boulderName = cursor.getString(1),
                    routeName = cursor.getString(2),
                    isListed = cursor.getInt(3) != 0
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()
    return grades
}
