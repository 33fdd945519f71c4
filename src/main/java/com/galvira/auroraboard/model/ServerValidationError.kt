/*
 * The kinds of validation error a field can have, ending with UNKNOWN.
 */
package com.galvira.auroraboard.model

enum class ServerValidationError {
    TOO_LONG,
    REQUIRED,
    OUT_OF_RANGE,
    TOO_LARGE,
    INVALID,
    UNKNOWN
}
