/*
 * Loads one user by id from users, attaches the permission names stored for that id, and returns
 * null when no user row exists.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.User

/**
 * A set drops a permission name that is stored twice. A user without permission rows gets an empty
 * set.
 */
private fun sqliteReadUserPermissions(sqliteDatabase: SQLiteDatabase, id: Int): Set<String> {
    val sql =
        """
        SELECT name
        FROM user_permissions
        WHERE user_id = ?
        """.trimIndent()
    val cursor = sqliteDatabase.rawQuery(sql, arrayOf(id.toString()))

    val permissions = mutableSetOf<String>()

    if (cursor.moveToFirst()) {
        do {
            val name = cursor.getString(0)
            permissions.add(name)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return permissions
}

fun sqliteReadUser(
    sqliteDatabase: SQLiteDatabase,
    id: Int
): User? {
    val sql =
        """
        SELECT
            username,
            created_at
        FROM users
        WHERE id = ?
        """.trimIndent()

    val cursor = sqliteDatabase.rawQuery(
        sql,
        arrayOf(
            id.toString()
        )
    )

    // Permissions are read only when the user row exists. They use a second cursor, which the
    // helper closes before this cursor is closed.
    val user: User? = if (cursor.moveToFirst()) {
        User(
            id = id,
            username = cursor.getString(0),
            createdAt = cursor.getString(1),
            permissions = sqliteReadUserPermissions(sqliteDatabase, id)
        )
    } else {
        null
    }

    cursor.close()

    return user
}
