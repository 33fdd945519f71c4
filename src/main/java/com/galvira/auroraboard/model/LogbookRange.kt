/*
 * The spans a logbook can cover, from one day up to everything.
 */
package com.galvira.auroraboard.model

enum class LogbookRange {
    DAY,
    WEEK,
    MONTH,
    YEAR,
    ALL
}
