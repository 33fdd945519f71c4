/*
 * A leaf validation issue that holds its own message, and isa matches only its exact class.
 */
package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

class ConcreteValidationIssue(override val message: String) : ValidationIssue {
  override fun isa(kclass: KClass<out ValidationIssue>): Boolean = this::class == kclass
}
