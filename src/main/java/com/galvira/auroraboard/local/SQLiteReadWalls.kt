/*
 * Reads walls together with their hold-set ids. A shared builder supplies the walls table, a left
 * join to walls_sets, and grouping by wall UUID. Each public function adds its own joins, filters
 * and ordering. selectWallsHelper then appends the column list, runs the query and maps the rows.
 * A wall with several sets therefore comes back as one row, with its set ids joined by
 * group_concat.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Wall

/**
 * The LEFT JOIN keeps walls that have no sets. The GROUP BY collapses the one row per set back
 * into one row per wall.
 */
private fun buildSelectWallsFromAndWhere(): SQLSelectBuilder {
    val builder = SQLSelectBuilder()

    builder.appendFrom(SQLClause(" walls "))
    builder.appendFrom(SQLClause(" LEFT JOIN walls_sets ON walls.uuid = walls_sets.wall_uuid "))

    builder.appendGroupBy(SQLClause("walls.uuid"))

    return builder
}

/**
 * Columns are appended here, after the caller's filters. The cursor indexes below assume these
 * thirteen columns come in this order.
 */
private fun selectWallsHelper(
    sqliteDatabase: SQLiteDatabase,
    builder: SQLSelectBuilder
): List<Wall> {
    builder.appendColumn(SQLClause("walls.uuid"))
    builder.appendColumn(SQLClause("walls.user_id"))
    builder.appendColumn(SQLClause("walls.name"))
    builder.appendColumn(SQLClause("walls.product_id"))
    builder.appendColumn(SQLClause("walls.is_adjustable"))
    builder.appendColumn(SQLClause("walls.angle"))
    builder.appendColumn(SQLClause("walls.layout_id"))
    builder.appendColumn(SQLClause("walls.product_size_id"))
    builder.appendColumn(SQLClause("walls.hsm"))
    builder.appendColumn(SQLClause("walls.serial_number"))
    builder.appendColumn(SQLClause("walls.created_at"))
    builder.appendColumn(SQLClause("walls.rejection_reason_code"))
    builder.appendColumn(SQLClause("group_concat(walls_sets.set_id)"))

    val sql = builder.getSQL()
    val values = builder.values.toTypedArray()
    val cursor = sqliteDatabase.rawQuery(sql, values)

    val dataList = ArrayList<Wall>()

    if (cursor.moveToFirst()) {
        do {
            // A wall with no sets gives a NULL group_concat and an empty set. Otherwise a string
            // such as "3,7" becomes {3, 7}.
            val setIds = if (cursor.isNull(12)) {
                emptySet()
            } else {
                cursor.getString(12).split(",").map(String::toInt).toSet()
            }

            val data = Wall(
                uuid = cursor.getString(0),
                userId = cursor.getInt(1),
                name = cursor.getString(2),
                productId = cursor.getInt(3),
                // 1 = true
                isAdjustable = cursor.getInt(4) == 1,
                angle = cursor.getInt(5),
                layoutId = cursor.getInt(6),
                productSizeId = cursor.getInt(7),
                hsm = cursor.getInt(8),
                serialNumber = if (cursor.isNull(9)) null else cursor.getString(9),
                createdAt = if (cursor.isNull(10)) null else cursor.getString(10),
                rejectionReasonCode = if (cursor.isNull(11)) null else cursor.getInt(11),
                holdSetIds = setIds
            )

            dataList.add(data)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return dataList
}

fun sqliteReadWall(
    sqliteDatabase: SQLiteDatabase,
    wallUUID: String
): Wall? {
    val builder = buildSelectWallsFromAndWhere()

    builder.appendWhere(SQLClause(" walls.uuid = ? ", listOf(wallUUID)))

    val walls = selectWallsHelper(sqliteDatabase, builder)

    // Grouping by UUID gives at most one row for a given UUID, so the first entry is the wall. No
    // match gives null.
    return if (walls.isNotEmpty()) walls[0] else null
}

fun sqliteReadListedWalls(
    sqliteDatabase: SQLiteDatabase,
    userId: Int
): List<Wall> {
    val builder = buildSelectWallsFromAndWhere()

    // Left-joining expungements and keeping rows where the joined UUID is NULL leaves only the
    // walls with no expungement record. These are then sorted by name.
    builder.appendFrom(SQLClause(" LEFT JOIN wall_expungements ON walls.uuid = wall_expungements.wall_uuid "))

    builder.appendWhere(SQLClause(" wall_expungements.wall_uuid IS NULL "))
    builder.appendWhere(SQLClause(" walls.user_id = ? ", listOf(userId.toString())))

    builder.appendOrderBy(SQLClause(" walls.name ASC "))

    return  selectWallsHelper(sqliteDatabase, builder)
}

fun sqliteReadWallsForSync(
    sqliteDatabase: SQLiteDatabase,
    userId: Int
): List<Wall> {
    val builder = buildSelectWallsFromAndWhere()

    // Only the user's walls that have neither a created_at nor a rejection_reason_code are
    // returned.
    builder.appendWhere(SQLClause(" walls.created_at IS NULL "))
    builder.appendWhere(SQLClause(" walls.rejection_reason_code IS NULL "))
    builder.appendWhere(SQLClause(" walls.user_id = ? ", listOf(userId.toString())))

    return selectWallsHelper(sqliteDatabase, builder)
}
