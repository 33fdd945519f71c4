/*
 * The values that SignUpViewModel.observeState reports: NORMAL, SUBMITTING and COMPLETE.
 */
package com.galvira.auroraboard.viewmodel

enum class SignUpState {
    NORMAL,
    SUBMITTING,
    COMPLETE
}
