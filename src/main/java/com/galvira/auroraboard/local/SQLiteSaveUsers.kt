/*
 * Saves users and their permission names in one transaction. For each user, four compiled
 * statements run in turn: an update of the users row, an insert when that update touched nothing,
 * a delete of the user's old permissions, and then one insert per permission. A failure anywhere
 * throws and rolls back every user in the list, including users processed earlier.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.User

fun sqliteSaveUsers(sqliteDatabase: SQLiteDatabase, users: List<User>) {
    if (users.size < 1) return
    val updateStatement = sqliteDatabase.compileStatement("UPDATE users SET username = ?, created_at = ? WHERE id = ?")
    val insertStatement = sqliteDatabase.compileStatement("INSERT INTO users (id, username, created_at) VALUES (?, ?, ?)")
    val deleteStatement = sqliteDatabase.compileStatement("DELETE FROM user_permissions WHERE user_id = ?")
    val insertPermissionStatement = sqliteDatabase.compileStatement("INSERT INTO user_permissions (user_id, name) VALUES (?, ?)")
    sqliteDatabase.beginTransaction()
    try {
        for (user in users) {
            // Update the existing row; insert only when no row was changed.
            updateStatement.clearBindings()
            updateStatement.bindString(1, user.username)
            updateStatement.bindString(2, user.createdAt)
            updateStatement.bindString(3, user.id.toString())
            // executeUpdateDelete returns the count of changed rows, so 0 means no users row with
            // this id exists yet. Unlike INSERT OR REPLACE, this path changes an existing row in
            // place rather than deleting and reinserting it.
            if (updateStatement.executeUpdateDelete() < 1) {
                insertStatement.clearBindings()
                insertStatement.bindString(1, user.id.toString())
                insertStatement.bindString(2, user.username)
                insertStatement.bindString(3, user.createdAt)
                if (insertStatement.executeInsert() == -1L) {
                    throw RuntimeException("sqliteSaveUsers: Could not save user.")
                }
            }
            // Replace the user's permissions with the given ones.
            deleteStatement.clearBindings()
            deleteStatement.bindString(1, user.id.toString())
            // The deleted-row count is not checked, because 0 is normal for a new user.
            deleteStatement.executeUpdateDelete()
            // An empty permissions list leaves the user with no permissions.
            for (permission in user.permissions) {
                insertPermissionStatement.clearBindings()
                insertPermissionStatement.bindString(1, user.id.toString())
                insertPermissionStatement.bindString(2, permission)
                if (insertPermissionStatement.executeInsert() == -1L) {
                    throw RuntimeException("sqliteSaveUsers: Could not save user's permission.")
                }
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertPermissionStatement.close()
    deleteStatement.close()
    insertStatement.close()
    updateStatement.close()
}
