package com.galvira.auroraboard.controller

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.service.AllServices
import java.text.SimpleDateFormat

/**
 * Lists the climbs exhibited on one wall, newest first, a page at a time. Tapping a row opens the
 * climb.
 */
class ExhibitsFragment : Fragment() {

    private val viewModel: ExhibitsViewModel by lazy {
        val args = ExhibitsFragmentArgs.fromBundle(requireArguments())
        ViewModelProvider(this, ExhibitsViewModel.Factory(args.wall)).get(ExhibitsViewModel::class.java)
    }

    private lateinit var swipeRefresh: SwipeRefreshLayout

    private val adapter = ExhibitsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.state.observe(this, Observer { update() })
        viewModel.load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_refreshable_list, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.findViewById<TextView>(R.id.title).text = viewModel.wall.name
        toolbar.findViewById<View>(R.id.username_wrapper).visibility = View.GONE

        // A refresh that does not start (one is already in flight) stops the spinner at once.
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        swipeRefresh.setOnRefreshListener {
            viewModel.refresh()
            update()
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The next page loads when the list stops at its bottom after a scroll down; a pull on
                // a list that fits the screen refreshes it instead.
                if (!recyclerView.canScrollVertically(1) && recyclerView.canScrollVertically(-1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.load()
                }
            }
        })

        return view
    }

    private fun update() {
        // The swipe indicator spins only while in the REFRESHING state.
        if (viewModel.state.value != ExhibitsViewModel.State.REFRESHING) {
            swipeRefresh.isRefreshing = false
        }

        if (viewModel.state.value == ExhibitsViewModel.State.LOADED) {
            adapter.notifyDataSetChanged()
        }

        // The error is cleared once its dialog is shown, so it is shown only once.
        if (viewModel.state.value == ExhibitsViewModel.State.FAILED) {
            simpleAlert(context, message = R.string.Could_not_load_data)
            viewModel.clearError()
        }
    }

    private fun onExhibitClicked(exhibit: Exhibit) {
        val args = SimpleClimbFragmentArgs(exhibit.climbUUID)
        findNavController().navigate(R.id.simple_climb_destination, args.toBundle())
    }

    private inner class ExhibitsAdapter : RecyclerView.Adapter<ExhibitViewHolder>() {
        override fun getItemCount(): Int = viewModel.exhibits.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExhibitViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.explore_climb_result, parent, false)
            return ExhibitViewHolder(view)
        }

        override fun onBindViewHolder(holder: ExhibitViewHolder, position: Int) {
            holder.bind(viewModel.exhibits[position])
        }
    }

    private inner class ExhibitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)
        private val parser by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

        private var exhibit: Exhibit? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(exhibit: Exhibit) {
            this.exhibit = exhibit
            // A climb not in the local database gets an empty name.
            name.text = AllServices.readClimbName(exhibit.climbUUID) ?: ""
            // The time it was shown, as "5 minutes ago"; an unreadable timestamp is shown as is.
            var createdAt = exhibit.createdAt
            if (createdAt.isNotBlank()) {
                val date = try { parser.parse(createdAt) } catch (e: java.text.ParseException) { null }
                if (date != null) {
                    createdAt = DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), 1000).toString()
                }
            }
            description.text = createdAt
        }

        override fun onClick(view: View) {
            exhibit?.let { onExhibitClicked(it) }
        }
    }
}
