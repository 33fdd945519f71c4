/*
 * Counts climbs per setter username among the climbs that fit a wall, building the query through
 * SQLSelectBuilder. The edge filters apply only when the wall's product size is found. The layout
 * and hsm filters always apply, and the is_listed filter applies only when listed is true.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Setter
import com.galvira.auroraboard.model.Wall

fun sqliteReadSetters(
    sqliteDatabase: SQLiteDatabase,
    wall: Wall,
    listed: Boolean
): List<Setter> {
    val builder = SQLSelectBuilder()

    builder.appendColumn(SQLClause(" setter_username "))
    builder.appendColumn(SQLClause(" count(*) "))

    builder.appendFrom(SQLClause(" climbs "))

    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)

    // Without a product size, the edge checks are skipped. The comparisons are strict: a size with
    // edgeLeft 0 rejects a climb whose edge_left is also 0.
    if (productSize != null) {
        builder.appendWhere(
            SQLClause(
                " (? < climbs.edge_left) ",
                listOf(productSize.edgeLeft.toString())
            )
        )
        builder.appendWhere(
            SQLClause(
                " (climbs.edge_right < ?) ",
                listOf(productSize.edgeRight.toString())
            )
        )
        builder.appendWhere(
            SQLClause(
                " (? < climbs.edge_bottom) ",
                listOf(productSize.edgeBottom.toString())
            )
        )
        builder.appendWhere(
            SQLClause(
                " (climbs.edge_top < ?) ",
                listOf(productSize.edgeTop.toString())
            )
        )
    }

    builder.appendWhere(
        SQLClause(
            " (climbs.layout_id = ?) ",
            listOf(wall.layoutId.toString())
        )
    )
    // A climb is kept only if all its hsm bits are set in the wall's hsm. With wall 5 (binary 101)
    // and climb 4, 5 & 4 = 4, so the climb is kept. With climb 2, 5 & 2 = 0, so it is dropped.
    builder.appendWhere(
        SQLClause(
            " ((climbs.hsm & ?) = climbs.hsm) ",
            listOf(wall.hsm.toString())
        )
    )

    if (listed) {
        builder.appendWhere(SQLClause(" (is_listed = 1) "))
    }

    builder.appendGroupBy(SQLClause(" setter_username "))

    val sql = builder.getSQL()
    val values = builder.values.toTypedArray()

    val cursor = sqliteDatabase.rawQuery(sql, values)

    val dataList = ArrayList<Setter>()

    if (cursor.moveToFirst()) {
        do {
            val data = Setter(
                username = cursor.getString(0),
                countOfClimbs = cursor.getInt(1)
            )
            dataList.add(data)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return dataList
}
