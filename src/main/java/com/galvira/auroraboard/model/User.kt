/*
 * Immutable user record; userFromJSONData builds it from a JSON object, with permissions held as a
 * set.
 */
package com.galvira.auroraboard.model

class User(val id: Int, val username: String, val createdAt: String, val permissions: Set<String>)
