/*
 * Shows one wall's climbs as a paged list, with a name search box, a search-screen button and a
 * toolbar menu for the wall angle, setting a new boulder or route, and jumping to the last viewed
 * climb. Typing updates this wall's stored filter through AllServices and reloads the list from
 * the first page, and scrolling to the end loads the next page. The adaptor draws straight from
 * the view model's summaries and state. Picker, search and set-climb screens report back through
 * onActivityResult by request code. The fullLoad and coveredByClimbFragment flags decide what each
 * onResume reloads.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel

/**
 * Acts as the climb-click listener for its own rows: each ClimbViewHolder is bound with this
 * fragment, so a tap comes back to onClimbClicked.
 */
class WallClimbsMasterFragment : Fragment(), OnClimbClickedListener {

    /**
     * Resolved once, on first use, because lazy caches the value; if no context is attached at
     * that moment the colour is 0 for the rest of the fragment's life.
     */
    private val grey by lazy { context?.let { ContextCompat.getColor(it, R.color.greyStar) } ?: 0 }
    private val yellow by lazy { context?.let { ContextCompat.getColor(it, R.color.yellowStar) } ?: 0 }
    /**
     * Taken from the fragment arguments; the String cast throws if the argument is missing. The
     * same key is handed to the search activity and the detail screen.
     */
    private val viewModelCacheKey by lazy { arguments?.getSerializable("viewModelCacheKey") as String }

    internal val viewModel: WallClimbsViewModel by WallClimbsViewModelDelegate()

    /**
     * True until the first onResume has loaded the first page, so later resumes do not add another
     * page.
     */
    private var fullLoad = true
    /**
     * Set just before navigating to the detail screen, so the next onResume reloads the list and
     * scrolls back to the last viewed climb.
     */
    private var coveredByClimbFragment = false
    /**
     * Keys of view models cached for the angle picker, removed from ViewModelCache when any
     * activity result arrives.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    private lateinit var recyclerView: RecyclerView
    private lateinit var adaptor: WallClimbsMasterFragment.ClimbsAdaptor
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var searchInput: EditText
    private lateinit var searchButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the menu callbacks below, including onPrepareOptionsMenu, are not called
        // for this fragment.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_climbs, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_climbs, container, false).also { view ->
        (this.activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))
        (this.activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        view.findViewById<EditText>(R.id.search_input).apply {
            this@WallClimbsMasterFragment.searchInput = this

            // The text is filled in before the watcher is attached, so prefilling does not trigger
            // a reload or rewrite the filter.
            val existingFilter = AllServices.readWallClimbFilter(viewModel.wall.uuid)
            this.setText(existingFilter.climbName)
            // Every edit rereads the stored filter, replaces only its climb name with the trimmed
            // text (for example, "  crimp " is stored as "crimp") and saves it. It then reloads
            // the list from the first page.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    val textChanged = this@apply.text.toString().trim()
                    val wallUUID = viewModel.wall.uuid
                    val existingFilter = AllServices.readWallClimbFilter(wallUUID)
                    val newFilter = existingFilter.newChangingClimbName(textChanged)
                    AllServices.saveWallClimbFilter(wallUUID, newFilter)

                    reloadListOfClimbsAndUpdateView()
                }
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })
            this.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the Done action is consumed, to hide the keyboard; any other action
                    // returns false and keeps its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        this@WallClimbsMasterFragment.clearFocusedTextEdit()
                        return true
                    }
                    return false
                }
            })
        }

        view.findViewById<ImageButton>(R.id.search_button).apply {
            this@WallClimbsMasterFragment.searchButton = this

            this.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                    onSearchButtonClicked()
                }
            })
        }

        // Kept in a field as well, because scrollToLastViewedClimb needs the visible-position
        // queries of LinearLayoutManager.
        val layoutManager = LinearLayoutManager(activity).also {
            this@WallClimbsMasterFragment.linearLayoutManager = it
        }
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            this@WallClimbsMasterFragment.recyclerView = this
            this@WallClimbsMasterFragment.adaptor = ClimbsAdaptor().also {
                this@WallClimbsMasterFragment.adaptor = it
            }

            setHasFixedSize(false)
            this.layoutManager = layoutManager
            addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int){
                    super.onScrollStateChanged(recyclerView, newState)
                    // A page is requested only when the list cannot scroll further down and
                    // scrolling has stopped, so one fling that reaches the end asks for one load.
                    if(!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        loadMore()
                    }
                }
            })
            this.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, e: MotionEvent?): Boolean {
                    // Touching the list hides the keyboard; returning false leaves the touch to
                    // the list so it still scrolls.
                    this@WallClimbsMasterFragment.clearFocusedTextEdit()
                    return false
                }
            })
            adapter = this@WallClimbsMasterFragment.adaptor
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(viewModel.wall.name)
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> BEGIN")
        super.onResume()
        // Runs on every resume, so the button reflects whatever filter is stored now.
        updateSearchButton()
        // The first page loads only on the first resume; after that, only the reload branches
        // below refresh the list.
        if(this.fullLoad) {
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> Yes a full load is needed.")
            viewDidAppearHelper()
            this.fullLoad = false
        }

        // True only after leaving for the detail screen through onClimbClicked. The list is then
        // reloaded and scrolled, and the flag is reset so a plain resume does nothing more.
        if(this.coveredByClimbFragment) {
            afterClimb()
            this.coveredByClimbFragment = false
        }
        else {
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> No a full load is not needed. Skipping.")
        }
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> END")
    }

    private fun viewDidAppearHelper() {
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><viewDidAppearHelper> BEGIN")
        loadMore()
        updateMenu()
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><viewDidAppearHelper> END")
    }

    /**
     * Asks the view model for the next page, passing the display-bids setting. It then rebuilds
     * the menu, because the forward item depends on which climbs are loaded, and redraws the whole
     * list.
     */
    private fun loadMore() {
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><loadMore> BEGIN")
        viewModel.loadMore(AllServices.displayBids(requireContext()))
        updateMenu()
        adaptor.notifyDataSetChanged()
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><loadMore> END")
    }

    /**
     * Uses the active colour and background only when the stored filter reports an active advanced
     * filter. A null filter falls to the normal style.
     */
    fun updateSearchButton() {
        val currentFilter = AllServices.readWallClimbFilter(viewModel.wall.uuid)

        val (foregroundColor, backgroundDrawable) = if(currentFilter?.isActiveAdvanced() == true) {
            R.color.searchButtonForegroundActive to R.drawable.search_button_background_active
        }
        else {
            R.color.searchButtonForeground to R.drawable.search_button_background
        }

        // Skipped when the fragment has no context.
        this.context?.let { context ->
            searchButton.setColorFilter(ContextCompat.getColor(context, foregroundColor))
            searchButton.background = ContextCompat.getDrawable(context, backgroundDrawable)
        }
    }

    /**
     * Uses the list's window token to hide the keyboard, then moves focus to the list so the
     * search field loses it. It needs onCreateView to have run, since recyclerView is lateinit.
     */
    fun clearFocusedTextEdit() {
        val view = recyclerView
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        view.requestFocus()
    }

    private fun scrollToLastViewedClimb() {
        // A missing index is treated as the first row.
        val i = viewModel.indexOfLastViewedClimb ?: 0
        val lm = linearLayoutManager
        // The list scrolls only when the row is not fully visible. Example: index 20 with rows 3
        // to 9 fully visible puts row 19 at the top, leaving one row above the target.
        if(i < lm.findFirstCompletelyVisibleItemPosition() || lm.findLastCompletelyVisibleItemPosition() < i ){
            linearLayoutManager.scrollToPositionWithOffset(i - 1, 0)
        }
    }

    private fun updateMenu() {
        // Makes the activity rebuild its menu, which calls onPrepareOptionsMenu below.
        this.activity?.invalidateOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val changeAngleButton = menu.findItem(R.id.angle).apply{
            // The current angle becomes the item title; for example, 40 shows as "40°". The item
            // is enabled only for adjustable walls.
            this.title =  "${viewModel.angle}°"
            if(viewModel.wall.isAdjustable) enableMenuItem(this) else disableMenuItem(this)
        }
        menu.findItem(R.id.forward).apply{
            val lastViewedClimbUUID = viewModel.lastViewedClimbUUID
            // Forward is enabled only when a climb has been viewed and that climb is in the loaded
            // list, the same test onForwardClicked applies.
            if(lastViewedClimbUUID != null && viewModel.containsClimb(uuid = lastViewedClimbUUID)) enableMenuItem(this) else disableMenuItem(this)
        }
        menu.findItem(R.id.set_route).also { menuItem ->
            if(AllServices.canSessionUser("set_route")) menuItem.isVisible = true else menuItem.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Home only hides the keyboard, then falls through to super so its normal handling
            // still runs.
            android.R.id.home -> clearFocusedTextEdit()
            R.id.set_boulder -> {
                onSetBoulderClicked()
                return true
            }
            R.id.set_route -> {
                onSetRouteClicked()
                return true
            }
            R.id.angle -> {
                onChangeAngleClicked()
                return true
            }

            R.id.forward -> {
                onForwardClicked()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onChangeAngleClicked() {
        clearFocusedTextEdit()
        val angles = AllServices.readAngles(viewModel.wall.productId)
        // Each angle becomes an option whose value is the number as text and whose label adds a
        // degree sign, for example "40" and "40°".
        val angleOptions = ArrayList<SinglePickerOption>().apply {
            angles.forEach { add(SinglePickerOption("$it", "$it°")) }
        }
        val modelViewKey = ViewModelCache.cacheViewModel(angleOptions)
        // The cached option list is recorded here, so onActivityResult removes it from
        // ViewModelCache whatever the picker returns.
        this.viewModelKeysToClearOnResult.add(modelViewKey)
        val title = getString(R.string.angle)
        val currentValue = "${viewModel.angle}"
        val fragment = SinglePickerFragment.newInstance(title, modelViewKey, currentValue, null)
        // The choice comes back through onActivityResult with REQUEST_ANGLE. With no fragment
        // manager the picker is not shown, but the key stays recorded.
        fragment.setTargetFragment(this, REQUEST_ANGLE)
        fragment.show(this.fragmentManager ?: return, "SinglePickerFragment")
    }

    private fun onSetBoulderClicked() {
        segueToCreateClimb(ClimbType.Boulder)
    }

    private fun onSetRouteClicked() {
        segueToCreateClimb(ClimbType.Route)
    }

    private fun segueToCreateClimb(climbType: ClimbType) {
        clearFocusedTextEdit()
        val context = this.context
            ?: throw NullPointerException("WallClimbsMasterFragment: onSetClimbClicked: context is null. Cannot start set climb activity.")
        val wall = viewModel.wall
        // Hold-count limits of 2 and 35 apply only when the wall's product is not found; otherwise
        // both come from the product.
        var min: Int? = 2
        var max: Int? = 35
        val product = AllServices.readProduct(id = wall.productId)
        if(product != null) {
            min = product.minCountInFrame
            max = product.maxCountInFrame
        }
        val setClimbModelViewKey = ClimbsServices.cacheSetClimbViewModel(
            uuid = null,
            type = climbType,
            name = "",
            description = "",
            placements = arrayListOf(),
            framesCount = 1,
            framesPace =if (climbType == ClimbType.Route) 10000 else 0,
            isDraft =resources.getBoolean(R.bool.climb_save_as_draft),
            wall = wall,
            minCountInFrame = min,
            maxCountInFrame = max,
        )
        // With no cache key there is no view model to hand over, so the set-climb screen is not
        // opened.
        if(setClimbModelViewKey == null) {
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><segueToCreateClimb> Could not cache view model. Bailing out.")
            return
        }
        val intent = SetClimbHoldsActivity.newStartIntent(context, setClimbModelViewKey)
        // A saved climb comes back as REQUEST_SET_CLIMB, with its UUID under "climbUUID".
        startActivityForResult(intent, REQUEST_SET_CLIMB)
    }

    private fun onForwardClicked() {
        clearFocusedTextEdit()
        val lastViewedClimbUUID = viewModel.lastViewedClimbUUID
        // Applies the same check that enables the forward menu item, so a climb that is not loaded
        // is never opened.
        if(lastViewedClimbUUID != null && viewModel.containsClimb(uuid = lastViewedClimbUUID)) this.onClimbClicked(lastViewedClimbUUID)
    }

    private fun onSearchButtonClicked() {
        clearFocusedTextEdit()
        val context = this.context
            ?: throw NullPointerException("WallClimbsMasterFragment: onSearchButtonClicked: context is null. Cannot start search activity.")
        val intent = SearchActivity.newStartIntent(context, this.viewModelCacheKey)
        // The search result is handled before any result-code check in onActivityResult, so the
        // list reloads even if the search screen is cancelled.
        startActivityForResult(intent, REQUEST_SEARCH)
    }

    override fun onClimbClicked(climbUUID: String) {
        clearFocusedTextEdit()
        // If the view model rejects the climb, nothing changes and the flag stays unset.
        if(!viewModel.goToClimb(climbUUID)) return
        this.coveredByClimbFragment = true
        this.findNavController()
            .navigate(
                R.id.wall_climbs_detail_action,
                WallClimbsDetailFragmentArgs(viewModelCacheKey).toBundle()
            )
    }

    internal fun reloadListOfClimbsAndUpdateView() {
        Log.d("<Aurora>", "<WallClimbsMasterFragment><reloadListOfClimbsAndUpdateView> BEGIN")
        // Clearing first drops the loaded pages, so loadMore starts again from the first page
        // under the current filter and angle.
        viewModel.clearCache()
        viewModel.loadMore(AllServices.displayBids(requireContext()))
        updateMenu()
        adaptor.notifyDataSetChanged()
        Log.d("<Aurora>", "<WallClimbsMasterFragment><reloadListOfClimbsAndUpdateView> END")
    }

    private fun afterClimb() {
        reloadListOfClimbsAndUpdateView()
        // The order matters: the reload must finish first so the last viewed climb's index refers
        // to the new list.
        scrollToLastViewedClimb()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> BEGIN requestCode $requestCode")

        // Runs before any request-code check, so picker caches are freed on cancel, failure or
        // success alike.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if(requestCode == REQUEST_SEARCH) {
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> A search was completed!")
            reloadListOfClimbsAndUpdateView()
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> END")
            return
        }

        if(resultCode != Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> END Result is not ok. Bailing out!")
            return
        }

        if(data == null) {
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> END Data is null. Bailing out!")
            return
        }

        if(requestCode == REQUEST_ANGLE) {
            // The picker returns the angle as text under "value"; a missing value throws the
            // exception below, and non-numeric text fails in toInt.
            val angle = (data.getSerializableExtra("value") as? String)?.toInt()
                ?: throw NullPointerException("WallClimbsMasterFragment: onActivityResult: angle value not in extras.")
            viewModel.angle = angle
            reloadListOfClimbsAndUpdateView()
        }
        else if(requestCode == REQUEST_CLIMB) {
            afterClimb()
        }
        else if(requestCode == REQUEST_SET_CLIMB) {
            Log.d("<AuroraBoard>", "<setting><WallClimbsMasterFragment><onActivityResult> A climb was set!")
            val climbUUID = data.getSerializableExtra("climbUUID") as? String
            if(climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><WallClimbsMasterFragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }
            Log.d("<AuroraBoard>", "<setting><WallClimbsMasterFragment><onActivityResult> The climb's UUID is $climbUUID.")
            // The new climb is added to the loaded list before opening it, so goToClimb in
            // onClimbClicked can find it.
            viewModel.addNewlySetClimb(climbUUID)
            onClimbClicked(climbUUID)
        }
        else {
            Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> No matching handler for requestCode $requestCode.")
        }

        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> END")
    }

    private inner class ClimbsAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One row per loaded climb, plus a footer row while more pages may remain. For example,
         * with 25 climbs and not fully loaded, the count is 26 and position 25 is the footer.
         */
        override fun getItemCount(): Int {
            return viewModel.climbSummaries.count() +                                 // climbs
                    if(viewModel.state == WallClimbsViewModel.State.FULLY_LOADED) 0 else 1 // and load more footer
        }

        override fun getItemViewType(position: Int): Int {
            // Only the position just past the last climb is the footer; every other position is a
            // climb.
            if (position == viewModel.climbSummaries.count()) return HOLDER_FOOTER
            return HOLDER_CLIMB
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(viewGroup.context)

            if(viewType == HOLDER_FOOTER) {
                val view = layoutInflater.inflate(R.layout.list_climbs_footer, viewGroup, false)
                return FooterViewHolder(view)
            }

            if(viewType != HOLDER_CLIMB)
                throw RuntimeException("ClimbsAdaptor: onCreateViewHolder: Unknown view type $viewType.")

            val view = layoutInflater.inflate(R.layout.list_climbs_item, viewGroup, false)
            return ClimbViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(holder is FooterViewHolder) {
                holder.bind()
                return
            }

            if(holder !is ClimbViewHolder)
                throw RuntimeException("ClimbsAdaptor: onBindViewHolder: Unknown type of holder.")

            // Only climb holders get here, so the position is always within the loaded summaries.
            val climbSummary = viewModel.climbSummaries[position]
            // The current angle and both star colours are passed on, and this fragment is passed
            // as the click listener.
            holder.bindClimbSummary(requireContext(), climbSummary, viewModel.angle, false, grey, yellow, this@WallClimbsMasterFragment)
        }
    }

    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The footer shows only its fixed layout, so binding does nothing.
         */
        fun bind(){}
    }
}
