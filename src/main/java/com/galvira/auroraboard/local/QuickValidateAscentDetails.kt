/*
 * Local checks run on ascent and bid details before they are sent. Each returns a set of issues,
 * and an empty set means nothing was found.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.CommentValidationIssue
import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.BidDetails

fun quickValidateAscentDetails(ascentDetails: AscentDetails): Set<ValidationIssue> {
    val comment = ascentDetails.comment

    val errors = mutableSetOf<ValidationIssue>()

    // Only comment length is checked: 255 characters pass, while 256 add comment_too_long.
    if (comment.length > 255) {
        errors.add(CommentValidationIssue(ConcreteValidationIssue("comment_too_long")))
    }

    return errors
}

fun quickValidateBidDetails(bidDetails: BidDetails): Set<ValidationIssue> {
    val comment = bidDetails.comment

    val errors = mutableSetOf<ValidationIssue>()

    // Same limit and issue code as for ascents.
    if (comment.length > 255) {
        errors.add(CommentValidationIssue(ConcreteValidationIssue("comment_too_long")))
    }

    return errors
}
