/*
 * Success receives the logbook items; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.LogbookItem

interface ReadLogbookCallbacks {
    fun onReadLogbookSuccess(entries: List<LogbookItem>)
    fun onReadLogbookFailure()
}
