/*
 * Collects the image filenames from both product size tables into one list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

// Read all image filenames referenced by product sizes and product size layout sets.
fun sqliteReadImageFilenames(sqliteDatabase: SQLiteDatabase): List<String> {

    // UNION drops duplicates, so a filename used in both tables appears once, and no row order is
    // requested.
    val cursor = sqliteDatabase.rawQuery(
        """
SELECT image_filename FROM product_sizes
UNION
SELECT image_filename FROM product_sizes_layouts_sets
""",
        arrayOf<String>()
    )

    val imageFilenames: MutableList<String> = mutableListOf()
    if (cursor.moveToFirst()) {
        do {
            val imageFilename = cursor.getString(0)
            imageFilenames.add(imageFilename)

        } while (cursor.moveToNext())

    }
    cursor.close()

    return imageFilenames
}
