/*
 * A logbook row that holds only a date string.
 */
package com.galvira.auroraboard.model

class WorkoutSummary(val date: String) : LogbookRow
