/*
 * Displays a user's logbook as a single RecyclerView list: a statistics header at position 0, then
 * the view model's rows (session summaries, ascent listings and bid listings), then a footer that
 * reflects loading or failure. Each tab maps one LogbookSegment to a LogbookRange and pushes a new
 * AscentsFilter into LogbookViewModel. onResume redraws and starts a load, and each state change
 * observed from onCreate redraws through update(). Tapping a row stores its row index with
 * viewModel.select, sets a scroll-back flag and navigates to the detail screen. The per-row menu
 * opens edit or delist activities for a result, and an OK result that carries data triggers
 * another redraw.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.LogbookListing
import com.galvira.auroraboard.model.LogbookRange
import com.galvira.auroraboard.model.WorkoutSummary
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.LogbookViewModel
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.tabs.TabLayout
import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * Request codes passed to startActivityForResult and matched in onActivityResult. Each action has
 * its own code so that its result can be told apart.
 */
internal const val REQUEST_EDIT_ASCENT = 16
internal const val REQUEST_DELIST_ASCENT = 17
internal const val REQUEST_EDIT_BID = 18
internal const val REQUEST_DELIST_BID = 19
/**
 * View types returned by getItemViewType and matched in onCreateViewHolder. They must stay
 * distinct from HOLDER_HEADER, HOLDER_FOOTER and HOLDER_ASCENT, because onCreateViewHolder takes
 * the first branch that matches.
 */
internal const val HOLDER_BID = 8
internal const val HOLDER_SESSION_SUMMARY = 9

class LogbookMasterFragment : Fragment() {

    // Constants
    private val segments = listOf(
        LogbookSegment("Day", LogbookRange.DAY),
        LogbookSegment("Week", LogbookRange.WEEK),
        LogbookSegment("Month", LogbookRange.MONTH),
        LogbookSegment("Year", LogbookRange.YEAR),
        LogbookSegment("All", LogbookRange.ALL)
    )

    // Controls
    private lateinit var recyclerView: RecyclerView
    /**
     * Kept as a field because update() scrolls through it. It is assigned in onCreateView, which
     * runs before the lifecycle-bound observer can deliver a state.
     */
    private lateinit var layoutManager: LinearLayoutManager
    
    // Data
    private val viewModel: LogbookViewModel by LogbookViewModelDelegate()
    /**
     * Created once per fragment instance and reattached whenever the view is recreated. It holds
     * no copy of the data: every count and row is read from viewModel at the moment it is needed.
     */
    private val adaptor: LogbookAdaptor = LogbookAdaptor()
    /**
     * Lazy because requireContext() fails before the fragment is attached. The color is resolved
     * the first time a star is tinted.
     */
    private val starColor: Int by lazy { ContextCompat.getColor(requireContext(), R.color.yellowStar) }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)
        // The observer is tied to the fragment's lifecycle, so it only fires while the fragment is
        // at least started. Each state change redraws the whole list through update().
        viewModel.state.observe(this, object : Observer<LogbookViewModel.State> {
            override fun onChanged(state: LogbookViewModel.State) {
                update()
            }
        })
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreate> END")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreateView> BEGIN")
        val v = inflater.inflate(R.layout.fragment_logbook_master, container, false)
        (activity as? AppCompatActivity)?.setSupportActionBar(v.findViewById<Toolbar>(R.id.toolbar))
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The name block appears only for a non-null, non-blank username, shown trimmed. The
        // verified badge follows viewModel.isVerified.
        val username = viewModel.username
        if (username != null && username.isNotBlank()) {
            v.findViewById<TextView>(R.id.username).text = username.trim()
            v.findViewById<View>(R.id.verified).visibility = if (viewModel.isVerified) View.VISIBLE else View.GONE
            v.findViewById<View>(R.id.username_wrapper).visibility = View.VISIBLE
        } else {
            v.findViewById<View>(R.id.username_wrapper).visibility = View.GONE
        }
        val tabs = v.findViewById<TabLayout>(R.id.tabs)
        // One tab per segment, in list order. A tab starts selected when its range equals the
        // current filter range, so a recreated view keeps the period chosen before.
        for (segment in segments) {
            val newTab: TabLayout.Tab = tabs.newTab()
            newTab.text = segment.name
            tabs.addTab(newTab, segment.range == viewModel.filter.range)
        }
        // The listener is registered after the tabs are added, so the initial selection above does
        // not call setFilter.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) {
                    return
                }
                // The tab position indexes segments directly, which relies on the tabs having been
                // added in list order. For example, position 2 gives MONTH. Reselecting the
                // current tab does nothing.
                val segment = segments[tab.position]
                viewModel.setFilter(AscentsFilter(segment.range))
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        })
        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(false)
        // The list is laid out vertically with a LinearLayoutManager, which update() also uses to
        // scroll back to a selected row.
        layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(adaptor)
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreateView> END")
        return v
    }

    /**
     * Redraws first with whatever the view model already holds, then starts a load. Its outcome
     * reaches update() through the state observer.
     */
    override fun onResume() {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onResume> BEGIN")
        super.onResume()
        update()
        viewModel.load(requireContext())
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onResume> END")
    }

    /**
     * Forces a full redraw. The scroll-back runs only once per row click, because the flag is
     * cleared as soon as the LOADED state is seen. selectedPosition is a row index, so it is
     * shifted by one for the header: selected row 4 scrolls to adapter position 5.
     */
    private fun update() {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><update> BEGIN State is ${viewModel.state.value}")
        adaptor.notifyDataSetChanged()
        if (viewModel.state.value == LogbookViewModel.State.LOADED && viewModel.requiresScrollToLastViewedAscent) {
            viewModel.requiresScrollToLastViewedAscent = false

            // Scroll to previously selected row.
            viewModel.selectedPosition?.let { selectedPosition ->
                layoutManager.scrollToPosition(selectedPosition + 1)
            }
        }

        Log.d("<AuroraBoard>", "<LogbookMasterFragment><update> END")
    }

    /**
     * position is the row index, not the adapter position. The scroll flag is set before
     * navigating so that the first LOADED state after returning brings this row back into view.
     */
    private fun onEntryClicked(position: Int) {
        viewModel.requiresScrollToLastViewedAscent = true
        viewModel.select(position)
        val bundle: Bundle = LogbookDetailFragmentArgs(viewModel.userID).toBundle()
        findNavController().navigate(R.id.logbook_detail_action, bundle)
    }

    /**
     * Rebuilds every editable field from the stored ascent, parsing climbedAt in the "yyyy-MM-dd
     * HH:mm:ss" pattern. Nothing happens when the climb cannot be read or parsing yields null.
     */
    private fun onEditAscentClicked(ascent: Ascent) {
        val climb = AllServices.readClimb(ascent.climbUUID)
        val climbedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ascent.climbedAt)
        if (climb == null || climbedAt == null) return
        // The seeds carry the ascent's existing uuid, so the create screen works on this record
        // rather than a new one.
        val ascentSeeds = AscentSeeds(
            ascent.uuid, climb, ascent.angle, ascent.isMirror,
            ascent.userID, ascent.attemptId, ascent.bidCount,
            ascent.quality, ascent.difficulty, ascent.isBenchmark,
            ascent.comment, climbedAt
        )
        startActivityForResult(
            CreateAscentActivity.newStartIntent(requireContext(), ascentSeeds),
            REQUEST_EDIT_ASCENT
        )
    }

    /**
     * The delist screen receives only the ascent uuid.
     */
    private fun onDeleteAscentClicked(ascent: Ascent) {
        startActivityForResult(
            DelistAscentActivity.startIntent(ascent.uuid),
            REQUEST_DELIST_ASCENT
        )
    }

    /**
     * Same as the ascent edit: the climb lookup and timestamp parse must both succeed, or the tap
     * is ignored.
     */
    private fun onEditBidClicked(bid: Bid) {
        val climb = AllServices.readClimb(bid.climbUUID)
        val climbedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(bid.climbedAt)
        if (climb == null || climbedAt == null) return
        val bidSeeds = BidSeeds(
            bid.uuid, climb, bid.angle, bid.isMirror,
            bid.bidCount, bid.userID, bid.comment, climbedAt
        )
        startActivityForResult(
            CreateBidActivity.newStartIntent(requireContext(), bidSeeds),
            REQUEST_EDIT_BID
        )
    }

    /**
     * The delist screen receives only the bid uuid.
     */
    private fun onDeleteBidClicked(bid: Bid) {
        startActivityForResult(
            DelistBidActivity.startIntent(bid.uuid),
            REQUEST_DELIST_BID
        )
    }

    /**
     * Grouped items are expanded by the view model; the fragment changes nothing locally.
     */
    private fun onExpandListing(listing: LogbookListing) {
        viewModel.expandListing(listing)
    }

    /**
     * Only a RESULT_OK with non-null data is acted on. Each of the four known codes just calls
     * update(), which redraws from the data the view model already holds and does not call load.
     * Unknown codes are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> BEGIN")
        if (resultCode != Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
            return
        }
        if (data == null) {
            Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END The data was null.")
            return
        }
        if (requestCode == REQUEST_EDIT_ASCENT) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_CREATE_ASCENT.")
            update()
        } else if (requestCode == REQUEST_DELIST_ASCENT) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_DELIST_ASCENT.")
            update()
        } else if (requestCode == REQUEST_EDIT_BID) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_CREATE_BID.")
            update()
        } else if (requestCode == REQUEST_DELIST_BID) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_DELIST_BID.")
            update()
        } else {
            Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> No matching handler for requestCode ${requestCode}.")
        }
        Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END")
    }

    /**
     * Holds one ascent row's views. Click listeners are registered once in init and read position
     * and ascent, which each bind replaces. Before the first bind both are null, so clicks are
     * ignored.
     */
    inner class AscentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val time: TextView = itemView.findViewById(R.id.time)
        private val checkmark: ImageView = itemView.findViewById(R.id.checkmark)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val difficulty: TextView = itemView.findViewById(R.id.difficulty)
        private val benchmark: ImageView = itemView.findViewById(R.id.benchmark)
        private val firstStar: ImageView = itemView.findViewById(R.id.first_star)
        private val secondStar: ImageView = itemView.findViewById(R.id.second_star)
        private val thirdStar: ImageView = itemView.findViewById(R.id.third_star)
        private val angle: TextView = itemView.findViewById(R.id.angle)
        private val extraInfo: TextView = itemView.findViewById(R.id.extra_info)
        private val comment: TextView = itemView.findViewById(R.id.comment)
        private val expand: TextView = itemView.findViewById(R.id.expand)
        private val labelList: ViewGroup = itemView.findViewById(R.id.circuit_list)
        private val menu: View = itemView.findViewById(R.id.menu)
        private var position: Int? = null
        private var ascent: LogbookListing? = null

        init {
            itemView.setOnClickListener { onClicked() }
            expand.setOnClickListener { onExpandClicked() }
            menu.setOnClickListener { onMoreClicked() }
        }

        /**
         * Rebinds every view on each call, including hiding optional parts, because recycled
         * holders keep whatever the previous row set.
         */
        fun bindAscent(ascent: LogbookListing, position: Int) {
            this.position = position
            this.ascent = ascent
            val climbedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ascent.climbedAt)
            // Only the time of day is shown, formatted for the default locale.
            time.text = DateFormat.getTimeInstance().format(climbedAt)
            checkmark.setImageResource(
                if (ascent.isMirror) R.drawable.ic_checkmark_mirror
                else R.drawable.ic_checkmark
            )
            val session = AllServices.readSession()
            // An entry counts as the user's own only when a session exists, its userId is non-null
            // and it equals the entry's userID. No session means false, which hides the menu and
            // the circuit chips.
            val isOwn = session?.userId != null && session.userId == ascent.userID
            
            val climb = AllServices.readClimb(ascent.climbUUID)
            // A climb that cannot be read is shown as "?".
            val climbName = if (climb == null) "?" else climb.name
            name.text = climbName

            val grade = AllServices.readDifficultyGrade((ascent.item as Ascent).difficulty)
            // The route name is used only for a known route climb; an unknown climb falls back to
            // the boulder name. A missing grade shows "?". The trailing space separates the grade
            // from the angle text.
            val gradeName = grade?.let { if (climb != null && climb.isRoute) it.routeName else it.boulderName } ?: "?"
            difficulty.text = "$gradeName "

            val showBenchmarks = AllServices.displayBenchmarks(requireContext())
            // The benchmark icon needs both the display setting and the ascent's benchmark flag.
            benchmark.visibility = if (showBenchmarks && (ascent.item as Ascent).isBenchmark) View.VISIBLE else View.GONE

            // Each star fills once quality reaches its index: quality 0 leaves all three empty, 2
            // fills the first two, and 3 or more fills all three.
            val quality = (ascent.item as Ascent).quality
            val first = quality < 1
            val second = quality < 2
            val third = quality < 3
            firstStar.setImageResource(if (first) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            secondStar.setImageResource(if (second) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            thirdStar.setImageResource(if (third) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            // The tint is reapplied to all three stars on every bind.
            firstStar.setColorFilter(starColor)
            secondStar.setColorFilter(starColor)
            thirdStar.setColorFilter(starColor)

            // For example, angle 40 mirrored gives " @ 40° mirror".
            angle.text = " @ ${ascent.angle}°" + if (ascent.isMirror) " mirror" else ""

            // Extra Info
            var extraInfo1 = "Flash\u26a1"
            // An attempt record with a nonzero id decides the text. For id 1 it keeps "Flash⚡"
            // unless the ascent's flash is false, which gives "1 try"; any other id uses the
            // attempt's name. Without such a record, the bid display setting decides the text. A
            // flash keeps "Flash⚡". A non-flash with positive session and attempt counts shows the
            // bid count, plus a total line when attemptCount exceeds bidCount. For example,
            // bidCount 3, attemptCount 7 and sessionCount 2 give "3 attempts\n7 attempts total in
            // 2 sessions". Every other case gives an empty string.
            val attempt = AllServices.readAttempt((ascent.item as Ascent).attemptId)
            if (attempt != null && attempt.id != 0) {
                if (attempt.id == 1) {
                    if (!(ascent.item as Ascent).flash) {
                        extraInfo1 = "1 try"
                    }
                } else {
                    extraInfo1 = attempt.name
                }
            } else if (AllServices.displayBids(requireContext())) {
                val item = ascent.item as Ascent
                if (!item.flash) {
                    if (item.sessionCount > 0 && item.attemptCount > 0) {
                        extraInfo1 = item.bidCount.toString() + " " + (if (item.bidCount > 1) "attempts" else "attempt")
                        if (item.attemptCount > item.bidCount) {
                            extraInfo1 += "\n" + item.attemptCount + " " + (if (item.attemptCount > 1) "attempts" else "attempt") + " total in " + item.sessionCount + " " + (if (item.sessionCount > 1) "sessions" else "session")
                        }
                    } else {
                        extraInfo1 = ""
                    }
                }
            } else {
                extraInfo1 = ""
            }
            // An empty string hides the view instead of leaving a blank line.
            if (extraInfo1 != "") {
                extraInfo.text = extraInfo1
                extraInfo.visibility = View.VISIBLE
            } else {
                extraInfo.visibility = View.GONE
            }

            // An empty comment hides the comment view.
            val blank = ascent.comment.length < 1
            if (blank) {
                comment.visibility = View.GONE
            } else {
                comment.text = ascent.comment
                comment.visibility = View.VISIBLE
            }
            if (labelList != null) {
                // Circuit details are read only for the user's own entries; any other entry passes
                // an empty list.
                if (isOwn) {
                    val circuitDetails = AllServices.readCircuitDetails(ascent.climbUUID)
                    populateCircuitChips(labelList, circuitDetails)
                } else {
                    populateCircuitChips(labelList, emptyList())
                }
            }

            // A listing can group several items. The first is shown and the rest are counted: 3
            // items give "show 2 similar attempts" and 2 items give "show 1 similar attempt".
            val hasExtra = ascent.items.size > 1
            if (hasExtra) {
                val extraCount: Int = ascent.items.size - 1
                val attempts = if (extraCount == 1) "attempt" else "attempts"
                expand.text = "show $extraCount similar $attempts"
                expand.visibility = View.VISIBLE
            } else {
                expand.visibility = View.GONE
            }

            // Show More
            menu.visibility = if (isOwn) View.VISIBLE else View.GONE
        }

        /**
         * Forwards the row index stored at bind time.
         */
        fun onClicked() {
            val position = this.position ?: return
            onEntryClicked(position)
        }

        /**
         * The menu is built fresh on each tap and ownership is checked again at that moment, so it
         * reflects the current session rather than the one seen at bind time. If ownership fails,
         * the popup is still shown, just with no items.
         */
        fun onMoreClicked() {
            val popupMenu = PopupMenu(menu.context, menu)
            val menuItems = popupMenu.getMenu()
            ascent?.let { ascent ->
                val session = AllServices.readSession()
                val isOwn = session?.userId != null && session.userId == ascent.userID
                if (isOwn) {
                    menuItems.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit)
                    menuItems.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete)
                }
            }
            popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem -> onMenuItemClicked(item) })
            popupMenu.show()
        }

        /**
         * Returns true only for the two ids this holder adds, which marks the click as handled.
         */
        fun onMenuItemClicked(item: MenuItem): Boolean {
            val itemId = item.itemId
            if (itemId == MENU_EDIT) {
                onEditClicked()
                return true
            }
            if (itemId == MENU_DELETE) {
                onDeleteClicked()
                return true
            }
            return false
        }

        /**
         * Acts only when the bound listing's item is an Ascent.
         */
        private fun onEditClicked() {
            val ascent = this.ascent?.item
            if (ascent is Ascent) {
                onEditAscentClicked(ascent)
            }
        }

        private fun onDeleteClicked() {
            val ascent = this.ascent?.item
            if (ascent is Ascent) {
                onDeleteAscentClicked(ascent)
            }
        }

        /**
         * Passes the whole listing, not the single item, so the view model can expand its group.
         */
        fun onExpandClicked() {
            val ascent = this.ascent ?: return
            onExpandListing(ascent)
        }
    }

    /**
     * Holds one bid row's views. It binds the same way AscentViewHolder does, but with no grade,
     * stars, benchmark or extra-info line.
     */
    inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val time: TextView = itemView.findViewById(R.id.time)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val angle: TextView = itemView.findViewById(R.id.angle)
        private val comment: TextView = itemView.findViewById(R.id.comment)
        private val expand: TextView = itemView.findViewById(R.id.expand)
        private val labelList: ViewGroup = itemView.findViewById(R.id.circuit_list)
        private val menu: View = itemView.findViewById(R.id.menu)
        private var position: Int? = null
        private var bid: LogbookListing? = null

        init {
            itemView.setOnClickListener { onClicked() }
            expand.setOnClickListener { onExpandClicked() }
            menu.setOnClickListener { onMoreClicked() }
        }

        fun bindBid(bid: LogbookListing, position: Int) {
            this.position = position
            this.bid = bid
            val climbedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(bid.climbedAt)
            time.text = DateFormat.getTimeInstance().format(climbedAt)
            val session = AllServices.readSession()
            val isOwn = session?.userId != null && session.userId == bid.userID
            
            val climb = AllServices.readClimb(bid.climbUUID)
            val climbName = if (climb == null) "?" else climb.name
            name.text = climbName
            // Angle, mirror flag and bid count share one text view. For example, angle 35 mirrored
            // with 4 bids gives "@ 35° mirror\n4 attempts", and 1 bid gives "1 attempt".
            angle.text = "@ ${bid.angle}°" + (if (bid.isMirror) " mirror" else "") + '\n'.toString() + bid.bidCount + " " + if (bid.bidCount > 1) "attempts" else "attempt"
            val blank = bid.comment.length < 1
            if (blank) {
                comment.visibility = View.GONE
            } else {
                comment.text = bid.comment
                comment.visibility = View.VISIBLE
            }
            // As with ascents, circuit details are read only for the user's own bids.
            if (labelList != null) {
                if (isOwn) {
                    val circuitDetails = AllServices.readCircuitDetails(bid.climbUUID)
                    populateCircuitChips(labelList, circuitDetails)
                } else {
                    populateCircuitChips(labelList, emptyList())
                }
            }

            // Same grouping rule as for ascents: items beyond the first are counted in the expand
            // label.
            val hasExtra = bid.items.size > 1
            if (hasExtra) {
                val extraCount = bid.items.size - 1
                val attempts = if (extraCount == 1) "attempt" else "attempts"
                expand.text = "show $extraCount similar $attempts"
                expand.visibility = View.VISIBLE
            } else {
                expand.visibility = View.GONE
            }

            // Show More
            menu.visibility = if (isOwn) View.VISIBLE else View.GONE
        }

        fun onClicked() {
            val position = this.position ?: return
            onEntryClicked(position)
        }

        /**
         * Built on every tap, with ownership checked again. Edit and Delete are added only for the
         * user's own bids.
         */
        fun onMoreClicked() {
            val popupMenu = PopupMenu(menu.context, menu)
            val menuItems = popupMenu.getMenu()
            bid?.let { bid ->
                val session = AllServices.readSession()
                val isOwn = session?.userId != null && session.userId == bid.userID
                if (isOwn) {
                    menuItems.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit)
                    menuItems.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete)
                }
            }
            popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem -> onMenuItemClicked(item) })
            popupMenu.show()
        }

        /**
         * Returns true only for the two ids this holder adds.
         */
        fun onMenuItemClicked(item: MenuItem): Boolean {
            val itemId = item.getItemId()
            if (itemId == MENU_EDIT) {
                onEditClicked()
                return true
            }
            if (itemId == MENU_DELETE) {
                onDeleteClicked()
                return true
            }
            return false
        }

        /**
         * Acts only when the bound listing's item is a Bid.
         */
        private fun onEditClicked() {
            val bid = this.bid?.item
            if (bid is Bid) {
                onEditBidClicked(bid)
            }
        }

        private fun onDeleteClicked() {
            val bid = this.bid?.item
            if (bid is Bid) {
                onDeleteBidClicked(bid)
            }
        }

        fun onExpandClicked() {
            val bid = this.bid ?: return
            onExpandListing(bid)
        }
    }

    /**
     * The chart is configured once, when the holder is created. Each bind only refreshes the three
     * counts and the difficulty bars from the view model. A null count shows as an empty string.
     */
    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val sessions: TextView = view.findViewById(R.id.sessions)
        private val ascents: TextView = view.findViewById(R.id.ascents)
        private val climbs: TextView = view.findViewById(R.id.climbs)
        private val difficultyChart: BarChart = view.findViewById(R.id.difficulty_chart)
        init {
            val context = requireContext()
            configDifficultyChart(difficultyChart, context)
        }
        fun bind() {
            sessions.text = viewModel.sessionCount?.toString() ?: ""
            ascents.text = viewModel.ascentCount?.toString() ?: ""
            climbs.text = viewModel.climbCount?.toString() ?: ""
            val difficultyBars = viewModel.difficultyBars
            val context = requireContext()
            setDifficultyChartData(difficultyChart, difficultyBars, false, context)
        }
    }

    private inner class SessionSummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.label)
        /**
         * Shows only the summary's date text as the label.
         */
        fun bindSummary(sessionSummary: WorkoutSummary) {
            label.text = sessionSummary.date
        }
    }

    /**
     * The spinner shows only while LOADING and the error only on FAILED. In the LOADED state both
     * are hidden, so the footer takes no visible space.
     */
    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val spinner: ProgressBar = view.findViewById(R.id.spinner)
        private val error: TextView = view.findViewById(R.id.error)
        fun bind() {
            spinner.visibility = if (viewModel.state.value == LogbookViewModel.State.LOADING) View.VISIBLE else View.GONE
            error.visibility = if (viewModel.state.value == LogbookViewModel.State.FAILED) View.VISIBLE else View.GONE
        }
    }

    private inner class LogbookAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // For example, 10 rows give 12 positions: 0 is the header, 1 to 10 are rows and 11 is
            // the footer. With no rows there are still 2 positions, the header and the footer.
            return viewModel.rowsCount() + 2 // +1 for the header and +1 for the footer
        }

        /**
         * The first position is always the header and the last always the footer. Any other
         * position maps to row index position - 1. A missing row, or a row whose type has no
         * holder, throws instead of returning a fallback type.
         */
        override fun getItemViewType(position: Int): Int {
            if (position < 1) {
                return HOLDER_HEADER
            }
            if (position >= itemCount - 1) {
                return HOLDER_FOOTER
            }
            val index = position - 1
            val row = viewModel.row(index)
                ?: throw RuntimeException("LogbookAdaptor: getItemViewType: Could not load logbook entry for index ${index}.")
            if (row is WorkoutSummary) {
                return HOLDER_SESSION_SUMMARY
            }
            if (row is LogbookListing) {
                if (row.item is Ascent) {
                    return HOLDER_ASCENT
                }
                if (row.item is Bid) {
                    return HOLDER_BID
                }
            }
            throw RuntimeException("LogbookAdaptor: getItemViewType: Could not determine view type for position ${position}.")
        }

        /**
         * Inflates a layout for each view type; a view type not listed throws.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == HOLDER_HEADER) {
                val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.logbook_header, viewGroup, false)
                HeaderViewHolder(view)
            } else if (viewType == HOLDER_SESSION_SUMMARY) {
                val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_header, viewGroup, false)
                SessionSummaryViewHolder(view)
            } else if (viewType == HOLDER_ASCENT) {
                val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_ascent, viewGroup, false)
                AscentViewHolder(view)
            } else if (viewType == HOLDER_BID) {
                val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_bid, viewGroup, false)
                BidViewHolder(view)
            } else if (viewType == HOLDER_FOOTER) {
                val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.logbook_footer, viewGroup, false)
                FooterViewHolder(view)
            } else {
                throw RuntimeException("LayoutAdaptor: onCreateViewHolder: There is no type that matches the type ${viewType}.")
            }
        }

        /**
         * Header and footer read the view model themselves. Every other holder gets the row at
         * position - 1. If the holder and row types disagree, the method returns without binding,
         * so the holder keeps its previous content.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bind()
                return
            }
            if (holder is FooterViewHolder) {
                holder.bind()
                return
            }
            // Row indices are offset by one because the header takes position 0.
            val index = position - 1
            val row = viewModel.row(index)
                ?: throw RuntimeException("LogbookAdaptor: onBindViewHolder: Could not load logbook entry for index ${index}.")
            if (holder is SessionSummaryViewHolder) {
                if (row is WorkoutSummary) {
                    holder.bindSummary(row)
                }
                return
            }
            if (holder is AscentViewHolder) {
                if (row is LogbookListing && row.item is Ascent) {
                    // The holder receives the row index, not the adapter position. onEntryClicked
                    // passes this index to viewModel.select(), and update() later adds one for the
                    // header before passing the selected position to scrollToPosition.
                    holder.bindAscent(row, index)
                }
                return
            }
            if (holder is BidViewHolder) {
                if (row is LogbookListing && row.item is Bid) {
                    holder.bindBid(row, index)
                }
                return
            }
            // Reached only by a holder type that none of the checks above matched.
            throw RuntimeException("LogbookAdaptor: onBindViewHolder: Holder of unknown type or holder logbook entry type mismatch.")
        }
    }
}
