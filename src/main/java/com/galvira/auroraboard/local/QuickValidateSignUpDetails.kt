/*
 * Local presence check on sign-up fields; the result holds one issue for each missing field, and
 * an empty set means all are filled.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.EmailAddressValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.SignUpDetails

fun quickValidateSignUpDetails(signUpDetails: SignUpDetails): Set<ValidationIssue> {
    val username = signUpDetails.username
    val password = signUpDetails.password
    val email = signUpDetails.emailAddress

    val errors = mutableSetOf<ValidationIssue>()

    // isBlank makes whitespace-only input count as missing; with all three fields blank, three
    // issues are returned.
    if (username.isBlank()) {
        errors.add(UsernameValidationIssue(ConcreteValidationIssue("username_required")))
    }
    if (password.isBlank()) {
        errors.add(PasswordValidationIssue(ConcreteValidationIssue("password_required")))
    }
    if (email.isBlank()) {
        errors.add(EmailAddressValidationIssue(ConcreteValidationIssue("email_address_required")))
    }

    return errors
}
