/*
 * Shows the user's walls in a RecyclerView and routes list actions: tapping a row opens its
 * climbs, the row menu edits or deletes it, and the FAB starts creating a new wall. A
 * WallsViewModel scoped to this fragment owns the wall summaries and a LiveData state. Every state
 * change calls update, which toggles the spinner, the list and the empty message and refreshes the
 * adapter. Data is loaded on each resume and reloaded after the wizard activity returns RESULT_OK
 * with data. Create and edit both go through WallWizardActivity, told apart by request code, while
 * opening climbs hands a view model over through ViewModelCache by id.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * These are request codes for the wizard activity; onActivityResult matches them, and each one
 * leads to the same reload.
 */
internal const val REQUEST_CREATE_WALL = 14
internal const val REQUEST_EDIT_WALL = 15

/**
 * A fragment to display all the walls of a user and to
 * edit them. If showToolbar == true, the toolbar is set
 * as the activity's support action bar; otherwise it is
 * hidden.
 */
class WallsFragment : Fragment() {

    /**
     * Read only in onCreateView, so it must be set before the view is created for it to take
     * effect.
     */
    var showToolbar = true

    /**
     * Created on first use and scoped to this fragment through ViewModelProvider, so the summaries
     * outlive each view the fragment creates.
     */
    private val viewModel: WallsViewModel by lazy {
        val factory = WallsViewModel.Factory()
        ViewModelProvider(this, factory).get(WallsViewModel::class.java)
    }

    /**
     * These view fields are set in onCreateView and are nullable, so update skips any view that is
     * not set yet.
     */
    private var recyclerView: RecyclerView? = null
    private var spinner: ProgressBar? = null
    private var emptyMessage: View? = null
    /**
     * One adapter per fragment instance; it holds no copy of the data and reads
     * viewModel.wallSummaries on every bind and count.
     */
    private val adapter = Adapter()

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Log.d("<AuroraBoard>", "<WallsFragment><onCreateView> BEGIN")

        // Register an observer for the view model's state.
        viewModel.state.observe(
            viewLifecycleOwner,
            Observer { state ->
                onStateChanged(state)
            })

        // The observer above is tied to viewLifecycleOwner, so each new view gets its own observer
        // and stops receiving states when that view is destroyed.
        val view = inflater.inflate(R.layout.fragment_walls, container, false)

        // Prepare the toolbar.
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        if (showToolbar) {
            (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        } else {
            toolbar.visibility = View.GONE
        }

        // Prepare the recycler.
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Kept in a field so that update can toggle the list's visibility outside this method.
        this.recyclerView = recyclerView

        // Prepare the FAB.
        val fab: FloatingActionButton = view.findViewById(R.id.fab)
        fab.setOnClickListener { onCreateClicked() }

        // Prepare the progress bar.
        spinner = view.findViewById(R.id.spinner)

        // Get the empty message.
        emptyMessage = view.findViewById(R.id.empty_message)

        // Initialize contents.
        update()

        Log.d("<AuroraBoard>", "<WallsFragment><onCreateView> END")
        return view
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<WallsFragment><update> BEGIN")

        // The state may be null before the first load; then neither LOADING nor LOADED matches, so
        // the spinner, list and message are all hidden.
        val state = viewModel.state.value

        // Show the spinner only while loading.
        val isLoading = (state == WallsViewModel.State.LOADING)
        spinner?.visibility = if (isLoading) View.VISIBLE else View.GONE

        // Show the list if loaded, or else hide it.
        val isLoaded = (state == WallsViewModel.State.LOADED)
        // Any state other than LOADED hides both the list and the message, so at most the spinner
        // shows.
        if (isLoaded) {
            // If the list is empty (i.e. the user has not created
            // any walls), then display a message instead.
            if (viewModel.wallSummaries.isEmpty()) {
                // Show the empty message.
                recyclerView?.visibility = View.GONE
                emptyMessage?.visibility = View.VISIBLE
            } else {
                // Show the list of walls.
                emptyMessage?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
            }
            // Notify the adapter of the new data.
            adapter.notifyDataSetChanged()
        } else {
            // Not loaded: hide both the list and the empty message.
            recyclerView?.visibility = View.GONE
            emptyMessage?.visibility = View.GONE
        }

        Log.d("<AuroraBoard>", "<WallsFragment><update> END")
    }

    /**
     * The delivered state is not used here; update reads viewModel.state.value itself.
     */
    private fun onStateChanged(state: WallsViewModel.State) {
        Log.d("<AuroraBoard>", "<WallsFragment><onStateChanged> BEGIN")
        update()
        Log.d("<AuroraBoard>", "<WallsFragment><onStateChanged> END")
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<WallsFragment><onResume> BEGIN")
        super.onResume()
        // The load runs on every resume, including a return from the wall climbs screen, and
        // passes AllServices.displayBids for the current context each time.
        Log.d("<AuroraBoard>", "<WallsFragment><onResume> Will call for model to load.")
        // Ask the view model to load its data.
        viewModel.load(AllServices.displayBids(requireContext()))

        // Clear the view model cache.
        // When the user clicks on a wall row, a view model is
        // put in the cache. When the user returns to this
        // fragment, the cache can be emptied.
        ViewModelCache.clearCaches()
        Log.d("<AuroraBoard>", "<WallsFragment><onResume> END")
    }

    private fun onWallSummaryClicked(wallSummary: WallSummary) {
        // Prepare the wall climbs view model.
        val wall = wallSummary.wall
        // The wall is recorded as recently used before the climbs view model is built for it.
        AllServices.cacheRecentlyUsedWall(wall)
        // Only the returned id travels in the navigation arguments; the view model stays in
        // ViewModelCache until onResume clears it after the user comes back.
        val wallId = ViewModelCache.cacheViewModel(WallClimbsViewModel(wall))
        // Navigate to the wall climbs fragment.
        findNavController().navigate(
            R.id.wall_climbs_action,
            WallClimbsMasterFragmentArgs(wallId).toBundle()
        )
    }

    private fun onCreateClicked() {
        // A null uuid asks the wizard for a new wall; onEditClicked passes the existing wall's
        // uuid instead.
        startActivityForResult(WallWizardActivity.startIntent(null), REQUEST_CREATE_WALL)
    }

    private fun onEditClicked(wallSummary: WallSummary) {
        startActivityForResult(
            WallWizardActivity.startIntent(wallSummary.uuid),
            REQUEST_EDIT_WALL)
    }

    private fun onDeleteClicked(wallSummary: WallSummary) {
        // Reached only after the user confirms in the dialog built by
        // ViewHolder.onConfirmDeleteClicked.
        viewModel.delete(wallSummary)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // We track two things:
        // - Are we editing an existing wall, or creating a new one?
        // - Did editing finish in an OK state or not?
        when (resultCode) {
            Activity.RESULT_OK -> {
                // An OK result without a data Intent is ignored, and the method returns before
                // calling super.
                if (data == null) return
                when (requestCode) {
                    REQUEST_CREATE_WALL -> {
                        Log.d("<AuroraBoard>", "<WallsFragment><onActivityResult> Will reload data.")
                        // Both request codes lead to the same reload: code 14 after creating a
                        // wall and code 15 after editing one each fetch the summaries again.
                        viewModel.reload(AllServices.displayBids(requireContext()))
                    }
                    REQUEST_EDIT_WALL -> {
                        Log.d("<AuroraBoard>", "<WallsFragment><onActivityResult> Will reload data.")
                        viewModel.reload(AllServices.displayBids(requireContext()))
                    }
                }
            }
            // Not OK: nothing to do.
            else -> {
                // Results that are not OK return without calling super.
                return
            }
        }
        // Reached only for RESULT_OK with a non-null data Intent.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.list_item_wall_summary, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val wallSummaries = viewModel.wallSummaries
            // Just in case.
            if (position < 0 || position >= wallSummaries.size) {
                viewHolder.clearWall()
                return
            }
            // Proceed.
            val wallSummary = wallSummaries[position]
            viewHolder.setWall(wallSummary)
        }

        override fun getItemCount(): Int {
            // The count follows the view model's latest summaries after update calls
            // notifyDataSetChanged.
            return viewModel.wallSummaries.size
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Null until setWall runs and again after clearWall; while it is null, the click handlers
         * do nothing.
         */
        private var wallSummary: WallSummary? = null
        private val more: View

        init {
            // The listeners are attached once per holder and read wallSummary when a click
            // happens, so they follow whichever row the holder is bound to at that time.
            itemView.setOnClickListener { onClicked() }

            more = itemView.findViewById(R.id.menu)
            more.setOnClickListener { onMoreClicked() }
        }

        internal fun setWall(wallSummary: WallSummary) {
            this.wallSummary = wallSummary
            itemView.findViewById<TextView>(R.id.title).text = wallSummary.name
            val layoutName = wallSummary.layoutName
            if (layoutName != null) {
                // The subtitle is set in both branches because holders are reused, so a row whose
                // layout name is null must not keep the previous row's text.
                itemView.findViewById<TextView>(R.id.subtitle).text = "Layout: $layoutName"
            } else {
                itemView.findViewById<TextView>(R.id.subtitle).text = ""
            }
            // The count is shown as a plain number.
            itemView.findViewById<TextView>(R.id.count).text = wallSummary.count.toString()
        }

        fun clearWall() {
            wallSummary = null
            // Only the title and subtitle are blanked here; the count view keeps whatever it
            // showed before.
            itemView.findViewById<TextView>(R.id.title).text = ""
            itemView.findViewById<TextView>(R.id.subtitle).text = ""
        }

        internal fun onClicked() {
            val wallSummary = this.wallSummary
            if (wallSummary != null) {
                onWallSummaryClicked(wallSummary)
            }
        }

        internal fun onMoreClicked() {
            val popupMenu = PopupMenu(more.context, more)
            val menu = popupMenu.menu
            // Both items use group 0 and order 0; onMenuItemClicked tells them apart by the item
            // ids MENU_EDIT and MENU_DELETE.
            menu.add(0, MENU_EDIT, 0, R.string.Edit)
            menu.add(0, MENU_DELETE, 0, R.string.Delete)
            popupMenu.setOnMenuItemClickListener { menuItem ->
                onMenuItemClicked(menuItem)
            }
            popupMenu.show()
        }

        internal fun onMenuItemClicked(menuItem: MenuItem): Boolean {
            val itemId = menuItem.itemId
            // Returning true marks the click as handled; any other id returns false.
            when (itemId) {
                MENU_EDIT -> {
                    onEditClicked()
                    return true
                }
                MENU_DELETE -> {
                    onConfirmDeleteClicked()
                    return true
                }
                else -> return false
            }
        }

        private fun onEditClicked() {
            val wallSummary = this.wallSummary
            if (wallSummary != null) {
                this@WallsFragment.onEditClicked(wallSummary)
            }
        }

        private fun onConfirmDeleteClicked() {
            // No dialog is shown if the fragment has no context.
            val context = this@WallsFragment.context ?: return
            val dialog = AlertDialog.Builder(context).create()
            dialog.setTitle(context.getString(R.string.confirm))
            dialog.setMessage(context.getString(R.string.confirm_delete_board_message))
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.Cancel)) { _, _ ->
                // Do nothing, just dismiss the dialog.
            }
            // Only the positive button leads to deletion, first through the holder's
            // onDeleteClicked and then through the fragment's.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.Delete)) { _, _ ->
                onDeleteClicked()
            }
            dialog.show()
        }

        private fun onDeleteClicked() {
            // The summary is read when the button is pressed and is forwarded only if one is
            // bound.
            val wallSummary = this.wallSummary
            if (wallSummary != null) {
                this@WallsFragment.onDeleteClicked(wallSummary)
            }
        }
    }
}
