/*
 * Success receives the saved AscentDetails; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.AscentDetails

interface SaveAscentCallbacks {
    fun onSaveAscentSuccess(details: AscentDetails)
    fun onSaveAscentFailure()
}
