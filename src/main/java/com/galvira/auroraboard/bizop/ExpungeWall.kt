/*
 * A single operation on the wall named by its UUID, returning nothing.
 */
package com.galvira.auroraboard.bizop

interface ExpungeWall {
    fun execute(wallUUID: String)
}
