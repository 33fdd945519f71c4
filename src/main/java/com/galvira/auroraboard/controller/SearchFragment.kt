/*
 * Presents the climb search filter for the current wall as a scrolling list of rows and keeps that
 * list in step with the filter that AllServices stores for each wall UUID. Every user change
 * follows one path. A slider toggle or a picker result goes to a save method, which reads the
 * stored filter, derives a changed copy and writes it back. Then update() rereads that filter,
 * reloads the matching-climb count through ClimbCountViewModel and redraws every row. The updating
 * flag is shared by update() and onCheckedChanged so that sliders set by update() are not saved
 * back, and picker option lists are parked in ViewModelCache under keys that are collected until
 * the next activity result.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.chip.ChipGroup

/**
 * Acts as the single OnCheckedChangeListener for every slider row; onCheckedChanged tells the
 * sliders apart by comparing the button it receives against the slider fields.
 */
class SearchFragment : Fragment(), OnCheckedChangeListener {

    /**
     * Supplies the wall (its uuid and layoutId) and the angle that every filter read, save and
     * count query in this fragment is keyed on.
     */
    private val viewModel: WallClimbsViewModel by WallClimbsViewModelDelegate()
    /**
     * Created lazily on first access and scoped to this fragment through ViewModelProvider with
     * the ClimbCountViewModel factory, so repeated accesses return the same instance.
     */
    private val climbCountViewModel: ClimbCountViewModel by lazy {
        val factory = ClimbCountViewModel.Factory()
        ViewModelProvider(this, factory)[ClimbCountViewModel::class.java]
    }
    /**
     * Cache keys of option lists handed to ViewModelCache for open pickers; onActivityResult
     * clears every key listed here and empties the set on any result, whether it succeeded or not.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    /**
     * True while update() pushes filter values into the views. Setting isChecked on a slider fires
     * onCheckedChanged, which returns early while this is set, so those programmatic changes are
     * neither saved nor allowed to start a second update().
     */
    private var updating = false

    /**
     * Vertical container that onCreateView fills row by row; the rows appear in the order they are
     * added.
     */
    private lateinit var list: ViewGroup
    private lateinit var climbCount: TextView
    /**
     * Shown in place of climbCount while the count state is LOADING; updateCount keeps exactly one
     * of the two visible.
     */
    private lateinit var climbCountSpinner: ProgressBar
    private lateinit var setterDetail: TextView
    private lateinit var minDifficultyDetail: TextView
    private lateinit var maxDifficultyDetail: TextView
    private lateinit var includeBouldersSlider: SwitchCompat
    private lateinit var includeRoutesSlider: SwitchCompat
    private lateinit var includeEstablishedsSlider: SwitchCompat
    private lateinit var includeProjectsSlider: SwitchCompat
    private lateinit var includeDraftsSlider: SwitchCompat
    private lateinit var includeClimbedClimbsSlider: SwitchCompat
    /**
     * Nullable because its row is built only when AllServices.displayBids is true; update() sets
     * it only through a safe call.
     */
    private var includeAttemptedClimbsSlider: SwitchCompat? = null
    private lateinit var includeUnattemptedClimbsSlider: SwitchCompat
    private lateinit var requireLikeSlider: SwitchCompat
    private lateinit var includeBlockedSlider: SwitchCompat
    private lateinit var requireBetaLinksSlider: SwitchCompat
    private lateinit var requireTallSlider: SwitchCompat
    /**
     * Always inflated and wired, even when its row is not added to the list, so update() can set
     * it without a null check.
     */
    private lateinit var requireBenchmarkSlider: SwitchCompat
    /**
     * These three chip groups show the circuits of the any-of, all-of and none-of circuit filters
     * and are refilled by populateSomeCircuitChips on every update().
     */
    private lateinit var anyOfCircuitUUIDsChipGroup: ChipGroup
    private lateinit var allOfCircuitUUIDsChipGroup: ChipGroup
    private lateinit var noneOfCircuitUUIDsChipGroup: ChipGroup
    private lateinit var sortDetail: TextView

    /**
     * Observes the count state with the fragment itself as lifecycle owner, so each state change
     * reruns updateCount to switch between spinner and number.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called, which provide the
        // Clear item and the Up button handling.
        setHasOptionsMenu(true)

        climbCountViewModel.state.observe(this) {
            updateCount()
        }
    }

    /**
     * Builds the whole form in code. Each run block inflates one row layout (header, detail,
     * slider or chip group), appends it to list, sets its label and keeps a reference to the part
     * that update() later fills. Detail and chip-group rows get click listeners that open pickers,
     * and slider rows register this fragment as their listener. The method ends with update(),
     * which needs every lateinit view to be assigned first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("<AuroraBoard>", "<SearchFragment><onCreateView> BEGIN")

        val view = inflater.inflate(R.layout.fragment_search, container, false)
        list = view.findViewById(R.id.list)


        run {
            // The first row holds the count of climbs that match the filter, together with its
            // loading spinner.
            val listItem = inflater.inflate(R.layout.list_item_climb_count, null)
            list.addView(listItem)
            climbCount  = listItem.findViewById(R.id.detail)
            climbCountSpinner = listItem.findViewById(R.id.spinner)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.SETTER)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, null)
            list.addView(listItem)
            // The listener is on the whole row, so tapping anywhere on it opens the setter picker.
            listItem.setOnClickListener { onSetterNameClicked() }
            listItem.findViewById<TextView>(R.id.label).setText(R.string.Username)
            setterDetail = listItem.findViewById(R.id.detail)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.DIFFICULTY)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, null)
            list.addView(listItem)
            // The minimum and maximum rows open the same kind of grade picker and differ only in
            // their handler.
            listItem.setOnClickListener { onMinDifficultyClicked() }
            listItem.findViewById<TextView>(R.id.label).setText(R.string.MinDifficulty)
            minDifficultyDetail = listItem.findViewById(R.id.detail)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, null)
            list.addView(listItem)
            listItem.setOnClickListener { onMaxDifficultyClicked() }
            listItem.findViewById<TextView>(R.id.label).setText(R.string.MaxDifficulty)
            maxDifficultyDetail = listItem.findViewById(R.id.detail)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            val context = requireContext()
            // The row is added only when AllServices.displayBenchmarks is true, but its label,
            // reference and listener are set either way.
            if (AllServices.displayBenchmarks(context)) list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.RequireBenchmark)
            requireBenchmarkSlider = listItem.findViewById(R.id.slider)
            requireBenchmarkSlider.setOnCheckedChangeListener(this)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.CLIMB_TYPES)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeBoulders)
            includeBouldersSlider = listItem.findViewById(R.id.slider)
            includeBouldersSlider.setOnCheckedChangeListener(this)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeRoutes)
            includeRoutesSlider = listItem.findViewById(R.id.slider)
            includeRoutesSlider.setOnCheckedChangeListener(this)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.STATUS)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeEstablisheds)
            includeEstablishedsSlider = listItem.findViewById(R.id.slider)
            includeEstablishedsSlider.setOnCheckedChangeListener(this)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeProjects)
            includeProjectsSlider = listItem.findViewById(R.id.slider)
            includeProjectsSlider.setOnCheckedChangeListener(this)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeDrafts)
            includeDraftsSlider = listItem.findViewById(R.id.slider)
            includeDraftsSlider.setOnCheckedChangeListener(this)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.LOGBOOK)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeClimbedClimbs)
            includeClimbedClimbsSlider = listItem.findViewById(R.id.slider)
            includeClimbedClimbsSlider.setOnCheckedChangeListener(this)
        }

        // The attempted-climbs row exists only when bids are displayed; otherwise
        // includeAttemptedClimbsSlider stays null for the life of the view.
        if (AllServices.displayBids(requireContext())) {
            run {
                val listItem = inflater.inflate(R.layout.list_item_slider, null)
                list.addView(listItem)
                listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeAttemptedClimbs)
                includeAttemptedClimbsSlider = listItem.findViewById(R.id.slider)
                includeAttemptedClimbsSlider?.setOnCheckedChangeListener(this)
            }
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            // The same slider and filter field are used in both cases and only the label changes:
            // with bids it reads as unattempted, without bids as unclimbed.
            val labelTextId = if (AllServices.displayBids(requireContext())) {
                R.string.IncludeUnattemptedClimbs
            } else {
                R.string.IncludeUnclimbedClimbs
            }
            listItem.findViewById<TextView>(R.id.label).setText(labelTextId)
            includeUnattemptedClimbsSlider = listItem.findViewById(R.id.slider)
            includeUnattemptedClimbsSlider.setOnCheckedChangeListener(this)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.OTHER)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.RequireLike)
            requireLikeSlider = listItem.findViewById(R.id.slider)
            requireLikeSlider.setOnCheckedChangeListener(this)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeBlocked)
            includeBlockedSlider = listItem.findViewById(R.id.slider)
            includeBlockedSlider.setOnCheckedChangeListener(this)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.RequireBetaLinks)
            requireBetaLinksSlider = listItem.findViewById(R.id.slider)
            requireBetaLinksSlider.setOnCheckedChangeListener(this)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.RequireTall)
            requireTallSlider = listItem.findViewById(R.id.slider)
            requireTallSlider.setOnCheckedChangeListener(this)
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.CIRCUITS)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_chip_group, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).text = getString(R.string.Any_of)
            // The any-of, all-of and none-of rows differ only in label, chip group field and click
            // handler, and each handler picks its own request code and title.
            anyOfCircuitUUIDsChipGroup = listItem.findViewById(R.id.circuit_list)
            // Make circuits clickable to support clicking anywhere in the list item.
            listItem.setOnClickListener { onAnyOfCircuitUUIDsClicked() }
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_chip_group, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).text = getString(R.string.All_of)
            allOfCircuitUUIDsChipGroup = listItem.findViewById(R.id.circuit_list)
            // Make circuits clickable to support clicking anywhere in the list item.
            listItem.setOnClickListener { onAllOfCircuitUUIDsClicked() }
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_chip_group, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).text = getString(R.string.None_of)
            noneOfCircuitUUIDsChipGroup = listItem.findViewById(R.id.circuit_list)
            // Make circuits clickable to support clicking anywhere in the list item.
            listItem.setOnClickListener { onNoneOfCircuitUUIDsClicked() }
        }

        run {
            val listItem = inflater.inflate(R.layout.list_item_header, null)
            list.addView(listItem)
            listItem.findViewById<TextView>(R.id.label).setText(R.string.SORT)
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, null)
            list.addView(listItem)
            listItem.setOnClickListener { onSortClicked() }
            listItem.findViewById<TextView>(R.id.label).setText(R.string.Order)
            sortDetail = listItem.findViewById(R.id.detail)
        }

        Log.d("<AuroraBoard>", "<SearchFragment><onCreateView> Calling update.")
        // First fill of every row from the stored filter; this call also starts the first count
        // load.
        update()

        Log.d("<AuroraBoard>", "<SearchFragment><onCreateView> END")
        return view
    }

    companion object {

        /**
         * Stores the given key in the fragment arguments under "viewModelCacheKey" as a
         * Serializable; no other argument is set.
         */
        fun newInstance(viewModelCacheKey: String): Fragment {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putSerializable("viewModelCacheKey", viewModelCacheKey)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Adds the fragment_search menu, whose clear item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.fragment_search, menu)
    }

    /**
     * Reads the state and the count directly from climbCountViewModel, so it gives the same result
     * whether it is called from the observer or from update().
     */
    private fun updateCount() {
        // If loading, show the spinner and hide the count. Otherwise, hide the spinner and show the count.
        if (climbCountViewModel.state.value == ClimbCountViewModel.State.LOADING) {
            climbCount.visibility = View.GONE
            climbCountSpinner.visibility = View.VISIBLE
        } else {
            climbCountSpinner.visibility = View.GONE
            // A null count shows "-" and a count of 42 shows "42".
            climbCount.text = climbCountViewModel.count?.toString() ?: "-"
            climbCount.visibility = View.VISIBLE
        }
    }

    /**
     * Rereads the stored filter for the wall and pushes it into every view. It first starts a
     * count reload with the full filter, then fills the setter, difficulty, slider, circuit and
     * sort rows. It returns at once if an update is already running, and the flag is cleared only
     * at the end, so slider changes fired in between are ignored by onCheckedChanged.
     */
    private fun update() {
        Log.d("<AuroraBoard>", "<SearchFragment><update> BEGIN")

        if (updating) {
            Log.d("<AuroraBoard>", "<SearchFragment><update> END Already updating. Bailing out!")
            return
        }
        updating = true

        // The stored filter is the only source of the values shown; the views are never read back,
        // only overwritten from this object.
        val filter = AllServices.readWallClimbFilter(viewModel.wall.uuid)

        // listed is always true here, and displayBids comes from the current setting rather than
        // from the filter. Each call starts a new load, and its state changes reach updateCount
        // through the observer set up in onCreate.
        climbCountViewModel.load(
            wall = viewModel.wall,
            angle = viewModel.angle,
            listed = true,
            climbName = filter.climbName,
            setterName = filter.setterName,
            difficultyMin = filter.minDifficulty,
            difficultyMax = filter.maxDifficulty,
            includeBoulders = filter.includeBoulders,
            includeRoutes = filter.includeRoutes,
            includeEstablisheds = filter.includeEstablisheds,
            includeProjects = filter.includeProjects,
            includeDrafts = filter.includeDrafts,
            includeClimbedClimbs = filter.includeClimbedClimbs,
            includeAttemptedClimbs = filter.includeAttemptedClimbs,
            includeUnattemptedClimbs = filter.includeUnattemptedClimbs,
            requireLike = filter.requireLike,
            includeBlocked = filter.includeBlocked,
            requireBetaLinks = filter.requireBetaLinks,
            requireTall = filter.requireTall,
            requireBenchmark = filter.requireBenchmark,
            anyOfCircuitUUIDs = filter.anyOfCircuitUUIDs,
            allOfCircuitUUIDs = filter.allOfCircuitUUIDs,
            noneOfCircuitUUIDs = filter.noneOfCircuitUUIDs,
            displayBids = AllServices.displayBids(requireContext()),
        )

        // Also called directly, so the spinner shows at once if load() has already set LOADING,
        // without waiting for the observer.
        updateCount()

        // May be null when the fragment is not attached; the texts are then still set, but their
        // colours are left unchanged.
        val context = context

        // An unset value reads as "none" in the greyStar colour, and a set value shows in the
        // listItemAccessory colour. The difficulty and sort rows below follow the same pattern.
        filter.setterName.let {
            if (it == null) {
                setterDetail.text = getText(R.string.none)
                if (context != null) setterDetail.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
            } else {
                setterDetail.text = it
                if (context != null) setterDetail.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
        }

        // A stored difficulty for which readDifficultyGrade finds no grade is shown as none, the
        // same as no difficulty. A found grade shows two lines: the boulder name above the route
        // name.
        filter.minDifficulty.let {
            val difficultyGrade =
                if (it == null) {
                    null
                } else {
                    AllServices.readDifficultyGrade(it)
                }

            if (difficultyGrade == null) {
                minDifficultyDetail.text = getText(R.string.none)
                if (context != null) minDifficultyDetail.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
            } else {
                minDifficultyDetail.text = "${difficultyGrade.boulderName}\n${difficultyGrade.routeName}"
                if (context != null) minDifficultyDetail.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
        }

        filter.maxDifficulty.let {
            val difficultyGrade =
                if (it == null) {
                    null
                } else {
                    AllServices.readDifficultyGrade(it)
                }

            if (difficultyGrade == null) {
                maxDifficultyDetail.text = getText(R.string.none)
                if (context != null) maxDifficultyDetail.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
            } else {
                maxDifficultyDetail.text = "${difficultyGrade.boulderName}\n${difficultyGrade.routeName}"
                if (context != null) maxDifficultyDetail.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
        }

        // Each assignment fires onCheckedChanged, which returns early because updating is true.
        includeBouldersSlider.isChecked = filter.includeBoulders
        includeRoutesSlider.isChecked = filter.includeRoutes
        includeEstablishedsSlider.isChecked = filter.includeEstablisheds
        includeProjectsSlider.isChecked = filter.includeProjects
        includeDraftsSlider.isChecked = filter.includeDrafts

        includeClimbedClimbsSlider.isChecked = filter.includeClimbedClimbs
        // Safe call: the slider is null when bids are not displayed.
        includeAttemptedClimbsSlider?.isChecked = filter.includeAttemptedClimbs
        includeUnattemptedClimbsSlider.isChecked = filter.includeUnattemptedClimbs

        requireLikeSlider.isChecked = filter.requireLike
        includeBlockedSlider.isChecked = filter.includeBlocked
        requireBetaLinksSlider.isChecked = filter.requireBetaLinks
        requireTallSlider.isChecked = filter.requireTall
        requireBenchmarkSlider.isChecked = filter.requireBenchmark

        // The circuit details are read once and shared by all three chip groups.
        val circuitDetails = AllServices.readCircuitDetails()

        populateSomeCircuitChips(anyOfCircuitUUIDsChipGroup, circuitDetails, filter.anyOfCircuitUUIDs)
        populateSomeCircuitChips(allOfCircuitUUIDsChipGroup, circuitDetails, filter.allOfCircuitUUIDs)
        populateSomeCircuitChips(noneOfCircuitUUIDsChipGroup, circuitDetails, filter.noneOfCircuitUUIDs)

        filter.sort.let {
            if (it == null) {
                sortDetail.text = getText(R.string.none)
                if (context != null) sortDetail.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
            } else {
                // mapSort turns the stored sort key into the text shown on the row, the same
                // mapping used for the sort picker captions.
                sortDetail.text = mapSort(it, resources)
                if (context != null) sortDetail.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
        }

        // Only after every view has been set may slider changes be saved again.
        updating = false

        Log.d("<AuroraBoard>", "<SearchFragment><update> END")
    }

    /**
     * Opens SinglePickerFragment as a dialog for the difficulty and sort rows. The options travel
     * through ViewModelCache rather than the arguments: only their cache key is passed, and that
     * key is recorded so onActivityResult can drop the cached list.
     */
    private fun showSinglePicker(title: String, options: ArrayList<SinglePickerOption>, currentValue: String?, requestCode: Int, clearButtonText: String?) {
        val viewModelCacheKey = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(viewModelCacheKey)

        val fragment = SinglePickerFragment.newInstance(title, viewModelCacheKey, currentValue, clearButtonText)
        // Registers this fragment as the dialog's target with the request code, which is what
        // onActivityResult later branches on.
        fragment.setTargetFragment(this, requestCode)
        // When fragmentManager is null nothing is shown, although the cache key has already been
        // recorded.
        fragmentManager?.let { fragment.show(it, "SinglePickerFragment") }
    }

    /**
     * Unlike the difficulty and sort pickers, this one starts SinglePickerActivity for a result.
     * It passes the current setter as the preselected value, the clear label and a final true
     * flag.
     */
    private fun onSetterNameClicked() {
        val wall = viewModel.wall

        val filter = AllServices.readWallClimbFilter(wall.uuid)

        // Setters are sorted by username. Each option uses the username as both value and caption,
        // with the setter's climb count as its third field.
        val sortedSetters = AllServices.readSetters(wall, true).sortedBy { it.username }
        val options = ArrayList<SinglePickerOption>()

        for (setter in sortedSetters) {
            options.add(SinglePickerOption(setter.username, setter.username, "${setter.countOfClimbs}"))
        }

        val viewModelCacheKey = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(viewModelCacheKey)

        // Throws rather than start the activity without a context.
        val context = this.context ?: throw NullPointerException("SearchFragment: onSetterNameClicked: context is null. " + "Cannot start activity.")
        startActivityForResult(SinglePickerActivity.newStartIntent(context, getString(R.string.Setter), viewModelCacheKey, filter.setterName, getString(R.string.clear), true), REQUEST_SETTER_NAME)
    }

    /**
     * Each listed grade becomes an option whose value is the difficulty number as text, so 16
     * becomes "16", and whose caption is the boulder name above the route name. onActivityResult
     * turns the chosen value back into an Int.
     */
    private fun onMinDifficultyClicked() {
        val wallUUID = viewModel.wall.uuid

        val options = ArrayList<SinglePickerOption>()

        AllServices.readListedDifficultyGrades().forEach {
            val difficulty = it.difficulty
            val caption = "${it.boulderName}\n${it.routeName}"
            options.add(SinglePickerOption(difficulty.toString(), caption))
        }

        val filter = AllServices.readWallClimbFilter(wallUUID)

        // The current minimum, or null when none is set, is passed as the preselected value, along
        // with a clear label.
        showSinglePicker(getString(R.string.MinDifficulty), options, filter.minDifficulty?.toString(), REQUEST_MIN_DIFFICULTY, getString(R.string.clear))

    }

    /**
     * Builds the same options as the minimum picker; only the title, current value and request
     * code differ.
     */
    private fun onMaxDifficultyClicked() {
        val wallUUID = viewModel.wall.uuid

        val options = ArrayList<SinglePickerOption>()

        AllServices.readListedDifficultyGrades().forEach {
            val difficulty = it.difficulty
            val caption = "${it.boulderName}\n${it.routeName}"
            options.add(SinglePickerOption(difficulty.toString(), caption))
        }

        val filter = AllServices.readWallClimbFilter(wallUUID)

        showSinglePicker(getString(R.string.MaxDifficulty), options, filter.maxDifficulty?.toString(), REQUEST_MAX_DIFFICULTY, getString(R.string.clear))

    }

    /**
     * Handles every slider. While update() runs it does nothing. Otherwise it matches the slider
     * that fired by reference, its save method writes the new value to the stored filter, and
     * update() then redraws all rows and reloads the count.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        Log.d("<AuroraBoard>", "<SearchFragment><onCheckChanged> BEGIN")

        if (updating) {
            Log.d("<AuroraBoard>", "<SearchFragment><onCheckChanged> Currently updating. Bailing out!")
            return
        }

        if (buttonView == includeBouldersSlider) {
            saveIncludeBoulders(isChecked)
        }
        if (buttonView == includeRoutesSlider) {
            saveIncludeRoutes(isChecked)
        }

        if (buttonView == includeEstablishedsSlider) {
            saveIncludeEstablisheds(isChecked)
        }
        if (buttonView == includeProjectsSlider) {
            saveIncludeProjects(isChecked)
        }
        // Boulders, routes, establisheds and projects are checked as separate ifs, and the rest as
        // one else-if chain; either way each slider matches at most one branch.
        if (buttonView == includeDraftsSlider) {
            saveIncludeDrafts(isChecked)
        } else if (buttonView == includeClimbedClimbsSlider) {
            saveIncludeClimbedClimbs(isChecked)
        } else if (buttonView == includeAttemptedClimbsSlider) {
            saveIncludeAttemptedClimbs(isChecked)
        } else if (buttonView == includeUnattemptedClimbsSlider) {
            saveIncludeUnattemptedClimbs(isChecked)
        } else if (buttonView == requireLikeSlider) {
            saveRequireLike(isChecked)
        } else if (buttonView == includeBlockedSlider) {
            saveIncludeBlocked(isChecked)
        } else if (buttonView == requireBetaLinksSlider) {
            saveRequireBetaLinks(isChecked)
        } else if (buttonView == requireTallSlider) {
            saveRequireTall(isChecked)
        } else if (buttonView == requireBenchmarkSlider) {
            saveRequireBenchmark(isChecked)
        }

        update()
    }

    /**
     * The current selection is passed as a set, so duplicate UUIDs collapse into one; the picked
     * UUIDs come back from the result intent and are saved as a list.
     */
    private fun showCircuitPickerActivity(requestCode: Int, titleRes: Int, selectedUUIDs: List<String>) {
        startActivityForResult(CircuitPickerActivity.startIntent(titleRes, selectedUUIDs.toSet()), requestCode)
    }

    /**
     * Opens the circuit picker preloaded with the stored any-of UUIDs; the all-of and none-of
     * handlers below do the same for their own lists.
     */
    private fun onAnyOfCircuitUUIDsClicked() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        showCircuitPickerActivity(REQUEST_ANY_OF_CIRCUIT_UUIDS, R.string.Circuits_Any_of, filter.anyOfCircuitUUIDs)
    }

    private fun onAllOfCircuitUUIDsClicked() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        showCircuitPickerActivity(REQUEST_ALL_OF_CIRCUIT_UUIDS, R.string.Circuits_All_of, filter.allOfCircuitUUIDs)
    }

    private fun onNoneOfCircuitUUIDsClicked() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        showCircuitPickerActivity(REQUEST_NONE_OF_CIRCUIT_UUIDS, R.string.Circuits_None_of, filter.noneOfCircuitUUIDs)
    }

    /**
     * Offers eight fixed sort keys, each captioned through mapSort, with the stored key
     * preselected. Unlike the difficulty pickers, it passes null as the clear text.
     */
    private fun onSortClicked() {
        val wallUUID = viewModel.wall.uuid

        val filter = AllServices.readWallClimbFilter(wallUUID)

        val options = ArrayList<SinglePickerOption>()

        listOf("best", "newest", "oldest", "easiest", "hardest", "most_repeats", "least_repeats", "random").forEach {
            options += SinglePickerOption(it, mapSort(it, resources))
        }

        showSinglePicker(getString(R.string.Sort), options, filter.sort, REQUEST_SORT, null)
    }

    /**
     * Receives results from the setter activity, the difficulty and sort dialogs and the three
     * circuit pickers. Cached option lists are dropped before any early return, so a cancelled
     * picker does not leave them cached. After that only RESULT_OK with data is used, and each
     * branch saves one filter field and then calls update().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        // A cancelled result changes nothing; the key cleanup above has already run.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (data == null) {
            return
        }

        if (requestCode == REQUEST_SETTER_NAME) {

            // A missing or non-String value becomes null, and null is saved, which removes the
            // setter filter.
            val value = data.getSerializableExtra("value") as? String
            saveSetterName(value)
            update()

        } else if (requestCode == REQUEST_MIN_DIFFICULTY) {

            val value = data.getSerializableExtra("value") as? String
            // "16" is saved as 16 and a missing value as null; toInt() expects numeric text, and
            // that is what the offered values are.
            saveMinDifficulty(value?.toInt())
            update()

        } else if (requestCode == REQUEST_MAX_DIFFICULTY) {

            val value = data.getSerializableExtra("value") as? String
            saveMaxDifficulty(value?.toInt())
            update()

        } else if (requestCode == REQUEST_ANY_OF_CIRCUIT_UUIDS) {
            // An empty selection is saved as an empty list.
            saveAnyOfCircuitUUIDs(CircuitPickerActivity.selectedUUIDs(data).toList())
            update()

        } else if (requestCode == REQUEST_ALL_OF_CIRCUIT_UUIDS) {
            saveAllOfCircuitUUIDs(CircuitPickerActivity.selectedUUIDs(data).toList())
            update()

        } else if (requestCode == REQUEST_NONE_OF_CIRCUIT_UUIDS) {
            saveNoneOfCircuitUUIDs(CircuitPickerActivity.selectedUUIDs(data).toList())
            update()

        } else if (requestCode == REQUEST_SORT) {

            // Sort is saved only when a value came back; a null result leaves the stored sort
            // unchanged.
            val value = data.getSerializableExtra("value") as? String
            if (value != null) {
                saveSort(value)
                update()
            }
        }
    }

    /**
     * Up ends the activity through onBackPressed and Clear resets the filter, and both report the
     * item as handled; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.clear -> {
                onClearPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Called in this file only from onOptionsItemSelected for the Up button. It finishes the host
     * activity with RESULT_OK and an empty intent.
     */
    private fun onBackPressed() {
        val wallUUID = viewModel.wall.uuid

        // If sorted randomly, shuffle the climbs of the layout
        if (AllServices.readWallClimbFilter(wallUUID).sort == "random") {
            // The shuffle runs before finishing, so it is complete by the time the host activity's
            // result is delivered.
            AllServices.shuffleClimbs(viewModel.wall.layoutId)
        }

        val activity = requireActivity()
        activity.setResult(Activity.RESULT_OK, Intent())
        activity.finish()
    }

    /**
     * Replaces the stored filter with newWithAdvancedDefaults of the current one, then redraws.
     * The sliders change under the updating guard, so nothing is saved a second time.
     */
    private fun onClearPressed() {
        saveDefaults()
        update()
    }

    /**
     * Every save method follows the same read-change-write pattern: it reads the wall's stored
     * filter, derives a copy with one field changed through its newChanging method, and saves that
     * copy under the same wall UUID. Reading the filter again each time keeps fields saved earlier
     * by other methods.
     */
    private fun saveSetterName(setterName: String?) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingSetterName(setterName)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveMinDifficulty(minDifficulty: Int?) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingMinDifficulty(minDifficulty)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveMaxDifficulty(maxDifficulty: Int?) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingMaxDifficulty(maxDifficulty)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    /**
     * Called from onCheckedChanged with the slider's new state.
     */
    private fun saveIncludeBoulders(includeBoulders: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeBoulders(includeBoulders)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveIncludeRoutes(includeRoutes: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeRoutes(includeRoutes)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveIncludeEstablisheds(includeEstablisheds: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeEstablisheds(includeEstablisheds)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveIncludeProjects(includeProjects: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeProjects(includeProjects)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveIncludeDrafts(includeDrafts: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeDrafts(includeDrafts)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveIncludeClimbedClimbs(includeClimbedClimbs: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeClimbedClimbs(includeClimbedClimbs)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    /**
     * Reachable only when bids are displayed, because only then does the attempted slider exist.
     */
    private fun saveIncludeAttemptedClimbs(includeAttemptedClimbs: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeAttemptedClimbs(includeAttemptedClimbs)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveIncludeUnattemptedClimbs(includeUnattemptedClimbs: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeUnattemptedClimbs(includeUnattemptedClimbs)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveRequireLike(requireLike: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingRequireLike(requireLike)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveIncludeBlocked(includeBlocked: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingIncludeBlocked(includeBlocked)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveRequireBetaLinks(requireBetaLinks: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingRequireBetaLinks(requireBetaLinks)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveRequireTall(requireTall: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingRequireTall(requireTall)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveRequireBenchmark(requireBenchmark: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingRequireBenchmark(requireBenchmark)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    /**
     * The circuit lists are replaced whole, not merged with the stored ones.
     */
    private fun saveAnyOfCircuitUUIDs(anyOfCircuitUUIDs: List<String>) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingAnyOfCircuitUUIDs(anyOfCircuitUUIDs)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveAllOfCircuitUUIDs(allOfCircuitUUIDs: List<String>) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingAllOfCircuitUUIDs(allOfCircuitUUIDs)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    private fun saveNoneOfCircuitUUIDs(noneOfCircuitUUIDs: List<String>) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingNoneOfCircuitUUIDs(noneOfCircuitUUIDs)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    /**
     * Takes non-null only; onActivityResult calls it only after checking the picked value.
     */
    private fun saveSort(sort: String) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newChangingSort(sort)
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }

    /**
     * Unlike the other save methods, this one can change many fields at once; which fields is
     * decided by newWithAdvancedDefaults.
     */
    private fun saveDefaults() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID).newWithAdvancedDefaults()
        AllServices.saveWallClimbFilter(wallUUID, filter)
    }
}
