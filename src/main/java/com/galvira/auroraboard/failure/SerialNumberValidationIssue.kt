/*
 * Tags a wrapped validation issue as a SerialNumberValidationIssue and keeps its message.
 */
package com.galvira.auroraboard.failure

class SerialNumberValidationIssue(
  validationIssue: ValidationIssue,
) : ValidationIssueDecorator(validationIssue)
