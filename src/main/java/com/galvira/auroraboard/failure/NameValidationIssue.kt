/*
 * Tags a wrapped validation issue as a NameValidationIssue and keeps its message.
 */
package com.galvira.auroraboard.failure

class NameValidationIssue(
  validationIssue: ValidationIssue,
) : ValidationIssueDecorator(validationIssue)
