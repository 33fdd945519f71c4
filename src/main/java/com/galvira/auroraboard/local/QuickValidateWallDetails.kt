/*
 * Local check that a wall has a name before it is saved.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.NameValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.WallDetails

fun quickValidateWallDetails(wallDetails: WallDetails): Set<ValidationIssue> {
    val name = wallDetails.name

    // A name made only of spaces is blank and adds wall_name_required.
    return mutableSetOf<ValidationIssue>().apply {
        if (name.isBlank()) {
            add(NameValidationIssue(ConcreteValidationIssue("wall_name_required")))
        }
    }
}
