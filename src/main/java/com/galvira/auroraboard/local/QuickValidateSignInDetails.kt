/*
 * Local presence check on sign-in fields; an empty result set means both fields were filled in.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.SignInDetails

fun quickValidateSignInDetails(signInDetails: SignInDetails): Set<ValidationIssue> {
    val username = signInDetails.username
    val password = signInDetails.password

    val errors = mutableSetOf<ValidationIssue>()

    // isBlank treats whitespace such as "   " as missing. Both issues can come back together, one
    // for each field.
    if (username.isBlank()) {
        errors.add(UsernameValidationIssue(ConcreteValidationIssue("username_required")))
    }
    if (password.isBlank()) {
        errors.add(PasswordValidationIssue(ConcreteValidationIssue("password_required")))
    }

    return errors
}
