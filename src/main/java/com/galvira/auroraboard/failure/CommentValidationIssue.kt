/*
 * Tags a wrapped validation issue as a CommentValidationIssue and keeps its message.
 */
package com.galvira.auroraboard.failure

class CommentValidationIssue(
  validationIssue: ValidationIssue,
) : ValidationIssueDecorator(validationIssue)
