/*
 * Pairs SQL text with its string values, which default to none.
 */
package com.galvira.auroraboard.local

internal class SQLClause(val sql: String, val values: List<String> = listOf())
