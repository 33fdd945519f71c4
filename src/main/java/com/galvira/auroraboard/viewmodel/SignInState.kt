/*
 * The values that SignInViewModel.observeState reports: NORMAL, SUBMITTING and COMPLETE.
 */
package com.galvira.auroraboard.viewmodel

enum class SignInState {
    NORMAL,
    SUBMITTING,
    COMPLETE
}
