package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.model.createWallFromWallDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

class FullBuildWall(private val syncer: LimitedSyncer) : BuildWall {
    override fun execute(oldWallUUID: String?, wallDetails: WallDetails) {
        // Validate the WallDetails object:
        val validationIssues = AllServices.validateWallDetails(wallDetails)
        // Validation runs before anything is changed, so invalid details leave local storage and
        // the server untouched.
        if (validationIssues.isNotEmpty()) {
            throw ValidationException(validationIssues)
        }

        // Create a Wall object from the WallDetails object:
        val wall = createWallFromWallDetails(wallDetails)

        // If the wall is being edited, first expunge the wall as it currently exists in
        // local storage.
        if (oldWallUUID != null) {
            // A non-null oldWallUUID means an edit: the old wall is removed before the new one is
            // saved. A null value means a new wall.
            AllServices.localExpungeWall(oldWallUUID)
        }

        // Save the data to local storage:
        AllServices.saveWall(wall)

        // Synchronize with the server immediately:
        syncer.syncNow { }
    }
}
