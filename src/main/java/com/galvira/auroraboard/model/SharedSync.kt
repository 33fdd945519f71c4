package com.galvira.auroraboard.model

// keeps track of when a given shared table was last synchronized
class SharedSync(val tableName: String, val lastSynchronizedAt: String)
