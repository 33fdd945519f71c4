/*
 * Immutable record of an entity UUID, a user id, a tag name and a listed flag.
 */
package com.galvira.auroraboard.model

class Tag(val entityUUID: String, val userID: Int, val name: String, val isListed: Boolean)
