/*
 * Signs in by posting the username and password as JSON to /v1/logins without a token. It returns
 * a Session built from the token and user ID in the reply. A 422 reply becomes a
 * ValidationException that carries issues per field. Every other status, and a 422 without usable
 * errors, throws RuntimeException.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.net.APIServer
import org.json.JSONObject

fun centralServerSignIn(apiServer: APIServer, signInDetails: SignInDetails): Session {

    //
    // Encode request.
    //

    val username = signInDetails.username
    val password = signInDetails.password
    val root = JSONObject()
    root.put("username", username)
    root.put("password", password)
    val jsonData = root.toString()

    //
    // Transmit request
    //

    val response = apiServer.post("/v1/logins", null, "application/json", jsonData)
    val responseCode = response.first
    val responseData = response.second
    // The body is parsed as JSON before the status is checked, so a non-JSON reply throws
    // JSONException whatever the status.
    val rootResponse = JSONObject(responseData)

    //
    // Handle response: success.
    //

    if (responseCode == 200 || responseCode == 201) {
        val loginResponse = rootResponse.getJSONObject("login")
        val token = loginResponse.getString("token")
        val userID = loginResponse.getInt("user_id")
        return Session(token, userID)

    //
    // Handle response: validation failure.
    //

    } else if (responseCode == 422) {
        val errors: MutableSet<ValidationIssue> = mutableSetOf()
        if (!rootResponse.has("errors")) {
            throw RuntimeException("CentralServerSignIn: validation failure: no_response_errors")
        } else {
            val rootErrors = rootResponse.getJSONObject("errors")
            val errorFields = rootErrors.keys()
            for (field in errorFields) {
                val fieldErrors = rootErrors.getJSONArray(field)
                // When the array is empty, 0..length()-1 is empty, so nothing is added for that
                // field.
                for (fieldErrorID in 0..fieldErrors.length() - 1) {
                    val fieldError = fieldErrors.getJSONObject(fieldErrorID)
                    var message = fieldError.getString("message")
                    // Four known server messages are mapped to short codes, so "Incorrect
                    // password." becomes "password_incorrect". Any other message is kept
                    // unchanged.
                    if (message == "Unknown username.")
                        message = "username_unknown"
                    else if (message == "Username is required.")
                        message = "username_required"
                    else if (message == "Password is required.")
                        message = "password_required"
                    else if (message == "Incorrect password.")
                        message = "password_incorrect"

                    // Only the "username" and "password" fields produce issues, and errors under
                    // any other field are dropped.
                    if (field == "username") {
                        errors.add(UsernameValidationIssue(ConcreteValidationIssue(message)))
                    } else if (field == "password") {
                        errors.add(PasswordValidationIssue(ConcreteValidationIssue(message)))
                    }
                }
            }
            // If every error was under a field that is not handled, the set stays empty and a
            // RuntimeException is thrown instead of an empty ValidationException.
            if (errors.size < 1) {
                throw RuntimeException("CentralServerSignIn: validation failure: could_not_parse_response_errors")
            } else {
                throw ValidationException(errors)
            }
        }

    //
    // Handle response: unsupported status code.
    //

    } else {
        throw RuntimeException("CentralServerSignIn: Unsupported response code $responseCode.")
    }
}
