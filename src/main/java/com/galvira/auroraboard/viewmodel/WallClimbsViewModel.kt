/*
 * Holds the paged list of climb summaries for one wall and tracks which climb is selected, saving
 * that choice per wall through AllServices. loadMore asks for pages of 1000 summaries using the
 * wall's saved filter and current angle, with the number already held as the offset, and a UUID
 * set keeps already-held climbs from being added again. The navigation methods step from the saved
 * last-viewed UUID and always write selectedClimbUUID and the saved value together. Tag toggling
 * and mirroring go to TagStuff and MirrorStuff, and clearCache resets the list so the next
 * loadMore starts again from offset 0.
 */
package com.galvira.auroraboard.viewmodel

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

class WallClimbsViewModel(val wall: Wall) : ViewModel(), Climb2ViewModel {
    /**
     * Summaries in display order; the size of this list is the offset sent with the next page
     * request.
     */
    private val _climbSummaries: MutableList<ClimbSummary> by lazy {
        ArrayList<ClimbSummary>()
    }

    /**
     * For speedy search.
     */
    private val _climbUUIDs: MutableSet<String> by lazy {
        // Kept in step with _climbSummaries: every add, remove and clear here touches both
        // collections.
        HashSet<String>()
    }

    private val tagStuff = TagStuff()

    private val mirrorStuff = MirrorStuff()

    val climbSummaries: List<ClimbSummary>
        get() = _climbSummaries

    /**
     * Set only by the navigation methods below, and cleared by clearCache or when the only
     * remaining climb is removed.
     */
    override var selectedClimbUUID: String? = null; private set

    /**
     * Not stored here: each read and write goes to AllServices keyed by this wall, so loadMore
     * uses whatever angle the service holds at that moment.
     */
    var angle: Int
        get() = AllServices.readCurrentAngle(wall)
        set(angle) {
            AllServices.saveLocalAngle(angle, wall.uuid)
        }

    fun loadMore(displayBids: Boolean) {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> BEGIN")
        // Stops a second page request while one is running and any request after the last page;
        // INITIAL and LOADED fall through.
        if (state == State.LOADING) {
            Log.d(
                "<AuroraBoard>",
                "<WallClimbsViewModel><loadMore> END Already loading. Bailing out."
            )
            return
        }
        if (state == State.FULLY_LOADED) {
            Log.d(
                "<AuroraBoard>",
                "<WallClimbsViewModel><loadMore> END Already fully loaded. Bailing out."
            )
            return
        }
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> View model will load more.")
        state = State.LOADING
        // Filter
        val filter: ClimbFilter = AllServices.readWallClimbFilter(wall.uuid)
        // The page size is 1000 and the offset is the count already held, e.g. after two full
        // pages the offset is 2000.
        val climbSummaries: List<ClimbSummary> = AllServices.readClimbSummaries(
            wall, angle, true,
            filter.climbName, filter.setterName, filter.minDifficulty, filter.maxDifficulty,
            filter.includeBoulders, filter.includeRoutes,
            filter.includeEstablisheds, filter.includeProjects, filter.includeDrafts,
            filter.includeClimbedClimbs, filter.includeAttemptedClimbs,
            filter.includeUnattemptedClimbs, filter.requireLike, filter.includeBlocked,
            filter.requireBetaLinks, filter.requireTall, filter.requireBenchmark,
            filter.anyOfCircuitUUIDs, filter.allOfCircuitUUIDs, filter.noneOfCircuitUUIDs,
            filter.sort,
            1000,
            _climbSummaries.size,
            displayBids
        )
        // Merge
        _climbSummaries.addAll(climbSummaries.filter { !_climbUUIDs.contains(it.uuid) })
        // Summaries whose UUID is already held are dropped, so a climb added by addNewlySetClimb
        // is not listed twice when its page arrives.
        _climbUUIDs.addAll(climbSummaries.map { it.uuid })
        // Set state.
        state = if (climbSummaries.size < 1000) {
            // A short page means the end was reached: 999 rows gives FULLY_LOADED, while exactly
            // 1000 leaves LOADED and the next call asks for another page, which may come back
            // empty.
            State.FULLY_LOADED
        } else {
            State.LOADED
        }
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> END")
    }

    override fun reloadClimb(uuid: String) {
        // Only climbs already held are refreshed; if the service returns null or the index lookup
        // fails, the list is left as it was.
        if (!_climbUUIDs.contains(uuid)) {
            return
        }
        val climbSummary: ClimbSummary = AllServices.readClimbSummary(uuid) ?: return
        _climbSummaries[getIndexOfClimb(uuid) ?: return] = climbSummary
    }

    override fun removeClimb(uuid: String) {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> BEGIN")
        val index: Int = getIndexOfClimb(uuid) ?: run {
            Log.d(
                "<AuroraBoard>",
                "<WallClimbsViewModel><removeClimb> END Climb not loaded. Bailing out."
            )
            return
        }
        // The selection moves before removal: to the next climb if one exists, else to the
        // previous one, else to nothing. The step is taken from the last-viewed climb's index, not
        // from index.
        if (index + 1 < _climbSummaries.size) {
            selectNextClimb()
        } else if (index - 1 >= 0) {
            selectPreviousClimb()
        } else {
            selectedClimbUUID = null
            AllServices.saveLastViewedWallClimbUUID(wall.uuid, null)
        }
        // Removal comes after the reselection so that the step above still sees this climb at its
        // position.
        _climbSummaries.removeAt(index)
        _climbUUIDs.remove(uuid)
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> END")
    }

    val lastViewedClimbUUID: String?
        get() = AllServices.readLastViewedWallClimbUUID(wall.uuid)

    val indexOfLastViewedClimb: Int?
        get() {
            // Null when nothing was viewed on this wall or the viewed climb is not among the
            // loaded summaries.
            val lastViewedClimbUUID: String = lastViewedClimbUUID ?: return null
            return getIndexOfClimb(lastViewedClimbUUID)
        }

    var state: State = State.INITIAL
        private set

    val lastViewedClimbSummary: ClimbSummary?
        get() {
            val lastViewedClimbUUID: String = lastViewedClimbUUID ?: return null
            return _climbSummaries[getIndexOfClimb(lastViewedClimbUUID) ?: return null]
        }

    override fun getWall2(climb: Climb): Wall? {
        // The climb argument is not used; this view model's own wall is always returned.
        return wall
    }

    fun clearCache() {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><clearCache> BEGIN")
        // Only in-memory data is reset; the saved last-viewed UUID and the angle stay, so after
        // the next loadMore the old selection can be found again if it is reloaded.
        state = State.INITIAL
        _climbSummaries.clear()
        _climbUUIDs.clear()
        selectedClimbUUID = null
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><clearCache> END")
    }

    private fun getIndexOfClimb(uuid: String): Int? {
        // This is a linear scan of the list; pure membership checks use _climbUUIDs instead.
        val index: Int = _climbSummaries.indexOfFirst { it.uuid == uuid }
        return if (index < 0) null else index
    }

    fun containsClimb(uuid: String): Boolean {
        return _climbUUIDs.contains(uuid)
    }

    private fun changeCurrentClimb(delta: Int): Boolean {
        // Returns false without any change when there is no last-viewed climb, when it is not
        // loaded, or when the step leaves the list, e.g. delta 1 at index size - 1.
        val index: Int = indexOfLastViewedClimb ?: return false
        val newClimbIndex: Int = index + delta
        if (newClimbIndex < 0 || newClimbIndex >= _climbSummaries.size) {
            return false
        }
        val newSelected: String = _climbSummaries[newClimbIndex].uuid
        selectedClimbUUID = newSelected
        AllServices.saveLastViewedWallClimbUUID(wall.uuid, newSelected)
        return true
    }

    override fun selectFirstClimb() {
        // Does nothing when the list is empty.
        if (_climbSummaries.size > 0) {
            val newSelected: String = _climbSummaries[0].uuid
            selectedClimbUUID = newSelected
            AllServices.saveLastViewedWallClimbUUID(wall.uuid, newSelected)
        }
    }

    override fun selectLastClimb() {
        if (_climbSummaries.size > 0) {
            val newSelected: String = _climbSummaries[_climbSummaries.size - 1].uuid
            selectedClimbUUID = newSelected
            AllServices.saveLastViewedWallClimbUUID(wall.uuid, newSelected)
        }
    }

    override fun isNextClimb(): Boolean {
        val index: Int = indexOfLastViewedClimb ?: return false
        // False when nothing has been viewed or the viewed climb is not loaded.
        return index < _climbSummaries.size - 1
    }

    override fun isPreviousClimb(): Boolean {
        val index: Int = indexOfLastViewedClimb ?: return false
        return index > 0
    }

    override fun selectPreviousClimb(): Boolean {
        return changeCurrentClimb(-1)
    }

    override fun selectNextClimb(): Boolean {
        return changeCurrentClimb(1)
    }


    override fun goToClimb(climbUUID: String): Boolean {
        // Only loaded climbs can be selected; an unknown UUID leaves both the selection and the
        // saved value unchanged.
        val exists: Boolean = getIndexOfClimb(climbUUID) != null
        if (exists) { // Override selection.
            selectedClimbUUID = climbUUID
            AllServices.saveLastViewedWallClimbUUID(wall.uuid, climbUUID)
        }
        return exists
    }

    override fun addNewlySetClimb(climbUUID: String) {
        Log.d(
            "<AuroraBoard>",
            "<setting><WallClimbsViewModel><addNewlySetClimb> BEGIN"
        )
        // A climb that is already held is refreshed in place instead of being added again.
        if (_climbUUIDs.contains(climbUUID)) {
            Log.d(
                "<AuroraBoard>",
                "<setting><WallClimbsViewModel><addNewlySetClimb> The climb is already loaded. Reloading."
            )
            reloadClimb(climbUUID)
            Log.d(
                "<AuroraBoard>",
                "<setting><WallClimbsViewModel><addNewlySetClimb> END"
            )
            return
        }
        Log.d(
            "<AuroraBoard>",
            "<setting><WallClimbsViewModel><addNewlySetClimb> Loading the climb."
        )
        val climbSummary: ClimbSummary? = AllServices.readClimbSummary(climbUUID)
        if (climbSummary == null) {
            Log.d(
                "<AuroraBoard>",
                "<setting><WallClimbsViewModel><addNewlySetClimb> END Could not load newly set climb's summary. Bailing out."
            )
            return
        }
        // The new climb is appended whatever the filter's sort order, so the offset of the next
        // loadMore also grows by one.
        _climbSummaries.add(climbSummary)
        _climbUUIDs.add(climbSummary.uuid)
        Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> END")
    }

    /**
     * These members forward to the helper objects, which keep their own state.
     */
    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        tagStuff.observeWarning(owner, observer)
    }

    override fun clearWarning() {
        tagStuff.clearWarning()
    }

    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean?>) {
        tagStuff.observeChanged(owner, observer)
    }

    override fun clearChanged() {
        tagStuff.clearChanged()
    }

    override fun toggleTag(entityUUID: String, name: String) {
        tagStuff.toggleTag(entityUUID, name)
    }

    override val mirrored: Boolean get() {
        return mirrorStuff.mirrored
    }

    override fun toggleMirrored() {
        return mirrorStuff.toggleMirrored()
    }

    override fun canReconfigureWall(): Boolean {
        // This list cannot reconfigure the wall but can set a new climb.
        return false
    }

    override fun canSetClimb(): Boolean {
        return true
    }

    /**
     * State of the loading process of a wall's climbs.
     */
    enum class State {
        INITIAL,
        /**
         * Set for the whole of loadMore; calls made during that time return at once.
         */
        LOADING,
        LOADED,
        /**
         * The last page had fewer than 1000 summaries; loadMore does nothing more until clearCache
         * returns the state to INITIAL.
         */
        FULLY_LOADED
    }
}
