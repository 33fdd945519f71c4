/*
 * Pairs a name with a LogbookRange; both are fixed at construction.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.LogbookRange

internal class LogbookSegment(
  val name: String,
  val range: LogbookRange
)
