/*
 * Holds an auth token together with the id of its user.
 */
package com.galvira.auroraboard.model

class Session(val token: String, val userId: Int)
