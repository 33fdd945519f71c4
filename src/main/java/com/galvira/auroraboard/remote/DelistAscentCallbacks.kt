/*
 * Reports whether delisting an ascent succeeded or failed; neither outcome carries data.
 */
package com.galvira.auroraboard.remote

interface DelistAscentCallbacks {
    fun onDelistAscentSuccess()
    fun onDelistAscentFailure()
}
