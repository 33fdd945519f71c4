/*
 * The wall wizard's three states, declared in order: normal, saving, complete.
 */
package com.galvira.auroraboard.viewmodel

enum class WallWizardState {
    NORMAL,
    SAVING,
    COMPLETE
}
