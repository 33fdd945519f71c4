/*
 * An unchecked exception with a fixed message that carries the set of validation issues found.
 */
package com.galvira.auroraboard.failure

class ValidationException(
  val validationIssues: Set<ValidationIssue>,
): RuntimeException("ValidationException")
