/*
 * Wall is a serializable ProfileItem that holds one board configuration as immutable values.
 * getTechDescription resolves its product, product size, stored local angle, layout and hold sets
 * through AllServices and formats them as labelled text lines.
 */
package com.galvira.auroraboard.model

import com.galvira.auroraboard.service.AllServices

import java.io.Serializable

class Wall (
    val uuid: String,
    val userId: Int,
    val name: String,
    val productId: Int,
    val isAdjustable: Boolean,
    val angle: Int,
    val layoutId: Int,
    val productSizeId: Int,
    val hsm: Int,
    val serialNumber: String?,
    val createdAt: String?,
    val rejectionReasonCode: Int?,
    val holdSetIds: Set<Int>
): ProfileItem, Serializable {
    /**
     * Emits one "Label: value" line per entry in the fixed order Name, Product, ProductSize,
     * Angle, Layout, holds, joined with newlines.
     */
    fun getTechDescription(): String {
        val items = mutableListOf<Pair<String, String>>()
        items.add(Pair("Name", name))
        run {
            // The !! here and for the product size and layout makes a missing record throw
            // NullPointerException.
            val product = AllServices.readProduct(productId)!!
            items.add(Pair("Product", "${product.name} {id: $productId}"))
        }
        run {
            val productSize = AllServices.readProductSize(productSizeId)!!
            items.add(Pair("ProductSize", "${productSize.name} {id: ${productSize.id}}"))
        }
        run {
            // A null local angle falls back to angle, e.g. angle 40 reads "40° currently set to
            // 40°".
            val localAngle = AllServices.readLocalAngle(uuid)
            items.add(Pair("Angle", "$angle° currently set to ${localAngle ?: angle}° (${if (isAdjustable) "adjustable" else "non-adjustable"})"))
        }
        run {
            val layout = AllServices.readLayout(layoutId)!!
            items.add(Pair("Layout", "${layout.name} {id: $layoutId}"))
        }
        run {
            val holdSets = AllServices.readHoldSets(holdSetIds)
            // An empty hold set list leaves only " {hsm: N}".
            val holdSetsLine = holdSets.map { it.name }.joinToString(", ") + " {hsm: $hsm}"
            items.add(Pair("holds", holdSetsLine))
        }
        return items.map { (x,y) -> "$x: $y" }.joinToString("\n")
    }
}
