/*
 * Lists the hold sets linked to a given product size and layout pair through the
 * product_sizes_layouts_sets table, ordered by set id. Each row becomes a HoldSet with id, name
 * and hsm. The result is empty when the pair has no linked sets.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.HoldSet

fun sqliteReadListedHoldSets(sqliteDatabase: SQLiteDatabase, productSizeId: Int, layoutId: Int): List<HoldSet> {

    val cursor = sqliteDatabase.rawQuery(
        "SELECT sets.id, sets.name, sets.hsm FROM sets INNER JOIN product_sizes_layouts_sets ON sets.id = product_sizes_layouts_sets.set_id WHERE product_sizes_layouts_sets.product_size_id = ? AND product_sizes_layouts_sets.layout_id = ? ORDER BY sets.id ASC",
        arrayOf(productSizeId.toString(), layoutId.toString())
    )

    val holdSets = mutableListOf<HoldSet>()

    // A set linked twice to the same pair would appear twice, since the join has no DISTINCT.
    if (cursor.moveToFirst()) {
        do {
            holdSets.add(
                HoldSet(
                    id = cursor.getInt(0),
                    name = cursor.getString(1),
                    hsm = cursor.getInt(2)
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()
    return holdSets
}
