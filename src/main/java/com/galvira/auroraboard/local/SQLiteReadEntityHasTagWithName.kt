package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

// Determines whether the entity has an associated Tag with the specified name.
fun sqliteReadEntityHasTagWithName(sqliteDatabase: SQLiteDatabase,
                                   entityUUID: String,
                                   userId: Int,
                                   name: String): Boolean {

    // Check whether this listed Tag exists.
    //
    val cursor = sqliteDatabase.rawQuery(
        """
                SELECT 1 FROM tags 
                WHERE entity_uuid = ? AND user_id = ? AND name = ? AND is_listed = 1""",
        arrayOf(entityUUID, userId.toString(), name)
    )

    // Check the single result, if anything was found.
    //
    val entityHasTag = cursor.moveToFirst()
    // True when at least one matching row exists. Tags whose is_listed is not 1 count as absent.
    cursor.close()


    return entityHasTag
}
