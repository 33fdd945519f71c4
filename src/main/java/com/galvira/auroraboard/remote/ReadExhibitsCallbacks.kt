/*
 * Success receives the exhibits and failure receives nothing else; both are passed the
 * ExhibitsFilter, so the receiver can tell which request answered.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter

interface ReadExhibitsCallbacks {
    fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter)
    fun onReadExhibitsFailure(parameters: ExhibitsFilter)
}
