/*
 * A product layout with display flags and an optional password.
 */
package com.galvira.auroraboard.model

class Layout(
    val id: Int,
    val productId: Int,
    val name: String,
    val instagramCaption: String,
    val isMirrored: Boolean,
    val isListed: Boolean,
    val password: String?,
    val createdAt: String
) {
    /**
     * True for any non-null password.
     */
    val hasPassword: Boolean
        get() {
            return password != null
        }
}
