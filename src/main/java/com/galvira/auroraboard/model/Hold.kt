/*
 * A hold's id together with the ids of its hold set and its shape.
 */
package com.galvira.auroraboard.model

class Hold(val id: Int, val holdSetId: Int, val shapeId: Int)
