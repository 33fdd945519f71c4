/*
 * Loads every listed layout into Layout objects, sorted by name. Unlike the single-row reader, it
 * leaves is_listed out of the select and sets it to true.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Layout

fun sqliteReadListedLayouts(sqliteDatabase: SQLiteDatabase): List<Layout> {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, name, instagram_caption, is_mirrored, password, created_at FROM layouts WHERE is_listed = 1 ORDER BY name ASC",
        arrayOf()
    )

    val layouts = mutableListOf<Layout>()

    if (cursor.moveToFirst()) {
        do {
            // Column indexes follow the select list, which has no is_listed, so password is index
            // 5 and created_at is index 6. A NULL password stays null instead of going through
            // getString.
            layouts.add(
                Layout(
                    id = cursor.getInt(0),
                    productId = cursor.getInt(1),
                    name = cursor.getString(2),
                    instagramCaption = cursor.getString(3),
                    isMirrored = cursor.getInt(4) != 0,
                    isListed = true,
                    password = if (cursor.isNull(5)) null else cursor.getString(5),
                    createdAt = cursor.getString(6)
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()
    return layouts
}
