/*
 * A marker interface for logbook rows; WorkoutSummary is one implementation.
 */
package com.galvira.auroraboard.model

interface LogbookRow
