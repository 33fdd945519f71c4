package com.galvira.auroraboard.model

// keeps track of when a given user-scoped table was last synchronized for a user
class UserSync(val userId: Int, val tableName: String, val lastSynchronizedAt: String)
