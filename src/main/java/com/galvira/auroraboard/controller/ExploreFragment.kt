/*
 * Runs the explore screen, where a search box and a row of type tabs send the query and the result
 * type to ExploreViewModel, which loads matching results. A LiveData observer on the view model's
 * state redraws the whole list and toggles the spinner and the failure message. The adapter keeps
 * no copy of the data and reads viewModel.results directly, picking one of three row layouts by
 * the class of each result. Tapping a row hides the keyboard and navigates with an argument bundle
 * for that result. onResume starts the first load once, guarded by the view model's
 * requiresDataLoad flag.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.ExploreCircuitResult
import com.galvira.auroraboard.model.ExploreClimbResult
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout

class ExploreFragment : Fragment() {
    /**
     * Order matters because onTabSelected maps a tab's position straight back into this list. The
     * All entry has a null type, so its tab is the one preselected when viewModel.type is null.
     */
    private val segments = listOf(
        Segment("All",      null),
        Segment("Climbers", "user"),
        Segment("Climbs",   "climb"),
        Segment("Circuits", "circuit")
    )

    /**
     * Built on first access, which is the observe call in onCreate, and scoped to this fragment
     * through ViewModelProvider, so it outlives view recreation.
     */
    internal val viewModel: ExploreViewModel by lazy {
        Log.d("<AuroraBoard>", "<ExploreFragment> lazy viewModel BEGIN")
        val factory = ExploreViewModel.Factory()
        ViewModelProvider(this, factory).get(ExploreViewModel::class.java)
    }

    private lateinit var spinner: ProgressBar
    private lateinit var failure: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Created once per fragment and reattached to each new RecyclerView; it holds no results of
     * its own.
     */
    private val adapter = ExploreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<ExploreFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)
        // The fragment is the lifecycle owner, so updates are delivered only while it is at least
        // started, after onCreateView has set spinner and failure.
        viewModel.state.observe(this) { _ -> update() }
        Log.d("<AuroraBoard>", "<ExploreMasterFragment><onCreate> END")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("<AuroraBoard>", "<ExploreFragment><onCreateView> BEGIN")
        val view = inflater.inflate(R.layout.fragment_explore, container, false)

// — 1) Install the toolbar —
        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))

        // EDIT TEXT
        view.findViewById<EditText>(R.id.search_input).apply {
            // The previous query is restored before the watcher is attached, so this setText does
            // not trigger a new exploreQuery.
            setText(viewModel.query)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
                override fun afterTextChanged(p0: Editable?) {
                    // Each edit sends the trimmed text, so "  rock " and "rock" give the same
                    // query.
                    val query = text.toString().trim()
                    viewModel.exploreQuery(query)
                }
            })
            // Only the Done action is consumed, by hiding the keyboard; any other action returns
            // false and falls through to default handling.
            setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    clearFocusedTextEdit()
                    true
                } else false
            }
        }

        // TAB LAYOUT
        view.findViewById<TabLayout>(R.id.tabs).apply {
            segments.forEach { seg ->
                val tab = newTab().apply { text = seg.displayName }
                // A tab starts selected when its segment type equals the view model's current
                // type, e.g. type "climb" selects Climbs; the listener is added afterwards, so
                // this does not call exploreType.
                val currentType = viewModel.type
                addTab(tab, seg.type == currentType)
            }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        clearFocusedTextEdit()
                        // Tab position indexes segments directly; position 2 gives Climbs with
                        // type "climb".
                        val seg = segments[it.position]
                        viewModel.exploreType(seg.type)
                    }
                }
                override fun onTabUnselected(p0: TabLayout.Tab?) {
                }
                override fun onTabReselected(p0: TabLayout.Tab?) {
                }
            })
        }

        // SPINNER AND FAILURE MESSAGE
        spinner = view.findViewById(R.id.spinner)
        failure = view.findViewById(R.id.failure)

        // EXPLORE RECYCLER VIEW
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            // Rows differ in layout and height, so the list's size is not declared fixed.
            setHasFixedSize(false)
            // The layout manager is also kept in the fragment's own field.
            layoutManager = LinearLayoutManager(requireContext()).also { this@ExploreFragment.layoutManager = it }
            adapter = this@ExploreFragment.adapter
            // Touching the list dismisses the keyboard; returning false lets scrolling and row
            // clicks proceed normally.
            setOnTouchListener { _, _ ->
                clearFocusedTextEdit()
                false
            }
        }
        Log.d("<AuroraBoard>", "<ExploreFragment><onCreateView> END")
        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<ExploreFragment><onResume> BEGIN")
        super.onResume()
        // Redraws from the current state first, so a list already loaded shows straight away on
        // return.
        update()

        // The flag is cleared before load() so resuming again does not start a second load.
        if (viewModel.requiresDataLoad) {
            viewModel.requiresDataLoad = false
            viewModel.load()
        }

        Log.d("<AuroraBoard>", "<ExploreFragment><onResume> END")
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<ExploreFragment><update> BEGIN State is ${viewModel.state.value}")
        // Every state change refreshes the entire list rather than individual rows.
        adapter.notifyDataSetChanged()
        spinner.visibility = if (viewModel.state.value == ExploreViewModel.State.LOADING) View.VISIBLE else View.GONE
        failure.visibility = if (viewModel.state.value == ExploreViewModel.State.FAILED) View.VISIBLE else View.GONE
        Log.d("<AuroraBoard>", "<ExploreFragment><update> END")
    }

    /**
     * Uses the list's window token to hide the keyboard, then moves focus to the list so the
     * search field no longer holds it; recyclerView must already be set, which onCreateView
     * ensures.
     */
    private fun clearFocusedTextEdit() {
        val view = recyclerView
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        view.requestFocus()
    }

    private inner class ExploreAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.results.count()
        }

        /**
         * The row type comes from the result's class: Profile gives HOLDER_USER,
         * ExploreClimbResult HOLDER_CLIMB, ExploreCircuitResult HOLDER_CIRCUIT; any other class
         * throws.
         */
        override fun getItemViewType(position: Int): Int {
            val result = viewModel.results[position]
            return if (result is Profile) HOLDER_USER else if (result is ExploreClimbResult) HOLDER_CLIMB else if (result is ExploreCircuitResult) HOLDER_CIRCUIT else throw RuntimeException("ExploreAdapter: getItemViewType: Could not determine view type for position $position.")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == HOLDER_USER) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.explore_user_result, parent, false)
                UserViewHolder(view)
            } else if (viewType == HOLDER_CLIMB) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.explore_climb_result, parent, false)
                ClimbViewHolder(view)
            } else if (viewType == HOLDER_CIRCUIT) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.explore_circuit_result, parent, false)
                CircuitViewHolder(view)
            } else {
                throw RuntimeException("ExploreAdapter: onCreateViewHolder: There is no type that matches the type $viewType.")
            }
        }

        /**
         * Holder and result must be of matching kinds; any mismatch throws rather than binding the
         * wrong row.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val result = viewModel.results[position]
            if (holder is UserViewHolder && result is Profile) {
                holder.bind(result)
            } else if (holder is ClimbViewHolder && result is ExploreClimbResult) {
                holder.bind(result)
            } else if (holder is CircuitViewHolder && result is ExploreCircuitResult) {
                holder.bind(result)
            } else {
                throw RuntimeException("ExploreAdapter: onBindViewHolder: Holder of unknown type or holder result type mismatch.")
            }
        }
    }

    private inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val verified: ImageView = itemView.findViewById(R.id.verified)
        private val description: TextView = itemView.findViewById(R.id.description)

        /**
         * Remembers the bound profile so a click navigates to the right user; it stays null until
         * the first bind.
         */
        private var user: Profile? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(user: Profile) {
            this.user = user
            // Cleared before loading so a recycled row does not keep showing the previous user's
            // avatar.
            avatar.clear()
            avatar.load(user.avatar)
            name.text = user.username
            // isVerified may be null, and null is treated as not verified.
            verified.visibility = if (user.isVerified == true) View.VISIBLE else View.GONE
            // Only the name feeds the details now: name "Ann Lee" shows "Ann Lee", while a null or
            // blank name empties and hides the description.
            val details = ArrayList<String>()
            if (!user.name.isNullOrBlank()) {
                details.add(user.name!!)
            }
            if (details.size > 0) {
                description.text = details.joinToString(" ")
                description.visibility = View.VISIBLE
            } else {
                description.text = ""
                description.visibility = View.GONE
            }
        }

        override fun onClick(v: View?) {
            this.user?.let { user -> onUserClicked(user) }
        }
    }

    private fun onUserClicked(user: Profile) {
        clearFocusedTextEdit()
        // The whole Profile travels to the profile screen inside the argument bundle.
        val args = ProfileFragmentArgs(user).toBundle()
        findNavController().navigate(R.id.explore_user_action, args)
    }

    private inner class ClimbViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val name: TextView = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)

        private var climb: ExploreClimbResult? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(climb: ExploreClimbResult) {
            this.climb = climb
            name.text = climb.name
            // The label defaults to Boulder and becomes Route only when readClimbType returns
            // Route; a null or any other type keeps Boulder.
            var desc = getString(R.string.Boulder)
            AllServices.readClimbType(climb.uuid)?.let { climbType ->
                if (climbType == ClimbType.Route) {
                    desc = getString(R.string.Route)
                }
            }
            // The setter's username is appended after a bullet, giving e.g. "Route • alex"; with
            // no user the label stands alone.
            climb.user?.let { user ->
                desc += " \u2022 ${user.username}"
            }
            description.text = desc
        }

        override fun onClick(v: View?) {
            climb?.let { climb -> onClimbClicked(climb) }
        }
    }

    private fun onClimbClicked(climb: ExploreClimbResult) {
        clearFocusedTextEdit()
        // Only the climb's uuid is passed to the climb screen.
        val args = SimpleClimbFragmentArgs(climb.uuid).toBundle()
        findNavController().navigate(R.id.explore_climb_action, args)
    }

    private inner class CircuitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val name: Chip = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)

        private var circuit: ExploreCircuitResult? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(circuit: ExploreCircuitResult) {
            this.circuit = circuit
            name.text = circuit.name
            // The stored circuit color is mapped to a display color first, and it is passed to
            // setCircuitChipColors with the owner's id and the list item background color.
            val displayColor = mapCircuitColorToDisplayColor(circuit.color)
            val bgColor = ContextCompat.getColor(requireContext(), R.color.listItemBackground)
            setCircuitChipColors(displayColor, circuit.user.id, name, bgColor)
            // Circuit rows always carry a fixed label with the owner's username, e.g. "Circuit •
            // alex".
            description.text = "Circuit \u2022 ${circuit.user.username}"
        }

        override fun onClick(v: View?) {
            circuit?.let { circuit -> onCircuitClicked(circuit) }
        }
    }

    private fun onCircuitClicked(circuit: ExploreCircuitResult) {
        clearFocusedTextEdit()
        // Only the circuit's uuid is passed to the circuit screen.
        val args = CircuitFragmentArgs(circuit.uuid).toBundle()
        findNavController().navigate(R.id.explore_circuit_action, args)
    }
}
