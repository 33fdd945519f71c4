/*
 * Holds a layout id and a product size id as a value key. Equality and hashing use both fields, so
 * it can serve as a map key or set member, and it is Serializable.
 */
package com.galvira.auroraboard.local

import java.io.Serializable

class WallMatchBits (
    val layoutId: Int,
    val productSizeId: Int
): Serializable {
    override fun equals(other: Any?): Boolean {
        return other is WallMatchBits && this.layoutId == other.layoutId &&
                this.productSizeId == other.productSizeId
    }

    override fun hashCode(): Int {
        // For example, (1, 2) hashes to 33, the same as (0, 33); equals still tells such pairs
        // apart.
        return 31 * layoutId + productSizeId
    }

    override fun toString(): String {
        return "{layoutId: $layoutId, productSizeId: $productSizeId}"
    }
}
