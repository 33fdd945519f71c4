/*
 * Holds one user's climbing logbook for display and for stepping between its climbs. load starts a
 * background read through AllServices, and the ReadLogbookCallbacks results are counted, grouped
 * into listings and posted to the main looper. There setData turns the listings into rows with a
 * dated header per day, plus summary counts and difficulty bars. A saved AscentsFilter limits the
 * rows to a recent range, and changing it rebuilds from the cached listings without a new read.
 * The state LiveData moves through INITIAL, LOADING, LOADED and FAILED, and the selection fields
 * back the Climb2ViewModel navigation.
 */
package com.galvira.auroraboard.viewmodel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbInfoBar
import com.galvira.auroraboard.model.LogbookItem
import com.galvira.auroraboard.model.LogbookListing
import com.galvira.auroraboard.model.LogbookRange
import com.galvira.auroraboard.model.LogbookRow
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutSummary
import com.galvira.auroraboard.remote.ReadLogbookCallbacks
import com.galvira.auroraboard.service.AllServices
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LogbookViewModel(val userID: Int) : ViewModel(), Climb2ViewModel, ReadLogbookCallbacks {

    enum class State { INITIAL, LOADING, LOADED, FAILED }

    /**
     * Cleared when the first load starts, so later load calls reread only when the session user is
     * this logbook's userID.
     */
    private var requiresDataLoad = true

    private val _state = MutableLiveData<State>(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Unfiltered listings from the last read, kept so setFilter and expandListing can rebuild rows
     * without reading again.
     */
    private var ascentsAndBids = emptyList<LogbookListing>()
    /**
     * Mix of WorkoutSummary headers and LogbookListing entries; selectedPosition and row() index
     * into this list.
     */
    private var logbookRows = emptyList<LogbookRow>()

    fun rowsCount(): Int {
        return logbookRows.size
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    fun row(position: Int): LogbookRow? {
        if (position in logbookRows.indices) return logbookRows[position]
        return null
    }

    var selectedPosition: Int? = null
        private set
    override var selectedClimbUUID: String? = null; private set

    var sessionCount: Int? = null
        private set

    var ascentCount: Int? = null
        private set

    var climbCount: Int? = null
        private set

    var difficultyBars = emptyList<ClimbInfoBar>()
        private set

    /**
     * Starts from the filter saved for this user, or the ALL range when none is saved.
     */
    var filter = AllServices.readAscentsFilter(userID) ?: AscentsFilter(LogbookRange.ALL)
        private set

    var isVerified: Boolean = false

    var username : String? = null

    var requiresScrollToLastViewedAscent = false

    /**
     * Returns every derived field to its empty starting value; used when a read fails.
     */
    private fun purgeData() {
        selectedPosition = null
        selectedClimbUUID = null
        ascentsAndBids = emptyList()
        logbookRows = emptyList()
        sessionCount = null
        ascentCount = null
        climbCount = null
        difficultyBars = emptyList()
        _state.value = State.INITIAL
    }

    fun setFilter(filter: AscentsFilter) {

        // Equal filters skip both the save and the rebuild.
        if (!this.filter.equalTo(filter)) {

            this.filter = filter

            AllServices.saveAscentsFilter(userID, filter)

            setData(ascentsAndBids)

            // Reassigning the current value notifies observers again, so the UI redraws the
            // refiltered rows.
            _state.value = _state.value
        }
    }

    private fun setData(ascentsAndBids: List<LogbookListing>) {

        this.ascentsAndBids = ascentsAndBids

        // The cutoff is a zero-padded yyyy-MM-dd string, so plain string comparison orders it like
        // a date, provided climbedOn uses the same form.
        val df = SimpleDateFormat("yyyy-MM-dd")
        val c = Calendar.getInstance()
        c.time = Date()

        val earliestClimbedOn = when (filter.range) {
            LogbookRange.DAY -> {
                c.add(Calendar.DAY_OF_YEAR, -1)
                df.format(c.time)
            }
            LogbookRange.WEEK -> {
                c.add(Calendar.DAY_OF_YEAR, -7)
                df.format(c.time)
            }
            LogbookRange.MONTH -> {
                c.add(Calendar.MONTH, -1)
                df.format(c.time)
            }
            LogbookRange.YEAR -> {
                c.add(Calendar.YEAR, -1)
                df.format(c.time)
            }
            else -> null
        }

        val logbookRows = ArrayList<LogbookRow>()
        val difficulties = LinkedHashMap<Int, ClimbInfoBar>()
        val climbUUIDs = LinkedHashSet<String?>()

        var sessionCount = 0
        var priorClimbedOn: String? = null

        for (listing in ascentsAndBids) {

            // A listing is dropped when the cutoff is on or after its day. With WEEK the cutoff is
            // seven days back, so today and the six days before it remain.
            if (earliestClimbedOn != null && earliestClimbedOn.compareTo(listing.climbedOn) >= 0) {
                continue
            }

            // Listings arrive newest first, so each day's listings are contiguous. Each day then
            // gets one header and adds one to sessionCount.
            if (priorClimbedOn == null || priorClimbedOn != listing.climbedOn) {
                logbookRows.add(WorkoutSummary(listing.climbedOn))
                ++sessionCount
                priorClimbedOn = listing.climbedOn
            }

            logbookRows.add(listing)

            val item = listing.item
            if (item is Ascent) {

                // Only ascents count toward climbCount, and the set counts each climb once.
                climbUUIDs.add(listing.climbUUID)

                // One bar per difficulty, in the order difficulties first appear. Each ascent adds
                // one to its bar.
                var b = difficulties[item.difficulty]
                if (b == null) {
                    b = ClimbInfoBar(item.difficulty, 0)
                }
                b.increment()
                difficulties[item.difficulty] = b
            }
        }

        // Rebuilding always resets the selection to the first listing. It is usually position 1,
        // because a header occupies position 0.
        val index = logbookRows.indexOfFirst { it is LogbookListing }

        this.selectedPosition = if (index >= 0) index else null
        this.selectedClimbUUID = if (index >= 0) (logbookRows[index] as LogbookListing).climbUUID else null
        this.logbookRows = logbookRows

        this.sessionCount = sessionCount
        // A listing counts once, by its head item, even when bids were appended to it.
        this.ascentCount = logbookRows.count { it is LogbookListing && it.item is Ascent }
        this.climbCount = climbUUIDs.size

        this.difficultyBars = difficulties.values.toList()
    }

    fun load(context: Context) {

        Log.d("<AuroraBoard>", "<LogbookViewModel><load> BEGIN")

        val session = AllServices.readSession()
        // The read needs a session. Another user's logbook is read only once, but the owner's is
        // reread on every call.
        if (session != null && (requiresDataLoad || session.userId == userID)) {
            Log.d("<AuroraBoard>", "<LogbookViewModel><load> Will reload logbook data.")
            requiresDataLoad = false
            _state.value = State.LOADING
            // The read runs off the main thread, and its result comes back through the callbacks
            // below.
            Thread(Runnable {
                AllServices.readLogbook(context, userID, this)
            }).start()
        }

        Log.d("<AuroraBoard>", "<LogbookViewModel><load> END")
    }

    override fun onReadLogbookSuccess(entries: List<LogbookItem>) {

        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookSuccess> BEGIN")

        // Sorted newest first. The loop below walks it backwards, so totals build up oldest to
        // newest.
        val entries2 = entries.sortedByDescending { it.climbedAt }

        val previousAscentsAndBids = LinkedHashMap<String, LogbookItem>()

        for (i in entries2.size - 1 downTo 0) {
            val item = entries2[i]
            if (!(item is Ascent) && !(item is Bid))
                continue
            // Attempts are tracked separately for each climb, angle and mirror combination.
            val key = "climb_" + item.climbUUID + "_angle_" + item.angle + (if (item.isMirror) "_mirror" else "")
            val previousItem = previousAscentsAndBids[key]
            // An ascent is a flash when it is the first entry for its key and took one try.
            if (item is Ascent && previousItem == null && item.bidCount == 1) {
                item.flash = true
            }
            // Totals carry forward only from a preceding Bid, while an earlier Ascent starts
            // counting afresh. For example, Bid(3) Monday, Bid(2) Tuesday and then Ascent(1)
            // Tuesday give attempts 3, 5 and 6, and sessions 1, 2 and 2.
            if (previousItem is Bid) {
                item.attemptCount = previousItem.attemptCount + item.bidCount
                item.sessionCount = previousItem.sessionCount + (if (item.climbedOn != previousItem.climbedOn) 1 else 0)
            } else {
                item.attemptCount = item.bidCount
                item.sessionCount = 1
            }
            previousAscentsAndBids[key] = item
        }

        // At this moment each item in "previousAscentsAndBids" map contains a total number of attempts
        // (ie. Bid(s) plus an Ascent if any) followed by the number of sessions involved.

        // Now build a listing.

        val listings = ArrayList<LogbookListing>()

        // Going newest first, a Bid is appended to the previous listing when it matches on climb,
        // angle, mirror and day. Its same-day Ascent and older bids then fold into one listing. An
        // Ascent always starts a new listing.
        for (item in entries2) {
            val last = listings.lastOrNull()
            if (last != null &&
                item is Bid &&
                (last.item is Bid || last.item is Ascent) &&
                item.climbUUID == last.climbUUID &&
                item.angle == last.angle &&
                item.isMirror == last.isMirror &&
                item.climbedOn == last.climbedOn) {
                last.append(item)
                continue
            }
            listings.add(LogbookListing(item))
        }

        // Post.

        val mainHandler = Handler(Looper.getMainLooper())
        // LiveData.setValue must run on the main thread, so the rebuild and the state change are
        // posted there together.
        mainHandler.post(object : Runnable {
            override fun run() {
                setData(listings)
                _state.value = State.LOADED
            }
        })

        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookSuccess> END")
    }

    override fun onReadLogbookFailure() {

        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookFailure> BEGIN")

        // A failure is also posted to the main thread, where it clears all data before reporting
        // FAILED.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(object : Runnable {
            override fun run() {
                purgeData()
                _state.value = State.FAILED
            }
        })

        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookFailure> END")
    }

    /**
     * Undoes the grouping for one listing, found by uuid, by replacing it with a separate listing
     * for each of its items. setData then resets the selection to the first listing.
     */
    fun expandListing(listing: LogbookListing) {

        val listings = ascentsAndBids

        val listings2 = ArrayList<LogbookListing>()
        for (i in 0 until listings.size) {
            val listing0 = listings[i]
            if (listing0.uuid == listing.uuid) {
                val items = listing0.items
                listings2.addAll(items.map { LogbookListing(it) })
            } else {
                listings2.add(listing0)
            }
        }

        setData(listings2)
        _state.value = State.LOADED
    }

    /**
     * Skips header rows. Nothing is selected when no listings exist.
     */
    override fun selectFirstClimb() {
        for (i in 0 .. logbookRows.size - 1) {
            if (logbookRows[i] !is LogbookListing) continue
            select(i)
            break
        }
    }

    override fun selectLastClimb() {
        for (i in logbookRows.size - 1 downTo 0) {
            if (logbookRows[i] !is LogbookListing) continue
            select(i)
            break
        }
    }

    /**
     * Consecutive listings of the same climb are passed over, so this finds a different climb, not
     * merely another entry. When the current row has no climbUUID, any earlier listing counts.
     */
    override fun isPreviousClimb(): Boolean {
        if (selectedPosition == null) return false
        val index = selectedPosition!!
        val listing = logbookRows[index] as? LogbookListing
        val climbUUID = listing?.climbUUID
        for (i in index - 1 downTo 0) {
            if (logbookRows[i] !is LogbookListing) continue
            val listing2 = logbookRows[i] as? LogbookListing
            if (climbUUID == null || (climbUUID != listing2?.climbUUID)) return true
        }
        return false
    }

    /**
     * Mirror of isPreviousClimb, searching toward the end of the rows.
     */
    override fun isNextClimb(): Boolean {
        if (selectedPosition == null) return false
        val index = selectedPosition!!
        val listing = logbookRows[index] as? LogbookListing
        val climbUUID = listing?.climbUUID
        for (i in index + 1 .. logbookRows.size - 1) {
            if (logbookRows[i] !is LogbookListing) continue
            val listing2 = logbookRows[i] as? LogbookListing
            if (climbUUID == null || (climbUUID != listing2?.climbUUID)) return true
        }
        return false
    }

    /**
     * Uses the same search as isPreviousClimb, and selects the row it finds.
     */
    override fun selectPreviousClimb(): Boolean {
        if (selectedPosition == null) return false
        val index = selectedPosition!!
        val listing = logbookRows[index] as? LogbookListing
        val climbUUID = listing?.climbUUID
        for (i in index - 1 downTo 0) {
            if (logbookRows[i] !is LogbookListing) continue
            val listing2 = logbookRows[i] as? LogbookListing
            if (climbUUID == null || (climbUUID != listing2?.climbUUID)) {
                select(i)
                return true
            }
        }
        return false
    }

    /**
     * Uses the same search as isNextClimb, and selects the row it finds.
     */
    override fun selectNextClimb(): Boolean {
        if (selectedPosition == null) return false
        val index = selectedPosition!!
        val listing = logbookRows[index] as? LogbookListing
        val climbUUID = listing?.climbUUID
        for (i in index + 1 .. logbookRows.size - 1) {
            if (logbookRows[i] !is LogbookListing) continue
            val listing2 = logbookRows[i] as? LogbookListing
            if (climbUUID == null || (climbUUID != listing2?.climbUUID)) {
                select(i)
                return true
            }
        }
        return false
    }

    /**
     * This logbook view lets the wall be reconfigured, but offers no climb setting or jumping to a
     * climb by UUID.
     */
    override fun canReconfigureWall(): Boolean {
        return true
    }

    override fun getWall2(climb: Climb): Wall? {
        return AllServices.giveMeWallToDisplay(climb)
    }

    override fun canSetClimb(): Boolean {
        return false
    }

    override fun addNewlySetClimb(climbUUID: String) {
        /* DO NOTHING */
    }

    override fun goToClimb(climbUUID: String): Boolean {
        return false
    }

    /**
     * Out-of-range positions clear the selection. A header row keeps its position but gives a null
     * climb UUID.
     */
    fun select(position: Int) {
        this.selectedPosition = if (position in logbookRows.indices) position else null
        this.selectedClimbUUID = if (position in logbookRows.indices) {
            val listing = logbookRows[position] as? LogbookListing
            listing?.climbUUID
        } else {
            null
        }
    }

    override fun reloadClimb(uuid : String) {
        /* DO NOTHING */
    }

    override fun removeClimb(uuid : String) {

    }

    /**
     * Warning, change and tag-toggle calls are all forwarded to this helper.
     */
    private val tagStuff = TagStuff()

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

    /**
     * Mirrored display state is kept in this helper.
     */
    private val mirrorStuff = MirrorStuff()

    override val mirrored: Boolean
        get() = mirrorStuff.mirrored

    override fun toggleMirrored() {
        mirrorStuff.toggleMirrored()
    }

    /**
     * Builds the view model by reflection through a constructor taking one Int. A modelClass
     * without one makes getConstructor throw NoSuchMethodException.
     */
    class Factory(val userID: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(Int::class.java).newInstance(userID)
        }
    }
}
