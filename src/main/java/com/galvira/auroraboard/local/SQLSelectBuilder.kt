/*
 * Builds a SELECT statement from clause fragments added per part and renders them in a fixed
 * order: columns, FROM, WHERE, GROUP BY, ORDER BY, LIMIT, OFFSET. getSQL and values walk the parts
 * in that same order, so each ? placeholder lines up with its bind argument. A caller must pass
 * both results to the same query.
 */
package com.galvira.auroraboard.local

/**
 * Collects clause fragments per SELECT part and renders them with positional placeholders;
 * values supplies the matching bind arguments.
 */
internal class SQLSelectBuilder {
    private val columnClauses = mutableListOf<SQLClause>()
    private val fromClauses = mutableListOf<SQLClause>()
    private val whereClauses = mutableListOf<SQLClause>()
    private val orderByClauses = mutableListOf<SQLClause>()
    private val groupByClauses = mutableListOf<SQLClause>()

    /**
     * Stays null until set, and a null limit drops both LIMIT and OFFSET from the output.
     */
    var limit: Int? = null
    var offset: Int? = null


    fun appendColumn(clause: SQLClause) {
        columnClauses.add(clause)
    }

    fun appendFrom(clause: SQLClause) {
        fromClauses.add(clause)
    }

    fun appendWhere(clause: SQLClause) {
        whereClauses.add(clause)
    }

    fun appendOrderBy(clause: SQLClause) {
        orderByClauses.add(clause)
    }

    fun appendGroupBy(clause: SQLClause) {
        groupByClauses.add(clause)
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    fun getSQL(): String {
        var sql = " SELECT\n"

        if (columnClauses.size > 0) {
            sql += columnClauses.map { it.sql }.joinToString(",\n") + "\n"
        } else {
            sql += " * \n"
        }

        sql += " FROM " + fromClauses.map { it.sql }.joinToString("\n") + "\n"

        if (whereClauses.size > 0) {
            // All WHERE fragments are joined with AND, so "a = ?" and "b = ?" render as WHERE a =
            // ?\nAND b = ?.
            sql += " WHERE " + whereClauses.map { it.sql }.joinToString("\nAND ") + "\n"
        }

        if (groupByClauses.size > 0) {
            sql += " GROUP BY " + groupByClauses.map { it.sql }.joinToString(" ,\n") + "\n"
        }

        if (orderByClauses.size > 0) {
            sql += " ORDER BY " + orderByClauses.map { it.sql }.joinToString(" ,\n") + "\n"
        }

        if (limit != null) {
            sql += " LIMIT ? "

            // OFFSET is emitted only alongside LIMIT, mirroring values.
            if (offset != null) {
                sql += " OFFSET ? "
            }
        }

        return sql
    }

    /**
     * Gathers bind arguments in the same part order as getSQL, with GROUP BY before ORDER BY; a
     * limit of 20 with an offset of 40 appends "20" and then "40".
     */
    val values: List<String> get() {
        val values = mutableListOf<String>()

        listOf(
            columnClauses,
            fromClauses,
            whereClauses,
            groupByClauses,
            orderByClauses
        ).forEach { values.addAll(it.flatMap {it.values}) }

        if (limit != null) {
            values.add(limit.toString())

            if (offset != null) {
                values.add(offset.toString())
            }
        }

        return values
    }



}
