/*
 * Tags a wrapped validation issue as an EmailAddressValidationIssue and keeps its message.
 */
package com.galvira.auroraboard.failure

class EmailAddressValidationIssue(
  validationIssue: ValidationIssue,
) : ValidationIssueDecorator(validationIssue)
