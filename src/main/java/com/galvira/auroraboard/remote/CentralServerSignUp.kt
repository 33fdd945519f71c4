/*
 * Sends sign-up details to the server as JSON and turns the reply into either a Session or a
 * ValidationException. A 200 or 201 reply yields the token and user id from its "login" object. A
 * 422 reply is read as a map from field name to error entries, and each known server message is
 * translated into a short issue code. Any other status, or a 422 reply that yields no usable field
 * issue, ends in a RuntimeException.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.EmailAddressValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.net.APIServer

import org.json.JSONObject

/**
 * Returns only on success; every other outcome throws, so callers must catch both
 * ValidationException and RuntimeException.
 */
internal fun centralServerSignUp(apiServer: APIServer, signUpDetails: SignUpDetails): Session {
    val requestJSONData = JSONObject()

    requestJSONData.put("username", signUpDetails.username)
    requestJSONData.put("password", signUpDetails.password)
    requestJSONData.put("email_address", signUpDetails.emailAddress)

    val requestJSONString = requestJSONData.toString()
    // The second argument is null, so no token is sent; the sync call fills this slot with the
    // session token. The pair's first element is the status code and its second is the body text.
    val pair = apiServer.post("/v1/users?login=1", null, "application/json", requestJSONString)
    val statusCode = pair.first
    val responseJSONString = pair.second
    // The body is parsed before the status is checked, so a non-JSON body throws JSONException
    // even on an unsupported status, before the "Unsupported response code" error can be raised.
    val responseJSONData = JSONObject(responseJSONString)

    when (statusCode) {
        // Expected response code.
        200, 201 -> {
            // getJSONObject and the getters below throw JSONException if "login", "token" or
            // "user_id" is missing, so a malformed success reply never produces a partial Session.
            val sessionJSONData = responseJSONData.getJSONObject("login")
            val token = sessionJSONData.getString("token")
            val userId = sessionJSONData.getInt("user_id")

            return Session(token, userId)
        }
        // An empty branch so that only a 422 falls through to the error parsing below.
        422 -> {}
        else -> {
            val message = "CentralServerSignUp: Unsupported response code $statusCode."
            throw RuntimeException(message)
        }
    }

    // LinkedHashSet keeps the server's order and drops issues that compare equal.
    val errorObjects = LinkedHashSet<ValidationIssue>()

    if (!responseJSONData.has("errors")) {
        val message = "CentralServerSignUp: validation failure: no_response_errors"
        throw RuntimeException(message)
    }

    val errors = responseJSONData.getJSONObject("errors")

    // Each key is a field name whose value must be an array of objects with a "message" string;
    // any other shape throws JSONException.
    for (row in errors.keys()) {
        val rows = errors.getJSONArray(row)

        for (i in 0 until rows.length()) {
            val entry = rows.getJSONObject(i)
            // Translate the server's message into an issue code; unknown messages pass through.
            val message =
                when (val message = entry.getString("message")) {
                    "Username is required." -> {
                        "username_required"
                    }

                    "Username is not available." -> {
                        "username_taken"
                    }

                    "Username too long. Maximum 30 characters." -> {
                        "username_too_long"
                    }

                    "Only letters, numbers, underscores, and periods." -> {
                        "username_invalid_characters"
                    }

                    "Username cannot start with period." -> {
                        "username_cannot_start_with_period"
                    }

                    "Username cannot end with period." -> {
                        "username_cannot_end_with_period"
                    }

                    "Create a password at least 6 characters long." -> {
                        "password_too_short"
                    }

                    "Password too long. Maximum 40 characters." -> {
                        "password_too_long"
                    }

                    "Password is required." -> {
                        "password_required"
                    }

                    "Email address is required." -> {
                        "email_address_required"
                    }

                    "Enter a valid email address." -> {
                        "email_address_invalid"
                    }

                    "Email address too long. Maximum 100 characters." -> {
                        "email_address_too_long"
                    }

                    else -> {
                        // Unrecognised text is kept verbatim, e.g. "Too many sign-ups." becomes
                        // the issue code as written.
                        message
                    }
                }

            // Keys other than these three are skipped and add nothing to errorObjects.
            when (row) {
                "username" -> {
                    val error = ConcreteValidationIssue(message)
                    errorObjects.add(UsernameValidationIssue(error))
                }
                "email_address" -> {
                    val error = ConcreteValidationIssue(message)
                    errorObjects.add(EmailAddressValidationIssue(error))
                }
                "password" -> {
                    val error = ConcreteValidationIssue(message)
                    errorObjects.add(PasswordValidationIssue(error))
                }
            }
        }
    }

    // This is reached when every key was unknown or every array was empty, e.g.
    // {"errors":{"base":[...]}} collects no issues.
    if (errorObjects.size < 1) {
        val message = "CentralServerSignUp: validation failure: could_not_parse_response_errors"
        throw RuntimeException(message)
    }

    throw ValidationException(errorObjects)
}
