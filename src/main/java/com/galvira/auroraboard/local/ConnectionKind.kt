package com.galvira.auroraboard.local

/**
 * How the current LED wall, if any, relates to the wall a climb is shown on.
 */
enum class ConnectionKind {
    DISCONNECTED,
    CONNECTED_DOES_MATCH,
    CONNECTED_DOES_NOT_MATCH
}
