/*
 * Upserts BetaLink objects into beta_links within one transaction using a single reused statement.
 * INSERT OR REPLACE replaces any row that conflicts on a unique constraint.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.BetaLink

/** Save locally beta links. SQLiteDatabase with table beta_links must be provided. */
fun sqliteSaveBetaLinks(sqliteDatabase: SQLiteDatabase, betaLinks: List<BetaLink>) {

    if (betaLinks.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO beta_links (climb_uuid, link, foreign_username, angle, thumbnail, is_listed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (betaLink: BetaLink in betaLinks) {
            statement.apply {
                clearBindings()
                bindString(1, betaLink.climbUUID)
                bindString(2, betaLink.link)
                // For each nullable field, also binds the value and returns it non-null, so the
                // elvis branch runs only when the field is null and binds SQL NULL instead. For
                // example, a null angle leaves column 4 NULL.
                betaLink.foreignUsername?.also{ bindString(3, it) } ?: bindNull(3)
                betaLink.angle?.also{ bindString(4, it.toString()) } ?: bindNull(4)
                betaLink.thumbnail?.also{ bindString(5, it) } ?: bindNull(5)
                bindString(6, if (betaLink.isListed) {"1"} else {"0"})
                bindString(7, betaLink.createdAt)
            }

            // A -1 result throws, leaving the transaction unmarked, so the whole batch is rolled
            // back.
            val statementResult = statement.executeInsert()
            if (statementResult == -1L) {
                throw RuntimeException("SQLiteSaveBetaLink: Could not save beta link.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
