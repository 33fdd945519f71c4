/*
 * Saving a profile ends in success, field validation errors, or some other failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ProfileValidationErrors

interface SaveProfileCallbacks {
    fun onSaveProfileSuccess()
    fun onSaveProfileValidationErrors(errors: ProfileValidationErrors)
    fun onSaveProfileFailure()
}
