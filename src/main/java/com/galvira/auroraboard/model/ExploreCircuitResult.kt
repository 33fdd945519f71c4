/*
 * Circuit entry in explore results, carrying its owner's profile and a count.
 */
package com.galvira.auroraboard.model

class ExploreCircuitResult(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val count: Int,
    val createdAt: String?,
    val user: Profile,
): ExploreResult
