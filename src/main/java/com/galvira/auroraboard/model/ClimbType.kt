/*
 * Whether a climb is a boulder or a route.
 */
package com.galvira.auroraboard.model

enum class ClimbType {
    Boulder,
    Route
}
