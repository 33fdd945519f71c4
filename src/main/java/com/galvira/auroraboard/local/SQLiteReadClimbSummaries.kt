/*
 * Reads climb summaries and climb counts from the local SQLite database by building one filtered
 * SELECT with SQLSelectBuilder. buildSelectClimbsFromAndWhere turns the many filter arguments into
 * FROM joins and WHERE conditions, and each SQLClause carries the values for its own ? marks.
 * sqliteReadClimbSummaries adds an ORDER BY chosen by the sort key, plus limit and offset, before
 * selectClimbSummariesHelper appends the fixed column list, runs the query and maps the rows to
 * ClimbSummary. sqliteReadClimbsCount applies the same filters but selects a single count(*).
 * sqliteReadClimbSummary skips the filters and looks up one climb by uuid through the same helper.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.Wall

/**
 * Builds only the FROM and WHERE parts of a climb query, leaving columns, ordering and paging to
 * the caller, so the list and the count share one set of filters. Each active filter appends its
 * own clause, and a filter that is switched off adds nothing, so with every option permissive the
 * query is limited only by layout and hsm.
 */
private fun buildSelectClimbsFromAndWhere(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
    angle: Int,
    listed: Boolean,
    climbName: String?,
    setterName: String?,
    difficultyMin: Int?,
    difficultyMax: Int?,
    includeBoulders: Boolean,
    includeRoutes: Boolean,
    includeEstablisheds: Boolean,
    includeProjects: Boolean,
    includeDrafts: Boolean,
    includeClimbedClimbs: Boolean,
    includeAttemptedClimbs: Boolean,
    includeUnattemptedClimbs: Boolean,
    requireLike: Boolean,
    includeBlocked: Boolean,
    requireBetaLinks: Boolean,
    requireTall: Boolean,
    requireBenchmark: Boolean,
    anyOfCircuitUUIDs: List<String>,
    allOfCircuitUUIDs: List<String>,
    noneOfCircuitUUIDs: List<String>,
    displayBids: Boolean,
): SQLSelectBuilder {
    val sqlSelectBuilder = SQLSelectBuilder()

    sqlSelectBuilder.appendFrom(
        SQLClause(" climbs ")
    )

    // Left joined so climbs without a cached row are kept with NULL cache columns; the sort orders
    // use these columns as tie-breakers after the per-angle stats.
    sqlSelectBuilder.appendFrom(
        SQLClause(" LEFT OUTER JOIN climb_cache_fields ON climbs.uuid = climb_cache_fields.climb_uuid ")
    )

    // When no product size is found for the wall, the four edge bounds and the tall filter are all
    // skipped, so climbs of any extent pass.
    val productSize = sqliteReadProductSize(
        sqliteDatabase,
        wall.productSizeId
    )

    if (productSize != null) {
        // The edge checks are strict, so a climb passes only if it lies inside the product's
        // edges: with edgeLeft 0, a climb whose edge_left is 0 is excluded while one at 1 passes.
        sqlSelectBuilder.appendWhere(
            SQLClause(
                " (? < climbs.edge_left) ",
                listOf(productSize.edgeLeft.toString())
            )
        )
        sqlSelectBuilder.appendWhere(
            SQLClause(
                " (climbs.edge_right < ?) ",
                listOf(productSize.edgeRight.toString())
            )
        )
        sqlSelectBuilder.appendWhere(
            SQLClause(
                " (? < climbs.edge_bottom) ",
                listOf(productSize.edgeBottom.toString())
            )
        )
        sqlSelectBuilder.appendWhere(
            SQLClause(
                " (climbs.edge_top < ?) ",
                listOf(productSize.edgeTop.toString())
            )
        )
        // Example: edgeBottom 4 and edgeTop 152 give a bound of 136. rawQuery binds every value as
        // text, and neither side of this comparison is a plain column, so the + 0 turns the bound
        // into a number; without it SQLite would compare a number with text instead of comparing
        // two numbers.
        if (requireTall) {
            // tall climbs span nearly the whole board height, with a margin of 12
            sqlSelectBuilder.appendWhere(
                SQLClause(
                    " ((climbs.edge_top - climbs.edge_bottom) >= (? + 0)) ",
                    listOf((productSize.edgeTop - productSize.edgeBottom - 12).toString())
                )
            )
        }
    }

    // Only climbs set on the wall's own layout are kept.
    sqlSelectBuilder.appendWhere(
        SQLClause(
            " (climbs.layout_id = ?) ",
            listOf(wall.layoutId.toString())
        )
    )

    // Keeps a climb only if every bit set in its hsm is also set in the wall's hsm. With a wall
    // value of 7, a climb with 5 passes because 5 & 7 = 5, while a climb with 9 fails because 9 &
    // 7 = 1.
    sqlSelectBuilder.appendWhere(
        SQLClause(
            " ((climbs.hsm & ?) = climbs.hsm) ",
            listOf(wall.hsm.toString())
        )
    )

    // The stats are restricted to the requested angle before the join, so each climb matches at
    // most its stats for that angle. Because it is a left join, climbs with no stats at that angle
    // stay in the result with NULL stats, which the difficulty and status filters below rely on.
    sqlSelectBuilder.appendFrom(
        SQLClause(
            " LEFT OUTER JOIN (SELECT * FROM climb_stats WHERE angle = ?) AS angle_climb_stats ON climbs.uuid = angle_climb_stats.climb_uuid ",
            listOf(angle.toString()),
        )
    )

    if (listed) {
        sqlSelectBuilder.appendWhere(
            SQLClause(" climbs.is_listed = 1 ")
        )
    }

    // Wraps the name in % on both sides, so any climb whose name contains the text matches;
    // SQLite's LIKE ignores ASCII case by default.
    if (climbName != null) {
        sqlSelectBuilder.appendWhere(
            SQLClause(" climbs.name LIKE ? ", listOf("%" + climbName + "%"))
        )
    }

    // Unlike the name search, the setter must match exactly.
    if (setterName != null) {
        sqlSelectBuilder.appendWhere(
            SQLClause(" climbs.setter_username = ? ", listOf(setterName))
        )
    }

    // difficulties are widened by half a grade so that fractional values round into range
    if (difficultyMin != null) {
        // With difficultyMin 16 the bound is 15.5, so a display difficulty of 15.6 passes. Climbs
        // with no difficulty at this angle always pass, so projects are not dropped by a grade
        // range.
        sqlSelectBuilder.appendWhere(
            SQLClause(
                " ((angle_climb_stats.display_difficulty IS NULL) OR (angle_climb_stats.display_difficulty >= ?)) ",
                listOf((difficultyMin - 0.5).toString())
            )
        )
    }

    if (difficultyMax != null) {
        // With difficultyMax 18 the bound is 18.5 and the comparison is strict, so together with a
        // minimum of 16 the kept range is 15.5 up to, but not including, 18.5.
        sqlSelectBuilder.appendWhere(
            SQLClause(
                " ((angle_climb_stats.display_difficulty IS NULL) OR (angle_climb_stats.display_difficulty < ?)) ",
                listOf((difficultyMax + 0.5).toString())
            )
        )
    }

    // A single frame counts as a boulder and more than one frame as a route. When both kinds are
    // included, none of these branches runs and no condition is added.
    if (includeBoulders && !includeRoutes) {
        sqlSelectBuilder.appendWhere(
            SQLClause(" (climbs.frames_count = 1) ")
        )
    } else if (!includeBoulders && includeRoutes) {
        sqlSelectBuilder.appendWhere(
            SQLClause(" (climbs.frames_count > 1) ")
        )
    } else if (!includeBoulders && !includeRoutes) {
        // Excluding both kinds leaves nothing, so a condition that is never true empties the
        // result.
        sqlSelectBuilder.appendWhere(
            SQLClause(" (0 = 1) ")
        )
    }

    // With all three statuses off nothing can match, so the always-false condition is used instead
    // of building an empty OR.
    if (!includeEstablisheds && !includeProjects && !includeDrafts) {
        sqlSelectBuilder.appendWhere(
            SQLClause(" (0 = 1) ")
        )
    } else {
        // The chosen statuses are ORed together. Only the draft part has a placeholder, so
        // bindings holds at most the one user id, and that matches the single ? mark.
        val parts: MutableList<String> = mutableListOf()
        val bindings: MutableList<String> = mutableListOf()
        if (includeEstablisheds) {
            // A climb counts as established when it has a display difficulty at the selected
            // angle.
            parts.add(" (angle_climb_stats.display_difficulty IS NOT NULL) ")
        }
        if (includeProjects) {
            // A project has no difficulty at this angle and is not a draft, so the three statuses
            // never overlap.
            parts.add(" ((angle_climb_stats.display_difficulty IS NULL) AND (climbs.is_draft = 0)) ")
        }
        if (includeDrafts) {
            // Drafts are limited to those set by the given user.
            parts.add(" ((climbs.is_draft = 1) AND (climbs.setter_id = ?)) ")
            bindings.add(userID.toString())
        }
        // Example: establisheds and drafts on give the two conditions joined by OR, each in its
        // own parentheses, bound to [userID].
        sqlSelectBuilder.appendWhere(
            SQLClause(
                " (" + parts.map { " (" + it + ") " }.joinToString(" OR ") + ") ",
                bindings
            )
        )
    }

    // The ascent and bid joins are added only when at least one of the three states is excluded;
    // with all three included, no user-history filter applies.
    if (!includeClimbedClimbs || !includeAttemptedClimbs || !includeUnattemptedClimbs) {
        // Attempted climbs count only when displayBids is true. With displayBids false, turning
        // off climbed and unattempted leaves nothing to match, even if attempted is on.
        if (!includeClimbedClimbs && (!displayBids || !includeAttemptedClimbs) && !includeUnattemptedClimbs) {
            sqlSelectBuilder.appendWhere(
                SQLClause(" (0 = 1) ")
            )
        } else {
            // Four joins keep the user's ascents and bids at this angle apart for the regular and
            // mirrored sides, each bound to the user id and then the angle. DISTINCT keeps one row
            // per climb, so repeated ascents or bids do not multiply result rows.
            sqlSelectBuilder.appendFrom(
                SQLClause(
                    " LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM ascents WHERE user_id = ? AND angle = ? AND is_mirror = 0) AS regular_ascents ON climbs.uuid = regular_ascents.climb_uuid ",
                    listOf(userID.toString(), angle.toString())
                )
            )
            sqlSelectBuilder.appendFrom(
                SQLClause(
                    " LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM ascents WHERE user_id = ? AND angle = ? AND is_mirror = 1) AS mirror_ascents ON climbs.uuid = mirror_ascents.climb_uuid ",
                    listOf(userID.toString(), angle.toString())
                )
            )
            sqlSelectBuilder.appendFrom(
                SQLClause(
                    " LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM bids WHERE user_id = ? AND angle = ? AND is_mirror = 0) AS regular_bids ON climbs.uuid = regular_bids.climb_uuid ",
                    listOf(userID.toString(), angle.toString())
                )
            )
            sqlSelectBuilder.appendFrom(
                SQLClause(
                    " LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM bids WHERE user_id = ? AND angle = ? AND is_mirror = 1) AS mirror_bids ON climbs.uuid = mirror_bids.climb_uuid ",
                    listOf(userID.toString(), angle.toString())
                )
            )
            // The inner join to layouts supplies is_mirrored for the conditions below and drops
            // climbs whose layout row is absent.
            sqlSelectBuilder.appendFrom(
                SQLClause(" INNER JOIN layouts ON climbs.layout_id = layouts.id ")
            )
            val parts: MutableList<String> = mutableListOf()
            if (includeClimbedClimbs) {
                // Climbed: on a non-mirrored layout a regular ascent is enough, while on a
                // mirrored layout the user needs ascents on both the regular and the mirrored
                // side.
                parts.add("(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NOT NULL)) OR ((layouts.is_mirrored = 1) AND ((regular_ascents.climb_uuid IS NOT NULL) AND (mirror_ascents.climb_uuid IS NOT NULL))))")
            }
            // displayBids also controls this condition. For example, with climbed on, attempted on
            // and unattempted off but displayBids false, only climbed climbs are kept.
            if (displayBids && includeAttemptedClimbs) {
                // Attempted: there is a bid but no ascent on a side. On a mirrored layout either
                // side qualifies, so a climb sent regular but only tried mirrored still counts.
                parts.add("(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NOT NULL)) OR ((layouts.is_mirrored = 1) AND (((regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NOT NULL)) OR ((mirror_ascents.climb_uuid IS NULL) AND (mirror_bids.climb_uuid IS NOT NULL)))))")
            }
            if (includeUnattemptedClimbs) {
                // Unattempted: neither an ascent nor a bid on a side. On a mirrored layout one
                // untouched side is enough, so such a climb can also match climbed or attempted.
                parts.add("(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NULL)) OR ((layouts.is_mirrored = 1) AND (((regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NULL)) OR ((mirror_ascents.climb_uuid IS NULL) AND (mirror_bids.climb_uuid IS NULL)))))")
            }
            if (parts.size > 0) {
                // The enabled states are ORed together. Example: climbed and unattempted keep
                // every climb except those that are only attempted.
                sqlSelectBuilder.appendWhere(
                    SQLClause(
                        " ( " + parts.joinToString(" OR ") + " ) ",
                    )
                )
            } else {
                sqlSelectBuilder.appendWhere(
                    SQLClause(" (0 = 1) ")
                )
            }
        }
    }

    if (requireLike) {
        // The left join plus the IS NOT NULL check keeps only climbs that the user has tagged
        // "~flag" with the tag listed.
        sqlSelectBuilder.appendFrom(
            SQLClause(
                " LEFT OUTER JOIN (SELECT entity_uuid FROM tags WHERE name = \"~flag\" AND user_id = ? AND is_listed = 1) AS liked_entities ON climbs.uuid = liked_entities.entity_uuid ",
                listOf(userID.toString())
            )
        )
        sqlSelectBuilder.appendWhere(
            SQLClause(" liked_entities.entity_uuid IS NOT NULL ")
        )
    }

    if (!includeBlocked) {
        // The reverse pattern: climbs with a listed "~block" tag from this user are joined and
        // then removed by requiring no match.
        sqlSelectBuilder.appendFrom(
            SQLClause(
                " LEFT OUTER JOIN (SELECT entity_uuid FROM tags WHERE name = \"~block\" AND user_id = ? AND is_listed = 1) AS blocked_entities ON climbs.uuid = blocked_entities.entity_uuid ",
                listOf(userID.toString())
            )
        )
        sqlSelectBuilder.appendWhere(
            SQLClause(" blocked_entities.entity_uuid IS NULL ")
        )
    }

    if (requireBetaLinks) {
        // DISTINCT gives one row per climb however many beta links it has, so the join does not
        // duplicate climbs.
        sqlSelectBuilder.appendFrom(
            SQLClause(
                " LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM beta_links) AS beta_link_climbs ON climbs.uuid = beta_link_climbs.climb_uuid "
            )
        )
        sqlSelectBuilder.appendWhere(
            SQLClause(" beta_link_climbs.climb_uuid IS NOT NULL ")
        )
    }

    // Only climbs with a benchmark difficulty at the selected angle are kept.
    if (requireBenchmark) {
        sqlSelectBuilder.appendWhere(
            SQLClause(" (angle_climb_stats.benchmark_difficulty IS NOT NULL) ")
        )
    }

    // One ? is made per UUID, and the bindings list the user id first, then the UUIDs in order,
    // matching the placeholders. Example: three UUIDs give "?,?,?" with bindings [userID, a, b,
    // c]. The inner join keeps climbs in any of the user's listed circuits, and DISTINCT stops a
    // climb in two of them from appearing twice.
    if (anyOfCircuitUUIDs.size > 0) {
        val marks = anyOfCircuitUUIDs.map { "?" }.joinToString(",")
        val bindings: MutableList<String> = mutableListOf(userID.toString())
        bindings.addAll(anyOfCircuitUUIDs)
        sqlSelectBuilder.appendFrom(
            SQLClause(
                " INNER JOIN (" +
                        "SELECT DISTINCT circuits_climbs.climb_uuid " +
                        "FROM circuits_climbs " +
                        "INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid " +
                        "WHERE circuits.user_id = ? AND circuits.uuid IN (" + marks + ")) " +
                        "AS any_of_circuit_climbs " +
                        "ON climbs.uuid = any_of_circuit_climbs.climb_uuid ",
                bindings
            )
        )
    }

    if (allOfCircuitUUIDs.size > 0) {
        // A separate inner join per circuit means a climb must appear in every listed circuit. The
        // index suffix keeps each alias unique, for example allofcircuitclimbs0 and
        // allofcircuitclimbs1.
        for ((index, circuitUUID) in allOfCircuitUUIDs.withIndex()) {
            val climbsAlias = "allofcircuitclimbs" + index.toString()
            sqlSelectBuilder.appendFrom(
                SQLClause(
                    " INNER JOIN (" +
                            "SELECT circuits_climbs.climb_uuid " +
                            "FROM circuits_climbs " +
                            "INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid " +
                            "WHERE circuits.user_id = ? and circuits.uuid = ?) " +
                            "AS " + climbsAlias + " " +
                            "ON climbs.uuid = " + climbsAlias + ".climb_uuid ",
                    listOf(userID.toString(), circuitUUID)
                )
            )
        }
    }

    if (noneOfCircuitUUIDs.size > 0) {
        // Built like the any-of join, but as a left join with an IS NULL check, so climbs found in
        // any of these user circuits are removed.
        val marks = noneOfCircuitUUIDs.map { "?" }.joinToString(",")
        val bindings: MutableList<String> = mutableListOf(userID.toString())
        bindings.addAll(noneOfCircuitUUIDs)
        sqlSelectBuilder.appendFrom(
            SQLClause(
                " LEFT OUTER JOIN (" +
                        "SELECT DISTINCT circuits_climbs.climb_uuid " +
                        "FROM circuits_climbs " +
                        "INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid " +
                        "WHERE circuits.user_id = ? AND circuits.uuid IN (" + marks + ")) " +
                        "AS none_of_circuit_climbs " +
                        "ON climbs.uuid = none_of_circuit_climbs.climb_uuid ",
                bindings
            )
        )
        sqlSelectBuilder.appendWhere(
            SQLClause(" none_of_circuit_climbs.climb_uuid IS NULL ")
        )
    }

    return sqlSelectBuilder
}

/**
 * Appends the fixed summary columns to a builder that already holds its FROM and WHERE parts, runs
 * it, and returns every row as a ClimbSummary in the builder's order, or an empty list when
 * nothing matches.
 */
private fun selectClimbSummariesHelper(
    sqliteDatabase: SQLiteDatabase,
    sqlSelectBuilder: SQLSelectBuilder
): List<ClimbSummary> {
    // The order of these appends sets the cursor indices 0 to 11 read below, so the two must
    // change together.
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.uuid")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.layout_id")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.setter_id")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.setter_username")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.name")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.description")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.angle")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.frames_count")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.frames_pace")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.is_draft")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.is_listed")
    )
    sqlSelectBuilder.appendColumn(
        SQLClause("climbs.created_at")
    )

    val sql = sqlSelectBuilder.getSQL()
    val bindings = sqlSelectBuilder.values

    // The bindings come from the builder in one list and are passed as strings to fill the ?
    // marks.
    val cursor = sqliteDatabase.rawQuery(sql, bindings.toTypedArray())
    val climbSummaries = mutableListOf<ClimbSummary>()
    // moveToFirst is false for an empty result, so no row is read and the list stays empty.
    if (cursor.moveToFirst()) {
        do {
            // angle is checked with isNull because it may be absent. The draft and listed flags
            // are read as strings, and any value other than "0" counts as true.
            climbSummaries.add(
                ClimbSummary(
                    uuid = cursor.getString(0),
                    layoutId = cursor.getInt(1),
                    setterId = cursor.getInt(2),
                    setterUsername = cursor.getString(3),
                    name = cursor.getString(4),
                    description = cursor.getString(5),
                    angle = if (cursor.isNull(6)) null else cursor.getInt(6),
                    framesCount = cursor.getInt(7),
                    framesPace = cursor.getInt(8),
                    isDraft = cursor.getString(9) != "0",
                    isListed = cursor.getString(10) != "0",
                    createdAt = cursor.getString(11)
                )
            )
        } while (cursor.moveToNext())
    }
    // The cursor is closed only after every row has been copied into the list.
    cursor.close()
    return climbSummaries
}

/**
 * Looks up one climb by uuid with no wall, angle or user filters, and returns null when there is
 * no such climb.
 */
fun sqliteReadClimbSummary(
    sqliteDatabase: SQLiteDatabase,
    uuid: String
): ClimbSummary? {
    val sqlSelectBuilder = SQLSelectBuilder()

    sqlSelectBuilder.appendFrom(
        SQLClause(" climbs ")
    )

    sqlSelectBuilder.appendWhere(
        SQLClause(" climbs.uuid = ? ", listOf(uuid))
    )

    // getOrNull(0) turns an empty result into null instead of throwing.
    return selectClimbSummariesHelper(
        sqliteDatabase = sqliteDatabase,
        sqlSelectBuilder = sqlSelectBuilder
    ).getOrNull(0)
}

/**
 * Returns one page of filtered climbs. It uses the same filters as sqliteReadClimbsCount, adds an
 * ordering chosen by sort, and applies limit and offset.
 */
fun sqliteReadClimbSummaries(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
    angle: Int,
    listed: Boolean,
    climbName: String?,
    setterName: String?,
    difficultyMin: Int?,
    difficultyMax: Int?,
    includeBoulders: Boolean,
    includeRoutes: Boolean,
    includeEstablisheds: Boolean,
    includeProjects: Boolean,
    includeDrafts: Boolean,
    includeClimbedClimbs: Boolean,
    includeAttemptedClimbs: Boolean,
    includeUnattemptedClimbs: Boolean,
    requireLike: Boolean,
    includeBlocked: Boolean,
    requireBetaLinks: Boolean,
    requireTall: Boolean,
    requireBenchmark: Boolean,
    anyOfCircuitUUIDs: List<String>,
    allOfCircuitUUIDs: List<String>,
    noneOfCircuitUUIDs: List<String>,
    sort: String,
    limit: Int,
    offset: Int,
    displayBids: Boolean,
): List<ClimbSummary> {
    val sqlSelectBuilder = buildSelectClimbsFromAndWhere(
        sqliteDatabase = sqliteDatabase,
        userID = userID,
        wall = wall,
        angle = angle,
        listed = listed,
        climbName = climbName,
        setterName = setterName,
        difficultyMin = difficultyMin,
        difficultyMax = difficultyMax,
        includeBoulders = includeBoulders,
        includeRoutes = includeRoutes,
        includeEstablisheds = includeEstablisheds,
        includeProjects = includeProjects,
        includeDrafts = includeDrafts,
        includeClimbedClimbs = includeClimbedClimbs,
        includeAttemptedClimbs = includeAttemptedClimbs,
        includeUnattemptedClimbs = includeUnattemptedClimbs,
        requireLike = requireLike,
        includeBlocked = includeBlocked,
        requireBetaLinks = requireBetaLinks,
        requireTall = requireTall,
        requireBenchmark = requireBenchmark,
        anyOfCircuitUUIDs = anyOfCircuitUUIDs,
        allOfCircuitUUIDs = allOfCircuitUUIDs,
        noneOfCircuitUUIDs = noneOfCircuitUUIDs,
        displayBids = displayBids,
    )

    // Any sort key not listed here falls through to the quality ordering in the else branch.
    when (sort) {
        "easiest" -> {
            // "IS NULL ASC" sorts false (0) before true (1), so climbs without a difficulty go
            // last. Rounding groups difficulties into whole grades, so that within a grade higher
            // quality and then more ascents come first. The cached fields and creation time break
            // any remaining ties.
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    "\n" +
                            // stats at the selected angle
                            "angle_climb_stats.display_difficulty IS NULL ASC,\n" +
                            "round(angle_climb_stats.display_difficulty) ASC,\n" +
                            "round(angle_climb_stats.quality_average) DESC,\n" +
                            "angle_climb_stats.ascensionist_count DESC,\n" +
                            // cached climb stats
                            "climb_cache_fields.display_difficulty IS NULL ASC,\n" +
                            "round(climb_cache_fields.display_difficulty) ASC,\n" +
                            "round(climb_cache_fields.quality_average) DESC,\n" +
                            "climb_cache_fields.ascensionist_count DESC,\n" +
                            // other
                            " climbs.created_at DESC " +
                            "\n"
                )
            )
        }
        "most_repeats" -> {
            // In SQLite, NULLs sort first under ASC and last under DESC, so under these DESC keys
            // climbs with no ascensionist count at this angle fall after those that have one.
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    "\n" +
                            // stats at the selected angle
                            "angle_climb_stats.ascensionist_count DESC,\n" +
                            "round(angle_climb_stats.quality_average) DESC,\n" +
                            // cached climb stats
                            "climb_cache_fields.ascensionist_count DESC,\n" +
                            "round(climb_cache_fields.quality_average) DESC,\n" +
                            // other
                            " climbs.created_at DESC " +
                            "\n"
                )
            )
        }
        "newest" -> {
            // Newest first, by creation time only.
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    " climbs.created_at DESC "
                )
            )
        }
        "oldest" -> {
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    " climbs.created_at ASC "
                )
            )
        }
        "random" -> {
            // Left joined so climbs without a stored position are kept; under ASC their NULL
            // position sorts them first.
            sqlSelectBuilder.appendFrom(
                SQLClause(
                    " LEFT OUTER JOIN climb_random_positions ON climbs.uuid = climb_random_positions.climb_uuid "
                )
            )

            // The uuid tie-breaker gives a fixed order among equal or missing positions, which
            // keeps pages from overlapping between calls.
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    "\n" +
                            "climb_random_positions.position ASC,\n" +
                            "climbs.uuid ASC\n"
                )
            )
        }
        "least_repeats" -> {
            // The IS NULL keys push climbs without counts to the end, so the lowest real counts
            // come first.
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    "\n" +
                            // stats at the selected angle
                            "angle_climb_stats.ascensionist_count IS NULL ASC,\n" +
                            "angle_climb_stats.ascensionist_count ASC,\n" +
                            "round(angle_climb_stats.quality_average) DESC,\n" +
                            // cached climb stats
                            "climb_cache_fields.ascensionist_count IS NULL ASC,\n" +
                            "climb_cache_fields.ascensionist_count ASC,\n" +
                            "round(climb_cache_fields.quality_average) DESC,\n" +
                            // other
                            " climbs.created_at DESC " +
                            "\n"
                )
            )
        }
        "hardest" -> {
            // With DESC, climbs with no difficulty at this angle sort after all graded ones, and
            // then the cached fields order them.
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    "\n" +
                            // stats at the selected angle
                            "round(angle_climb_stats.display_difficulty) DESC,\n" +
                            "round(angle_climb_stats.quality_average) DESC,\n" +
                            "angle_climb_stats.ascensionist_count DESC,\n" +
                            // cached climb stats
                            "round(climb_cache_fields.display_difficulty) DESC,\n" +
                            "round(climb_cache_fields.quality_average) DESC,\n" +
                            "climb_cache_fields.ascensionist_count DESC,\n" +
                            // other
                            " climbs.created_at DESC " +
                            "\n"
                )
            )
        }
        else -> {
            // Default: highest rounded quality first, then the most ascents, then the cached
            // fields and creation time.
            sqlSelectBuilder.appendOrderBy(
                SQLClause(
                    "\n" +
                            // stats at the selected angle
                            "round(angle_climb_stats.quality_average) DESC,\n" +
                            "angle_climb_stats.ascensionist_count DESC,\n" +
                            // cached climb stats
                            "round(climb_cache_fields.quality_average) DESC,\n" +
                            "climb_cache_fields.ascensionist_count DESC,\n" +
                            // other
                            " climbs.created_at DESC " +
                            "\n"
                )
            )
        }
    }

    // Paging applies after the ordering. For example, limit 20 with offset 40 returns rows 41 to
    // 60 of the sorted list.
    sqlSelectBuilder.limit = limit
    sqlSelectBuilder.offset = offset

    return selectClimbSummariesHelper(
        sqliteDatabase = sqliteDatabase,
        sqlSelectBuilder = sqlSelectBuilder
    )
}

/**
 * Counts the climbs matching the same filters as sqliteReadClimbSummaries, without sorting or
 * paging.
 */
fun sqliteReadClimbsCount(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
    angle: Int,
    listed: Boolean,
    climbName: String?,
    setterName: String?,
    difficultyMin: Int?,
    difficultyMax: Int?,
    includeBoulders: Boolean,
    includeRoutes: Boolean,
    includeEstablisheds: Boolean,
    includeProjects: Boolean,
    includeDrafts: Boolean,
    includeClimbedClimbs: Boolean,
    includeAttemptedClimbs: Boolean,
    includeUnattemptedClimbs: Boolean,
    requireLike: Boolean,
    includeBlocked: Boolean,
    requireBetaLinks: Boolean,
    requireTall: Boolean,
    requireBenchmark: Boolean,
    anyOfCircuitUUIDs: List<String>,
    allOfCircuitUUIDs: List<String>,
    noneOfCircuitUUIDs: List<String>,
    displayBids: Boolean,
): Int {
    val sqlSelectBuilder = buildSelectClimbsFromAndWhere(
        sqliteDatabase = sqliteDatabase,
        userID = userID,
        wall = wall,
        angle = angle,
        listed = listed,
        climbName = climbName,
        setterName = setterName,
        difficultyMin = difficultyMin,
        difficultyMax = difficultyMax,
        includeBoulders = includeBoulders,
        includeRoutes = includeRoutes,
        includeEstablisheds = includeEstablisheds,
        includeProjects = includeProjects,
        includeDrafts = includeDrafts,
        includeClimbedClimbs = includeClimbedClimbs,
        includeAttemptedClimbs = includeAttemptedClimbs,
        includeUnattemptedClimbs = includeUnattemptedClimbs,
        requireLike = requireLike,
        includeBlocked = includeBlocked,
        requireBetaLinks = requireBetaLinks,
        requireTall = requireTall,
        requireBenchmark = requireBenchmark,
        anyOfCircuitUUIDs = anyOfCircuitUUIDs,
        allOfCircuitUUIDs = allOfCircuitUUIDs,
        noneOfCircuitUUIDs = noneOfCircuitUUIDs,
        displayBids = displayBids,
    )

    // The filters add no columns, so count(*) is the only column and sits at index 0.
    sqlSelectBuilder.appendColumn(
        SQLClause(" count(*) ")
    )

    val sql = sqlSelectBuilder.getSQL()
    val bindings = sqlSelectBuilder.values

    val cursor = sqliteDatabase.rawQuery(sql, bindings.toTypedArray())
    // An aggregate query returns one row, and the fallback of 0 covers a cursor that has none.
    val clibsCount = if (cursor.moveToFirst()) cursor.getInt(0) else 0
    cursor.close()

    return clibsCount
}
