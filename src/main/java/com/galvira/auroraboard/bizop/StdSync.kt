/*
 * Runs one full two-way synchronization with the server. It gathers the local shared sync records
 * and the session, plus, for a signed-in user, that user's pending walls, wall expungements and
 * user sync records. It builds a request body with the injected factory, sends it through
 * RemoteSync, and writes the response into local storage through AllServices. Finally it downloads
 * any locally referenced image that the photo album does not hold yet.
 */
package com.galvira.auroraboard.bizop

import android.util.Log

import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.service.AllServices

class StdSync(
    private val syncRequestBodyFactory: SyncRequestBodyFactory,
    private val remoteSync: RemoteSync,
    private val localPhotoAlbum: PhotoAlbum,
    private val apiServer: APIServer) : Sync {

    override fun execute() {
        Log.d("<AuroraBoard>", "<sync> BEGIN Sync")

        // Read local sync records, the local session, and optionally local data ready to sync in order to construct the request body:
        val localSharedSyncs: List<SharedSync> = AllServices.readSharedSyncs()
        val localSession: Session? = AllServices.readSession()
        // Without a session these three stay null, so only shared records are sent and no per-user
        // data is read.
        val localWalls: List<Wall>?
        val localWallExpungements: List<WallExpungement>?
        val localUserSyncs: List<UserSync>?
        if (localSession != null) {
            Log.d("<AuroraBoard>", "<sync> The most recently signed in user has id ${localSession.userId}")
            localWalls = AllServices.readWallsForSync(localSession.userId)
            localWallExpungements = AllServices.readWallExpungementsForSync(localSession.userId)
            localUserSyncs = AllServices.readUserSyncs(localSession.userId)
        } else {
            localWalls = null
            localWallExpungements = null
            localUserSyncs = null
        }

        // Create and perform the request to the server, get the response body:
        val requestBody = syncRequestBodyFactory.execute(localSharedSyncs, localSession, localWalls, localWallExpungements, localUserSyncs)
        // The session goes to RemoteSync alongside the body; if this call or the factory throws,
        // none of the saves below run, so local storage is left as it was.
        val sr = remoteSync.execute(localSession, requestBody)

        // Save data to local storage:
        AllServices.updateWalls(sr.wallRejections)
        // Server rejections of walls, wall expungements and ascents are applied before any
        // returned data is saved.
        AllServices.updateWallExpungements(sr.wallExpungementRejections)
        AllServices.updateAscents(sr.ascentRejections)
        AllServices.saveProducts(sr.products)
        AllServices.saveProductSizes(sr.productSizes)
        AllServices.saveHoles(sr.holes)
        AllServices.saveProductAngles(sr.productAngles)
        AllServices.saveLayouts(sr.layouts)
        AllServices.saveLeds(sr.leds)
        AllServices.saveProductSizeLayoutHoldSets(sr.productSizeLayoutHoldSets)
        AllServices.saveHoldSets(sr.holdSets)
        AllServices.saveShapes(sr.shapes)
        AllServices.saveHolds(sr.holds)
        AllServices.savePlacements(sr.placements)
        AllServices.savePlacementRoles(sr.placementRoles)
        AllServices.saveAttempts(sr.attempts)
        AllServices.saveKits(sr.kits)
        AllServices.localSaveUsers(sr.users)
        AllServices.saveWalls(sr.walls)
        AllServices.saveWallExpungements(sr.wallExpungements)
        AllServices.saveClimbs(sr.climbs)
        AllServices.saveClimbStats(sr.climbStats)
        AllServices.saveBetaLinks(sr.betaLinks)
        AllServices.saveAscents(sr.ascents)
        AllServices.saveBids(sr.bids)
        AllServices.saveTags(sr.tags)
        AllServices.localSaveCircuits(sr.circuits)
        // The shared and user sync records are saved only after every data save above has
        // returned, so an exception earlier means they are never stored.
        AllServices.saveSharedSyncs(sr.sharedSyncs)
        AllServices.saveUserSyncs(sr.userSyncs)

        // Synchronize image files:
        val imageFilenames = AllServices.localReadImageFilenames()
        for (imageFilename in imageFilenames) {
            // Only images missing from the album are fetched, so a repeat run downloads nothing
            // that is already stored.
            if (!localPhotoAlbum.imageExists(imageFilename)) {
                val (apiServerResponseCode, photoBitmap) = apiServer.getImage(imageFilename)
                // Any other status, or a null bitmap, is skipped without error; the image stays
                // missing and is tried again on the next run.
                if (apiServerResponseCode == 200 && photoBitmap != null) {
                    localPhotoAlbum.putImage(imageFilename, photoBitmap)
                }
            }
        }

        Log.d("<AuroraBoard>", "<sync> END Sync")
    }
}
