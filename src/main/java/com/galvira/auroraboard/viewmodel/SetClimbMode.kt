/*
 * The two modes of setting a climb: creating one or editing one.
 */
package com.galvira.auroraboard.viewmodel

enum class SetClimbMode {
    CREATE,
    EDIT
}
