/*
 * A validation problem that has a message; isa tests it against an issue class.
 */
package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

interface ValidationIssue {
  val message: String
  fun isa(kclass: KClass<out ValidationIssue>): Boolean
}
