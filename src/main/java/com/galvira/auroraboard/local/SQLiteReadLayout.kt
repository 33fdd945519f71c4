/*
 * Looks up one layout row by its id and maps it into a Layout, returning null when no row matches.
 * The id passed in is reused as the layout's id rather than read back from the row.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Layout

fun sqliteReadLayout(sqliteDatabase: SQLiteDatabase, id: Int): Layout? {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT product_id, name, instagram_caption, is_mirrored, is_listed, password, created_at FROM layouts WHERE id = ?",
        arrayOf(id.toString())
    )

    var layout: Layout? = null

    if (cursor.moveToFirst()) {
        val productId = cursor.getInt(0)
        val name = cursor.getString(1)
        val instagramCaption = cursor.getString(2)
        // These two flags are read as text and compared with "0", so a stored 1 gives true and a
        // stored 0 gives false.
        val isMirrored = cursor.getString(3) != "0"
        val isListed = cursor.getString(4) != "0"
        val password: String? = if (cursor.isNull(5)) null else cursor.getString(5)
        val createdAt = cursor.getString(6)

        layout = Layout(id, productId, name, instagramCaption, isMirrored, isListed, password, createdAt)
    }

    // The cursor is closed on both the found and not-found paths before the result is returned.
    cursor.close()
    return layout
}
