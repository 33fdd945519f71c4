/*
 * Success receives the explore results; failure is called with no data.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ExploreResult

interface ExploreCallbacks {
    fun onExploreSuccess(results: List<ExploreResult>)
    fun onExploreFailure()
}
