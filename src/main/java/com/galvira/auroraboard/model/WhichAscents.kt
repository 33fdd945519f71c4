/*
 * Which of regular and mirror ascents apply: none, one kind, or both.
 */
package com.galvira.auroraboard.model

enum class WhichAscents {
    NONE,
    REGULAR,
    MIRROR,
    BOTH
}
