/*
 * Forwards the message to the wrapped issue, and isa matches this class or, recursively, any class
 * further down the wrapped chain.
 */
package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

open class ValidationIssueDecorator(
  private val validationIssue: ValidationIssue,
) : ValidationIssue {
  override val message: String
    get() = validationIssue.message
  override fun isa(kclass: KClass<out ValidationIssue>): Boolean =
    this::class == kclass || validationIssue.isa(kclass)
}
