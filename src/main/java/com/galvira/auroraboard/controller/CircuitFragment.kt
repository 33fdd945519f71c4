/*
 * Shows one circuit as a list whose rows come straight from the view model's items: a header row
 * with the description, then one row per climb. Every change of the view model's state LiveData
 * runs update(), which toggles the loading and saving spinners, attaches the drag-and-swipe helper
 * only while editing, refreshes the title and the options menu, rebinds all rows and shows an
 * alert for each failure state. Menu entries lead to share, edit, reorder, delete and save. Edit
 * and delete open other activities, and an OK result from them either reloads the circuit or
 * leaves this screen. Tapping a climb marks the fragment as covered so that onResume can scroll
 * back to that climb on return.
 */
package com.galvira.auroraboard.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitClimb
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.chip.Chip
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator

// Options menu ids; MENU_SAVE is Menu.FIRST.
internal const val MENU_EDIT = 2
internal const val MENU_DELETE = 3
internal const val MENU_REORDER = 4
internal const val MENU_SHARE = 5

class CircuitFragment: Fragment(), OnClimbClickedListener {
    private val viewModel: CircuitViewModel by CircuitViewModelDelegate()
    /**
     * Resolved lazily on first use; if the fragment has no context at that moment the value is 0,
     * and lazy keeps that 0 from then on.
     */
    private val grey: Int by lazy { context?.let { ContextCompat.getColor(it, R.color.greyStar) } ?: 0 }
    private val yellow: Int by lazy { context?.let { ContextCompat.getColor(it, R.color.yellowStar) } ?: 0 }

    private lateinit var savingSpinner: View
    private lateinit var titleChip: Chip
    private lateinit var usernameView: TextView
    private lateinit var verifiedView: ImageView
    private lateinit var loadingSpinner: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * The adapter reads viewModel.items on every call, so each change to that list needs a
     * matching notify call to keep the rows in step.
     */
    private val adapter = Adapter()

    /**
     * Created in onCreateView and attached or detached only by update(), so reordering works only
     * while the state is EDITING.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * The zero drag and swipe directions given here are replaced per row by getDragDirs and
     * getSwipeDirs below.
     */
    val itemTouchCallback = object: ItemTouchHelper.SimpleCallback(0, 0) {
        override fun getDragDirs(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Rows whose position is below viewModel.magicOffset can't be dragged; with
            // magicOffset 1, position 0 stays fixed while positions 1 and up can move in any
            // direction.
            return if (viewHolder.adapterPosition < viewModel.magicOffset)
                0
            else
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
        }

        override fun getSwipeDirs(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Only a left swipe is allowed, and only on rows at or past magicOffset, which is why
            // onSwiped needs to handle LEFT alone.
            return if (viewHolder.adapterPosition < viewModel.magicOffset)
                0
            else
                ItemTouchHelper.LEFT
        }

        override fun canDropOver(
            recyclerView: RecyclerView,
            current: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Refusing targets below magicOffset keeps a dragged climb from passing above the
            // fixed rows at the top.
            return target.adapterPosition >= viewModel.magicOffset
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition

            Log.d("<AuroraBoard>", "<CircuitFragment><simpleCallback><onMove> fromPosition: $fromPosition, toPosition: $toPosition")

            // The adapter is told first so the row animates, then the view model's list is
            // reordered so the next bind reads the items in the same order as the rows on screen.
            adapter.notifyItemMoved(fromPosition, toPosition)
            viewModel.moveItem(fromPosition, toPosition)

            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            if (direction == ItemTouchHelper.LEFT) {
                val position = viewHolder.adapterPosition
                // The same position is removed from the view model's items, so getItemCount and
                // the bound rows stay in step after the row disappears.
                adapter.notifyItemRemoved(position)
                viewModel.removeItem(position)
            }
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // Paints the error-coloured background and a white trash icon behind a row being
            // swiped left; super then draws the row's own movement.
            RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                .addSwipeLeftBackgroundColor(ContextCompat.getColor(recyclerView.context, R.color.colorError))
                .addSwipeLeftActionIcon(R.drawable.ic_trash_24)
                .setActionIconTint(ContextCompat.getColor(recyclerView.context, android.R.color.white))
                .create()
                .decorate()

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    private inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val descriptionTextView = itemView.findViewById<TextView>(R.id.description)

        fun bind(circuit: Circuit) {
            descriptionTextView.text = circuit.description
        }
    }

    private inner class Adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The list is the view model's items, headers and climbs mixed.
         */
        override fun getItemCount() = viewModel.items.count()

        override fun getItemViewType(position: Int): Int {
            // A Circuit item gets the header layout and a CircuitClimb gets the climb layout; any
            // other item type throws, since no layout exists for it.
            when(val item = viewModel.items[position]) {
                is Circuit -> return HOLDER_HEADER
                is CircuitClimb -> return HOLDER_CLIMB
                else -> throw RuntimeException(
                    "<AuroraBoard><CircuitFragment><Adapter><getItemViewType> " +
                    "Could not determine view type for position $position.")
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(viewGroup.context)

            when(viewType) {
                (HOLDER_HEADER) -> {
                    val view = layoutInflater.inflate(R.layout.list_circuit_header, viewGroup, false)

                    return HeaderViewHolder(view)
                }
                (HOLDER_CLIMB) -> {
                    val view = layoutInflater.inflate(R.layout.list_circuit_climb, viewGroup, false)

                    return ClimbViewHolder(view)
                }
                else -> {
                    throw RuntimeException(
                        "<AuroraBoard><CircuitFragment><Adapter><onCreateViewHolder> " +
                        "Unknown view type $viewType.")
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each branch returns after binding; when the holder's class does not match the item,
            // control falls through to the exception below.
            when(val item = viewModel.items[position]) {
                is Circuit -> {
                    if(holder is HeaderViewHolder) {
                        holder.bind(item)

                        return
                    }
                }
                is CircuitClimb -> {
                    if(holder is ClimbViewHolder) {
                        val climbUUID = item.uuid
                        // The summary and the climb are both looked up by the item's uuid on every
                        // bind.
                        val climbSummary = AllServices.readClimbSummary(climbUUID)
                        val climb = AllServices.readClimb(climbUUID)

                        // If either lookup returns null, the row is left without new data and no
                        // exception is raised.
                        if(climbSummary == null || climb == null)
                            return

                        // A climb with no wall to display is likewise left unbound.
                        val wall = AllServices.giveMeWallToDisplay(climb) ?: return

                        val angle = AllServices.readCurrentAngle(wall)
                        // While editing, the listener is null so tapping a row during reorder does
                        // not open the climb.
                        val clickListener = if(viewModel.state.value != CircuitViewModel.State.EDITING)
                            this@CircuitFragment
                        else
                            null


                        holder.bindClimbSummary(requireContext(), climbSummary, angle, true,
                            grey, yellow, clickListener)

                        // The drag pad is shown only in EDITING, matching the state in which
                        // update() attaches the touch helper.
                        if(viewModel.state.value == CircuitViewModel.State.EDITING) {
                            holder.itemView.findViewById<View>(R.id.drag_pad).visibility = View.VISIBLE
                        } else {
                            holder.itemView.findViewById<View>(R.id.drag_pad).visibility = View.GONE
                        }

                        return
                    }
                }
            }

            // Reached only when the holder's type does not fit the item at that position.
            throw RuntimeException(
                "<AuroraBoard><CircuitFragment><Adapter><onBindViewHolder> " +
                "Holder of unknown type or holder result type mismatch.")
        }
    }

    // Fragment lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and no menu items appear.
        setHasOptionsMenu(true)

        // With the fragment as lifecycle owner, changes reach update() only while the fragment is
        // started, after onCreateView has set the lateinit views.
        viewModel.state.observe(this, object: Observer<CircuitViewModel.State> {
            override fun onChanged(state: CircuitViewModel.State) = update()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The menu is rebuilt from the current state each time updateMenu invalidates it; in
        // states other than LOADED and EDITING it stays empty.
        when(viewModel.state.value) {
            CircuitViewModel.State.LOADED -> {
                val circuit = viewModel.circuit
                val session = AllServices.readSession()

                // The owner check compares the signed-in user's id with the circuit's user id; the
                // owner gets the overflow items, and everyone else, or anyone with no session,
                // gets only a share icon.
                if(circuit != null && session != null && circuit.user.id == session.userId) {
                    val styleNever = MenuItem.SHOW_AS_ACTION_NEVER

                    menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.Share)
                        .setShowAsAction(styleNever)
                    menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit_Details)
                        .setShowAsAction(styleNever)
                    // Reorder is offered only with two or more climbs, since one climb has nothing
                    // to reorder.
                    if(circuit.climbs.size > 1)
                        menu.add(Menu.NONE, MENU_REORDER, Menu.NONE, R.string.Reorder_Climbs)
                            .setShowAsAction(styleNever)
                    menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete)
                        .setShowAsAction(styleNever)
                } else {
                    menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.Share)
                        .setIcon(R.drawable.ic_share)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }
            CircuitViewModel.State.EDITING -> {
                // While editing, Save is the only item, shown on the toolbar.
                menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.Save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            else -> { }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            MENU_SHARE -> {
                onShareClicked()

                return true
            }
            MENU_EDIT -> {
                onEditClicked()

                return true
            }
            MENU_REORDER -> {
                onReorderClicked()

                return true
            }
            MENU_DELETE -> {
                onDeleteClicked()

                return true
            }
            MENU_SAVE -> {
                onSaveClicked()

                return true
            }
        }

        // Ids not handled above, such as home, go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every lateinit view field is set here from the inflated layout, before update() can run.
        val view = inflater.inflate(R.layout.fragment_circuit, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)

        savingSpinner = view.findViewById(R.id.saving_spinner)

        titleChip = toolbar.findViewById(R.id.title)

        usernameView = toolbar.findViewById(R.id.username)
        verifiedView = toolbar.findViewById(R.id.verified)

        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)

        (activity as? AppCompatActivity)?.supportActionBar
            ?.setDisplayHomeAsUpEnabled(true)

        loadingSpinner = view.findViewById(R.id.loading_spinner)

        recyclerView = view.findViewById(R.id.recycler_view)
        // The layout manager is kept in a field because scrollToLastViewedClimb asks it which rows
        // are fully visible.
        linearLayoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter

        // Not attached yet; update() attaches it when the state is EDITING.
        itemTouchHelper = ItemTouchHelper(itemTouchCallback)

        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<CircuitFragment><onResume> BEGIN")

        super.onResume()

        // Runs update() directly so the screen reflects the current state even if no state change
        // arrives.
        update()

        // Do things that need to happen when resuming.

        // Return from climb.
        if(viewModel.coveredByClimbFragment) {
            // The flag is cleared first so that a later resume does not scroll again.
            viewModel.coveredByClimbFragment = false

            scrollToLastViewedClimb()
        }

        AllServices.readSession()?.let {
            val circuit = viewModel.circuit

            // With no session nothing is loaded; with one, a load happens when one was requested
            // or when the signed-in user owns the circuit, so an owner's circuit reloads on every
            // resume.
            if(viewModel.requiresDataLoad || (circuit != null && it.userId == circuit.user.id)) {
                // Cleared before load() so that the next resume loads again only if the owner
                // condition holds.
                viewModel.requiresDataLoad = false

                viewModel.load()
            }
        }

        Log.d("<AuroraBoard>", "<CircuitFragment><onResume> END")
    }

    // Action handling

    @SuppressLint("NotifyDataSetChanged")
    private fun update() {
        val state = viewModel.state.value

        // Each spinner is visible only in its own state and hidden in every other.
        if(state == CircuitViewModel.State.LOADING)
            loadingSpinner.visibility = View.VISIBLE
        else
            loadingSpinner.visibility = View.GONE

        if(state == CircuitViewModel.State.SAVING)
            savingSpinner.visibility = View.VISIBLE
        else
            savingSpinner.visibility = View.GONE

        if(state == CircuitViewModel.State.EDITING)
            // Passing null detaches the helper, turning off drag and swipe outside EDITING.
            itemTouchHelper.attachToRecyclerView(recyclerView)
        else
            itemTouchHelper.attachToRecyclerView(null)

        updateTitle()

        updateMenu()

        // A full rebind is needed because the state decides each climb row's click listener and
        // drag pad visibility.
        adapter.notifyDataSetChanged()

        // Handle failure states.

        if(state == CircuitViewModel.State.NOT_FOUND) {
            val message = requireContext().getString(R.string.Circuit_not_found)

            showAlert(message)
            viewModel.clearFailure()
        }

        if(state == CircuitViewModel.State.LOAD_FAILED) {
            val message = requireContext().getString(R.string.Could_not_load_data)

            showAlert(message)
            viewModel.clearFailure()
        }

        if(state == CircuitViewModel.State.SAVE_FAILED) {
            val message = requireContext().getString(R.string.Could_not_save_data)

            showAlert(message)
            viewModel.clearFailure()
        }
    }

    private fun showAlert(message: String) {
        // The dialog has fixed English title and button text and an OK button that does nothing
        // beyond closing it.
        val alertDialog = AlertDialog.Builder(requireContext()).create()

        alertDialog.setTitle("Alert")
        alertDialog.setMessage(message)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
        alertDialog.show()
    }

    private fun updateTitle() {
        // With no circuit loaded yet, the title chip, username and verified badge are all hidden.
        val circuit = viewModel.circuit

        if(circuit != null) {
            val color = mapCircuitColorToDisplayColor(circuit.color)

            val userId = circuit.user.id

            // The other-user background colour is passed along with the circuit's user id for the
            // chip colouring.
            setCircuitChipColors(color, userId, titleChip,
                ContextCompat.getColor(requireContext(), R.color.otherUserCircuitChipBackground))

            titleChip.text = circuit.name

            usernameView.text = circuit.user.username
            // Comparing with true treats a null isVerified as not verified.
            verifiedView.visibility = if(circuit.user.isVerified == true)
                View.VISIBLE
            else
                View.GONE

            titleChip.visibility = View.VISIBLE
            usernameView.visibility = View.VISIBLE
            verifiedView.visibility = if(circuit.user.isVerified == true)
                View.VISIBLE
            else
                View.GONE

        } else {
            titleChip.visibility = View.GONE
            usernameView.visibility = View.GONE
            verifiedView.visibility = View.GONE
        }
    }

    private fun updateMenu() {
        // Asks the activity to rebuild the menu, which calls onCreateOptionsMenu again with the
        // current state.
        activity?.invalidateOptionsMenu()
    }

    private fun scrollToLastViewedClimb() {
        // With no selected climb uuid there is nothing to scroll to.
        val climbUUID = viewModel.selectedClimbUUID ?: return

        // Only climb rows can match; header rows always yield false.
        val position = viewModel.items.indexOfFirst { item ->
            if(item is CircuitClimb) {
                item.uuid == climbUUID
            } else {
                false
            }
        }

        // A climb no longer in the list, for example one removed while editing, gives -1 and no
        // scroll.
        if(position < 0)
            return

        // Scrolls only when the row is not fully on screen; for a climb at position 5 the list
        // scrolls so position 4 sits at the top, and for position 0 the value is clamped to 0.
        if(position < linearLayoutManager.findFirstCompletelyVisibleItemPosition() ||
           linearLayoutManager.findLastCompletelyVisibleItemPosition() < position) {
            // Put the item before the selected climb at the top.
            var scrollPosition = position - 1

            if(scrollPosition < 0)
                scrollPosition = 0

            linearLayoutManager.scrollToPositionWithOffset(scrollPosition, 0)
        }
    }

    private fun onEditClicked() {
        Log.d("<AuroraBoard>", "<CircuitFragment><onEditClicked> BEGIN")

        val circuit = viewModel.circuit ?: return
        // The edit screen receives a CircuitDetails copy of the circuit's uuid, name, description,
        // colour and public flag.
        val circuitDetails = CircuitDetails(
            circuit.uuid,
            circuit.name,
            circuit.description,
            circuit.color,
            circuit.isPublic)

        val mainIntent = EditCircuitActivity.startIntent(R.string.Edit_Circuit, circuitDetails)
        // The result comes back in onActivityResult under REQUEST_EDIT_CIRCUIT.
        startActivityForResult(mainIntent, REQUEST_EDIT_CIRCUIT)

        Log.d("<AuroraBoard>", "<CircuitFragment><onEditClicked> END")
    }

    fun onReorderClicked() {
        viewModel.startEditing()
    }

    fun onSaveClicked() {
        viewModel.save()
    }

    private fun onDeleteClicked() {
        // Uses the view model's uuid, so this can run even before the circuit itself is loaded.
        val mainIntent = DelistCircuitActivity.startIntent(viewModel.uuid)
        startActivityForResult(mainIntent, REQUEST_DELIST_CIRCUIT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An OK from the edit screen reloads the circuit so the new details show.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_CIRCUIT) {
            viewModel.load()

            return
        } else if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_DELIST_CIRCUIT) {
            // An OK from the delist screen pops this fragment off the navigation back stack.
            findNavController().popBackStack()

            return
        }

        // Any other request or result code goes to the default handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onShareClicked() {
        Log.d("<AuroraBoard>", "<CircuitFragment><onShareClicked> BEGIN")

        val uri = "https://${getString(R.string.deep_link_host)}/circuits/${viewModel.uuid}"

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, uri)
        }

        // A null title lets the system chooser use its default heading.
        val chooserIntent = Intent.createChooser(shareIntent, null)
        startActivity(chooserIntent)

        Log.d("<AuroraBoard>", "<CircuitFragment><onShareClicked> END")
    }

    // OnClimbClickedListener

    override fun onClimbClicked(climbUUID: String) {
        Log.d("<AuroraBoard>", "<CircuitFragment><onClimbClicked> BEGIN " +
                "A climb was clicked \"$climbUUID\".")

        // Taps are ignored until a circuit is loaded, since its uuid is needed for navigation.
        val circuit = viewModel.circuit ?: return

        // If the view model's goToClimb returns false, the fragment does not navigate.
        if(!viewModel.goToClimb(climbUUID))
            return

        // Set before navigating so that onResume, on return, scrolls back to the climb.
        viewModel.coveredByClimbFragment = true

        // The circuit's uuid travels as the argument to the detail destination.
        findNavController().navigate(R.id.circuit_detail_action,
            CircuitDetailFragmentArgs(circuit.uuid).toBundle())

        Log.d("<AuroraBoard>", "<CircuitFragment><onClimbClicked> END")
    }
}
