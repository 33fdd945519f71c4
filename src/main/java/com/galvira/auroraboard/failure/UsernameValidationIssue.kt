/*
 * Tags a wrapped validation issue as a UsernameValidationIssue and keeps its message.
 */
package com.galvira.auroraboard.failure

class UsernameValidationIssue(
  validationIssue: ValidationIssue,
) : ValidationIssueDecorator(validationIssue)
