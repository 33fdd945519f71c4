/*
 * Tags a wrapped validation issue as a PasswordValidationIssue and keeps its message.
 */
package com.galvira.auroraboard.failure

class PasswordValidationIssue(
  validationIssue: ValidationIssue,
) : ValidationIssueDecorator(validationIssue)
