/*
 * A hold set with an ID, a name and an integer `hsm`.
 */
package com.galvira.auroraboard.model

class HoldSet(val id: Int, val name: String, val hsm: Int)
