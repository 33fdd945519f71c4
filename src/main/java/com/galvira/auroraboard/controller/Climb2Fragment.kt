/*
 * Shows the climb selected in a Climb2ViewModel. It draws the climb in a ClimbView, sends the same
 * placements to the LED wall through the bluetooth service, and builds a header of stats and
 * markers. update is the single refresh path: it resolves selectedClimbUUID to a climb, its wall
 * and the session user, redraws or clears everything, and invalidates the menu so that
 * onPrepareOptionsMenu derives item visibility from the same chain. Swipes, the timer and
 * mirroring change the selection, _frame or the mirrored flag, then call update, resetTimeElapsed
 * and resetToolbox in that order. Menu actions start activities under the REQUEST_* codes, and
 * onActivityResult refreshes from their results. Subclasses supply the view model.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.ConnectionKind
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.BadgeImageButton
import com.galvira.auroraboard.view.ClimbDrawingModel
import com.galvira.auroraboard.view.ClimbTouchHandler
import com.galvira.auroraboard.view.ClimbView
import com.galvira.auroraboard.view.TimerView
import com.galvira.auroraboard.view.TimerViewDelegate
import com.galvira.auroraboard.view.Toolbox
import com.galvira.auroraboard.view.ToolboxDelegate
import com.galvira.auroraboard.view.ToolboxUnits
import com.galvira.auroraboard.viewmodel.Climb2ViewModel

import java.util.Date
import java.util.UUID

/**
 * Subclasses must make viewModel usable by the time onCreate runs, because its observers are
 * registered there before super.onCreate.
 */
abstract class Climb2Fragment : Fragment(), ClimbTouchHandler, ToolboxDelegate, TimerViewDelegate, BluetoothServiceObserver {
    abstract val viewModel : Climb2ViewModel
    /**
     * Frame index passed to readClimbPlacementMinimalData. It is set from the toolbox by
     * onFrameChanged and put back to 0 on each swipe or mirror toggle.
     */
    private var _frame = 0

    /**
     * Scoped to this fragment rather than the activity, and created lazily on first use in
     * onCreate.
     */
    private val quickLogAscentViewModel by lazy {
        ViewModelProvider(this, QuickLogAscentViewModel.Factory()).get(QuickLogAscentViewModel::class.java)
    }
    private val quickLogBidViewModel by lazy {
        ViewModelProvider(this, QuickLogBidViewModel.Factory()).get(QuickLogBidViewModel::class.java)
    }
    /**
     * ViewModelCache.clearCaches receives these keys at the start of every activity result, after
     * which the set is emptied.
     */
    private val viewModelKeysToClearOnResult : MutableSet<String> = mutableSetOf()

    // View Stuff
    private var betaLinksButton : BadgeImageButton? = null
    private var climbNotFound : View? = null
    private var climbInfoButton : ImageButton? = null
    private var climbNameTextView : TextView? = null
    private lateinit var climbView: ClimbView
    private var headerDetailsWrapper : ViewGroup? = null
    private lateinit var toolbox :  Toolbox
    private var setterUsernameTextView : TextView? = null
    private lateinit var timerView : TimerView

    /**
     * Resolved once on first access and then cached by lazy; if there is no context at that moment
     * it stays 0, a fully transparent color int. Grey tints the stars when the stats come from
     * another angle, and yellow tints them when the stats match the current angle.
     */
    private val grey:Int by lazy {
        val context = this.context
        if (context != null) {
            ContextCompat.getColor(context, R.color.greyStar)
        } else {
            0
        }
    }
    private val yellow:Int by lazy {
        val context = this.context
        if (context != null) {
            ContextCompat.getColor(context, R.color.yellowStar)
        } else {
            0
        }
    }

    // <launcher>

    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions())
        { permissions ->
            val allAreGranted = getDesiredBluetoothPermission().all { permissions.getOrDefault(it, false) }
            // The grant counts only if every permission from getDesiredBluetoothPermission is true
            // in the result map. A missing key counts as denied through getOrDefault, so granting
            // only BLUETOOTH_SCAN leads to the alert.
            if (allAreGranted) {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><requestMultiplePermissions> All permissions are granted.")
                afterBluetoothEnabled()
            } else {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><requestMultiplePermissions> All permissions are NOT granted.")
                simpleAlert(context, message = R.string.ble_not_enabled)
            }
        }

    /**
     * Launched only below Android 12, when Bluetooth is off. Both launchers are registered in
     * field initializers because registerForActivityResult must be called before the fragment is
     * created.
     */
    @Suppress("DEPRECATION")
    private val requestBluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><requestBluetooth><onActivityResult> BEGIN")
        if (result == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><requestBluetooth><onActivityResult> The result was null.")
            simpleAlert(context, message = R.string.ble_no_result)
        } else {
            if (result.resultCode == Activity.RESULT_OK) {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><requestBluetooth><onActivityResult> The resultCode was Activity.RESULT_OK.")
                afterBluetoothEnabled()
            } else {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><requestBluetooth><onActivityResult> END The resultCode was NOT Activity.RESULT_OK.")
                simpleAlert(context, message = R.string.ble_not_enabled)
            }
        }
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><requestBluetooth><onActivityResult> END")
    }

    // </launcher>

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null warning is shown as a toast.
        viewModel.observeWarning(this@Climb2Fragment, Observer {
            if (it != null) {
                showWarning(it)
                viewModel.clearChanged()
            }
        })

        // Clearing after update matters because LiveData replays its latest value to an observer
        // that becomes active again, which would redraw on every return to the screen.
        viewModel.observeChanged(this@Climb2Fragment, Observer {
            if (it == true) {
                update()
                viewModel.clearChanged()
            }
        })

        // Only SAVED and FAILED produce a toast, and clearFailed is called after either one. SAVED
        // also calls update so the header reflects the new ascent.
        quickLogAscentViewModel.state.observe(this@Climb2Fragment, {
            val messageId = when (it) {
                QuickLogAscentViewModel.State.SAVED -> {
                    update()
                    R.string.ascent_save_success
                }
                QuickLogAscentViewModel.State.FAILED -> R.string.ascent_save_fail
                else -> null
            }
            if (messageId != null) {
                Toast.makeText(requireContext(), messageId, Toast.LENGTH_SHORT).show()
                quickLogAscentViewModel.clearFailed()
            }
        })

        // Unlike the ascent observer, a saved bid does not call update.
        quickLogBidViewModel.state.observe(this@Climb2Fragment, {
            val messageId = when (it) {
                QuickLogBidViewModel.State.SAVED -> R.string.bid_save_success
                QuickLogBidViewModel.State.FAILED -> R.string.bid_save_fail
                else -> null
            }
            if (messageId != null) {
                Toast.makeText(requireContext(), messageId, Toast.LENGTH_SHORT).show()
                quickLogBidViewModel.clearFailed()
            }
        })

        // super.onCreate runs after the observers are registered; setHasOptionsMenu makes the
        // fragment receive the menu callbacks below.
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    // <menu>

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Every item is inflated here, and onPrepareOptionsMenu decides which ones are shown each
        // time the menu is invalidated.
        inflater.inflate(R.menu.fragment_climb, menu)
    }

    // </menu>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(
                R.layout.fragment_climb,
                container,
                false
        )

        // The toolbar becomes the action bar with an up arrow, but only when the host is an
        // AppCompatActivity.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        climbNotFound = view.findViewById(R.id.climb_not_found)

        climbNameTextView = view.findViewById(R.id.climb_name)


        // Tapping the setter name opens that setter's profile through onSetterUsernameClicked.
        view.findViewById<TextView>(R.id.setter_username).let {
            it.setOnClickListener { onSetterUsernameClicked() }
            setterUsernameTextView = it
        }

        headerDetailsWrapper = view.findViewById(R.id.header_details_wrapper)

        view.findViewById<ImageButton>(R.id.climb_info_button).let {
            it.setOnClickListener { onInfoClicked() }
            climbInfoButton = it
        }

        view.findViewById<BadgeImageButton>(R.id.beta_links_button).let {
            it.setOnClickListener { onBetaLinksButtonClicked() }
            betaLinksButton = it
        }

        // This fragment handles the climb view's touches as its ClimbTouchHandler, so swipes there
        // change the selected climb.
        view.findViewById<ClimbView>(R.id.climb).let {
            it.setTouchHandler(this)
            climbView = it
        }

        // The toolbox reports frame, pace and unit changes back through the ToolboxDelegate
        // methods at the end of this class.
        view.findViewById<Toolbox>(R.id.toolbox).let {
            it.setDelegate(this)
            toolbox = it
        }

        view.findViewById<TimerView>(R.id.timer_view).let {
            it.setDelegate(this)
            timerView = it
        }

        // The timer starts hidden and appears only once an interval is picked.
        hideTimerView()

        return view
    }

    override fun onResume() {
        super.onResume()
        // Re-reads everything on return to the screen, then puts the toolbox back on frame 0 with
        // the current climb's frame settings.
        update()
        resetToolbox()
    }

    override fun onStart() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onStart> BEGIN")
        super.onStart()
        // Observing only between onStart and onStop means wall callbacks arrive only while the
        // fragment is visible.
        AllServices.bluetoothService.addObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onStart> END")
    }

    override fun onStop() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onStop> BEGIN")
        super.onStop()
        AllServices.bluetoothService.removeObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onStop> END")
    }

    // <BluetoothServiceObserver>

    override fun onDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDidDisconnectFromWall> BEGIN")
        // A disconnect changes the bulb icon, so the menu is rebuilt.
        updateMenu()
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDidDisconnectFromWall> END")
    }

    override fun onDidRotate() {
        Log.d("<AuroraBoard>", "<bluetooth><rotate><Climb2Fragment><onDidRotate> BEGIN")
        // Runs the toolbox update on the main thread.
        Handler(Looper.getMainLooper()).post {
            // Toolbox rotation handling is forwarded unchanged.
            toolbox.onDidRotate()
        }
        Log.d("<AuroraBoard>", "<bluetooth><rotate><Climb2Fragment><onDidRotate> END")
    }

    // </BluetoothServiceObserver>

    private fun showWarning(warning:String) {
        // Uses context, which may be null if the fragment is detached.
        Toast.makeText(context, warning, Toast.LENGTH_SHORT).show()
    }

    // <update>

    private fun update(){

        // The menu is invalidated first, so it follows the new selection even when the climb turns
        // out to be missing.
        updateMenu()

        // Each lookup depends on the one before it, and any null in the chain leads to the
        // not-found state.
        val climb = viewModel.selectedClimbUUID?.let { climbUUID -> AllServices.readClimb(climbUUID) }
        val wall = climb?.let { climbLet -> viewModel.getWall2(climbLet) }
        // The session user is read only when a wall was found.
        val userID = wall?.let { AllServices.readSession()?.userId }
        // Drafts are hidden from everyone but their setter: a draft set by user 7 and viewed by
        // user 9 shows the not-found view.
        if (climb == null || wall == null || userID == null || !climbCanBeSeen(climb, userID)) {
            clearClimbInfo()
            clearClimbDrawing()
            hideToolbox()
            climbNotFound?.visibility = View.VISIBLE
        } else {
            climbNotFound?.visibility = View.GONE

            displayClimbInfo(climb, wall)

            displayClimbDrawing(climb, wall)

            updateToolbox()
        }
    }

    /**
     * Hides the whole header row, including the buttons, for the not-found and no-context cases.
     */
    private fun clearClimbInfo() {
        climbNameTextView?.visibility = View.GONE
        setterUsernameTextView?.visibility = View.GONE
        headerDetailsWrapper?.visibility = View.GONE
        betaLinksButton?.visibility = View.GONE
        climbInfoButton?.visibility = View.GONE
    }

    private fun displayClimbInfo(climb: Climb, wall: Wall) {
        val context = this.context
        // Without a context no colors can be resolved, so the header is hidden rather than half
        // filled.
        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbInfo> END. Bailing out. Context is null.")
            clearClimbInfo()
            return
        }

        climbNameTextView?.visibility = View.VISIBLE
        setterUsernameTextView?.visibility = View.VISIBLE
        headerDetailsWrapper?.visibility = View.VISIBLE
        betaLinksButton?.visibility = View.VISIBLE
        climbInfoButton?.visibility = View.VISIBLE

        // The wall's current angle chooses which stats are shown.
        val angle = AllServices.readCurrentAngle(wall)

        climbNameTextView?.text = climb.name
        setterUsernameTextView?.text = climb.setterUsername
        // A climb with a description gets the filled info icon in the primary color; otherwise it
        // gets the outline icon in grey.
        val (climbInfoDrawable, climbInfoColor) = if (climb.description.isNotEmpty()) {
            Pair(R.drawable.ic_info, R.color.colorPrimary)
        } else {
            Pair(R.drawable.ic_info_outline, R.color.greyStar)
        }
        climbInfoButton?.setImageResource(climbInfoDrawable)
        climbInfoButton?.setColorFilter(ContextCompat.getColor(context, climbInfoColor))
        // When the resource flag is off the button is hidden. When it is on, the badge is null for
        // zero links and shows the count otherwise, for example "3".
        if (resources.getBoolean(R.bool.beta_links_enabled)) {
            betaLinksButton?.setColorFilter(ContextCompat.getColor(context, R.color.greyStar))
            val betaLinksCount =  AllServices.readBetaLinks(climb.uuid).size
            betaLinksButton?.setBadgeText(if (betaLinksCount < 1) null else betaLinksCount.toString())
        } else {
            betaLinksButton?.visibility = View.GONE
        }

        // Each call inflates a fresh header into the wrapper, so old headers are removed first or
        // they would stack.
        headerDetailsWrapper?.removeAllViews()
        val inflater = LayoutInflater.from(context)

        // Read once here and used by all three header variants.
        val circuitDetails = AllServices.readCircuitDetails(climb.uuid)

        // The closest stat may belong to another angle, which selects one of three headers. No
        // stat gives the draft or project header. A stat at the current angle gives the
        // established header with yellow stars. Any other angle gives the angle project header
        // with grey stars and that stat's angle; for example, a wall at 40 with a nearest stat at
        // 35 shows 35.
        val climbStat = AllServices.readClosestClimbStat(climb.uuid, angle)
        if (climbStat == null) {
            // inflate with a non-null root attaches the layout and returns the root, so headerView
            // is the wrapper itself, and the lookups below search inside it.
            val headerView = inflater.inflate(
                if (climb.isDraft) R.layout.fragment_climb_header_draft else R.layout.fragment_climb_header_project,
                headerDetailsWrapper
            )
            // The gutter's icons are captured, all removed, then added back only when they apply.
            // The order of addView calls is the display order: liked, blocked, trash, circuits, no
            // matching.
            val gutter = headerView.findViewById<ViewGroup>(R.id.gutter)
            val likedView = gutter.findViewById<View>(R.id.liked)
            val blockedView = gutter.findViewById<View>(R.id.blocked)
            val trashView = gutter.findViewById<View>(R.id.trash)
            val noMatchingView = gutter.findViewById<View>(R.id.no_matching)
            val circuitListView = gutter.findViewById<ViewGroup>(R.id.circuit_list)
            gutter.removeAllViews()
            // The tag named ~flag shows the liked icon, ~block shows the blocked icon, an unlisted
            // climb shows the trash icon, and a climb that is not matching shows the no-matching
            // icon.
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag")) {
                gutter.addView(likedView)
            }
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block")) {
                gutter.addView(blockedView)
            }
            if (!climb.isListed) {
                gutter.addView(trashView)
            }
            // The circuit list is filled from circuitDetails and is always re-added, even in the
            // draft header.
            populateCircuitChipCircles(circuitListView, circuitDetails)
            gutter.addView(circuitListView)
            if (!climb.isMatching) {
                gutter.addView(noMatchingView)
            }
        } else if (climbStat.angle == angle) {
            val headerView = inflater.inflate(
                    R.layout.fragment_climb_header_established,
                    headerDetailsWrapper
            )
            val gutter = headerView.findViewById<ViewGroup>(R.id.gutter)
            val checkmarkView = gutter.findViewById<ImageView>(R.id.checkmark)
            val likedView = gutter.findViewById<View>(R.id.liked)
            val blockedView = gutter.findViewById<View>(R.id.blocked)
            val trashView = gutter.findViewById<View>(R.id.trash)
            val noMatchingView = gutter.findViewById<View>(R.id.no_matching)
            val circuitListView = gutter.findViewById<ViewGroup>(R.id.circuit_list)
            gutter.removeAllViews()
            // The established header puts the checkmark first in the gutter, and displayCheckmark
            // sets it from the stat.
            gutter.addView(checkmarkView)
            displayCheckmark(climbStat, checkmarkView)
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag")) {
                gutter.addView(likedView)
            }
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block")) {
                gutter.addView(blockedView)
            }
            if (!climb.isListed) {
                gutter.addView(trashView)
            }
            populateCircuitChipCircles(circuitListView, circuitDetails)
            gutter.addView(circuitListView)
            if (!climb.isMatching) {
                gutter.addView(noMatchingView)
            }

            val difficultyTextView = headerView.findViewById<TextView>(R.id.difficulty)
            // displayAngle is false here because the stat matches the wall's angle.
            displayDifficulty(climb.type, climbStat, displayAngle = false, difficultyTextView)
            val benchmarkImageView = headerView.findViewById<ImageView>(R.id.benchmark)
            // The benchmark icon needs both the benchmark setting and a benchmark difficulty on
            // the stat.
            benchmarkImageView.visibility = if (AllServices.displayBenchmarks(requireContext()) && climbStat.benchmarkDifficulty != null) View.VISIBLE else View.GONE
            val firstStarImageView = headerView.findViewById<ImageView>(R.id.first_star)
            val secondStarImageView = headerView.findViewById<ImageView>(R.id.second_star)
            val thirdStarImageView = headerView.findViewById<ImageView>(R.id.third_star)
            displayQuality(climbStat, firstStarImageView, secondStarImageView, thirdStarImageView, yellow)
        } else {
            val headerView = inflater.inflate(
                    R.layout.fragment_climb_header_angle_project,
                    headerDetailsWrapper
            )

            val gutter = headerView.findViewById<ViewGroup>(R.id.gutter)
            val likedView = gutter.findViewById<View>(R.id.liked)
            val blockedView = gutter.findViewById<View>(R.id.blocked)
            val trashView = gutter.findViewById<View>(R.id.trash)
            val noMatchingView = gutter.findViewById<View>(R.id.no_matching)
            val circuitListView = gutter.findViewById<ViewGroup>(R.id.circuit_list)
            gutter.removeAllViews()
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag")) {
                gutter.addView(likedView)
            }
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block")) {
                gutter.addView(blockedView)
            }
            if (!climb.isListed) {
                gutter.addView(trashView)
            }
            populateCircuitChipCircles(circuitListView, circuitDetails)
            gutter.addView(circuitListView)
            if (!climb.isMatching) {
                gutter.addView(noMatchingView)
            }

            val difficultyTextView = headerView.findViewById<TextView>(R.id.difficulty)
            // The angle is again kept out of the difficulty text, since this header has its own
            // angle view, filled below.
            displayDifficulty(climb.type, climbStat, displayAngle = false, difficultyTextView)
            val benchmarkImageView = headerView.findViewById<ImageView>(R.id.benchmark)
            benchmarkImageView.visibility = if (AllServices.displayBenchmarks(requireContext()) && climbStat.benchmarkDifficulty != null) View.VISIBLE else View.GONE
            val firstStarImageView = headerView.findViewById<ImageView>(R.id.first_star)
            val secondStarImageView = headerView.findViewById<ImageView>(R.id.second_star)
            val thirdStarImageView = headerView.findViewById<ImageView>(R.id.third_star)
            // Grey stars mark quality from a different angle than the wall's current one.
            displayQuality(climbStat, firstStarImageView, secondStarImageView, thirdStarImageView, grey)
            val angleTextView = headerView.findViewById<TextView>(R.id.angle)
            displayAngle(climbStat, angleTextView)
        }
    }

    // <drawing-climb>

    private fun clearClimbDrawing() {
        // An empty model with fixed edges and no wall image, hold sets or placements, so nothing
        // of the previous climb remains drawn.
        val drawingModel = ClimbDrawingModel(
            edgeLeft = -48,
            edgeRight = 48,
            edgeBottom = 0,
            edgeTop = 144,
            wallImageFilename = "",
            holdSetImageFilenames = setOf(),
            cpmds = listOf(),
            featuredCPMD = null,
            isColorBlind = false,
            isContrastBlind = false)
        climbView.setModel(drawingModel)
    }

    private fun displayClimbDrawing(climb: Climb, wall: Wall) {
        Log.d("<AuroraBoard>", "<ClimbController><displayClimbDrawing> BEGIN")
        val productSize = AllServices.readProductSize(wall.productSizeId)
        // Without a product size the method returns before touching either the view or the LEDs.
        if (productSize == null) {
            Log.d("<AuroraBoard>", "<ClimbFragment><drawClimb> END The productSize object is null. Bailing out.")
            return
        }
        // Placements depend on the mirrored flag and _frame, which is why frame changes and mirror
        // toggles go through update to redraw.
        val placementRoleViewModels = AllServices.readClimbPlacementMinimalData(
            climbUUID = climb.uuid,
            productSizeId = wall.productSizeId,
            isMirror = viewModel.mirrored,
            frame = _frame)
        val drawingModel = ClimbDrawingModel(
            edgeLeft = productSize.edgeLeft,
            edgeRight = productSize.edgeRight,
            edgeBottom = productSize.edgeBottom,
            edgeTop = productSize.edgeTop,
            wallImageFilename = productSize.imageFilename,
            holdSetImageFilenames = AllServices.readHoldSetImageFilenames(wall),
            cpmds = placementRoleViewModels,
            featuredCPMD = null,
            isColorBlind = AllServices.readColorBlind(),
            isContrastBlind = AllServices.readContrastBlind())
        // The same placement list feeds both the screen and the bluetooth display, together with
        // WallMatchBits built from the wall's layout and product size.
        climbView.setModel(drawingModel)
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbDrawing> Will call the bluetooth service to display the climb.")
        val wallMatchBits = WallMatchBits(wall.layoutId, wall.productSizeId)
        AllServices.bluetoothService.display(climbPlacementMinimalData = placementRoleViewModels, wallMatchBits = wallMatchBits, climbUUID = climb.uuid)
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbDrawing> Did call the bluetooth service to display the climb.")
        Log.d("<AuroraBoard>", "<ClimbController><displayClimbDrawing> END")
    }

    // </drawing-climb>

    private fun onReconfigureWallClicked() {
        // Needs a selection. The result is handled in onActivityResult before its RESULT_OK and
        // data checks.
        viewModel.selectedClimbUUID?.let { climbUUID ->
            startActivityForResult(ReconfigureWallActivity.startIntent(climbUUID), REQUEST_RECONFIGURE_WALL)
        }
    }

    /**
     * Advances to the next climb and wraps to the first at the end: with three climbs at index 2
     * it goes to index 0. The toolbox is stopped before _frame is reset, so update draws frame 0.
     * The timer then restarts only if it is running, and resetToolbox loads the new climb's frame
     * settings.
     */
    override fun onSwipeLeft() {
        stopToolbox()
        _frame = 0
        if (viewModel.isNextClimb()) {
            viewModel.selectNextClimb()
        } else {
            viewModel.selectFirstClimb()
        }
        update()
        resetTimeElapsed()
        resetToolbox()
    }

    /**
     * Mirror of onSwipeLeft: moves back one climb and wraps from the first to the last.
     */
    override fun onSwipeRight() {
        stopToolbox()
        _frame = 0
        if (viewModel.isPreviousClimb()) {
            viewModel.selectPreviousClimb()
        } else {
            viewModel.selectLastClimb()
        }
        update()
        resetTimeElapsed()
        resetToolbox()
    }

    // </update>

    // <ClimbTouchHandler>

    override fun onTap(x: Float, y: Float) {
        // Taps are only logged.
        Log.d("<AuroraBoard>", "<touch><ClimbFragment><onTap> The real world coordinates of the tap were x = $x, y = $y")
    }

    // </ClimbTouchHandler>

    // <menu>

    private fun updateMenu() {
        // Makes the activity call onPrepareOptionsMenu again.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Used by every early return in onPrepareOptionsMenu, so a missing user, climb or wall leaves
     * an empty menu.
     */
    private fun hideMenuItems(menu: Menu) {
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            menuItem.isVisible = false
        }
    }

    /**
     * Runs through the same chain as update: session user, selected climb, visibility, wall. Only
     * when all of them succeed are the items set one by one.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val userId = AllServices.readSession()?.userId
        if (userId == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find user ID. Bailing out.")
            hideMenuItems(menu)
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find climb UUID. Bailing out.")
            hideMenuItems(menu)
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find climb. Bailing out.")
            hideMenuItems(menu)
            return
        }

        if (!climbCanBeSeen(climb = climb, userId = userId)) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END User cannot see this climb. Bailing out.")
            hideMenuItems(menu)
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find wall. Bailing out.")
            hideMenuItems(menu)
            return
        }

        menu.findItem(R.id.angle).let {
            it.isVisible = true
            // Shows the current angle with a degree sign, for example "40°".
            it.title = "${AllServices.readCurrentAngle(wall)}°"
        }

        menu.findItem(R.id.connect).let {
            it.isVisible = true
            // Three icons: connected to a matching wall, connected to a wall that does not match,
            // and everything else.
            when (AllServices.bluetoothService.getConnectionKind(WallMatchBits(wall.layoutId, wall.productSizeId))) {
                ConnectionKind.CONNECTED_DOES_MATCH -> {
                    it.setIcon(R.drawable.ic_bulb_selected)
                }
                ConnectionKind.CONNECTED_DOES_NOT_MATCH -> {
                    it.setIcon(R.drawable.ic_bulb_selected_translucent)
                }
                else -> {
                    it.setIcon(R.drawable.ic_bulb)
                }
            }
        }

        // Offered only for layouts marked isMirrored, and the icon shows the current mirrored
        // flag.
        menu.findItem(R.id.mirror).let {
            val layout = AllServices.readLayout(wall.layoutId)
            if (layout != null && layout.isMirrored) {
                it.isVisible = true
                if (viewModel.mirrored) {
                    it.setIcon(R.drawable.ic_mirror_selected)
                } else {
                    it.setIcon(R.drawable.ic_mirror)
                }
            } else {
                it.isVisible = false
            }
        }

        // Hidden for drafts. The title flips on whether the climb carries the ~flag tag.
        menu.findItem(R.id.like).let {
            it.isVisible = !climb.isDraft
            it.title = if (AllServices.readEntityHasTagWithName(climbUUID, "~flag")) {
                "Unlike"
            } else {
                "Like"
            }
        }

        // Only the title is set here; block's visibility is decided later from isDraft.
        menu.findItem(R.id.block).title = if (AllServices.readEntityHasTagWithName(climbUUID, "~block")) {
            "Unblock"
        } else {
            "Block"
        }

        // Both are hidden first. For a non-draft exactly one is then shown: create_log when bids
        // are displayed, otherwise create_ascent. Drafts get neither.
        val createAscentItem = menu.findItem(R.id.create_ascent)
        val createLogItem = menu.findItem(R.id.create_log)
        createAscentItem.isVisible = false
        createLogItem.isVisible = false

        val iconRes = if (viewModel.mirrored) R.drawable.ic_checkmark_mirror else R.drawable.ic_checkmark
        val displayBids = AllServices.displayBids(requireContext())
        if (!climb.isDraft) {
            if (displayBids) {
                createLogItem.isVisible = true
                createLogItem.setIcon(iconRes)

                // Quick log ascent is visible only when the seeds are savable. Its title gains the
                // grade name and stars: a grade named G with quality 3 gives "base (G ***)".
                menu.findItem(R.id.quick_log_ascent).let {
                    it.isVisible = false
                    val ascentSeeds = ascentSeeds()
                    if (ascentSeeds != null && ascentSeeds.isSavable()) {
                        it.isVisible = true

                        val labelComponents = mutableListOf<String>()

                        // isRoute picks the grade's route name or its boulder name.
                        ascentSeeds.difficulty?.let { difficulty ->
                            AllServices.readDifficultyGrade(difficulty)?.let { grade ->
                                labelComponents.add(if (climb.isRoute) grade.routeName else grade.boulderName)
                            }
                        }
                        // Builds one star per quality point; quality 0 folds to the empty string,
                        // which takeIf drops, so no star part is added.
                        ascentSeeds.quality?.let { quality ->
                            0.until(quality).fold("") { acc, _ -> acc + "*"}.takeIf { it != "" }?.let { stars ->
                                labelComponents.add(stars)
                            }
                        }

                        val baseLabel = getString(R.string.Quick_Log_Ascent)
                        it.title = if (labelComponents.size > 0) {
                            baseLabel + " (${labelComponents.joinToString(" ")})"
                        } else {
                            baseLabel
                        }
                    }
                }
            } else {
                createAscentItem.isVisible = true
                createAscentItem.setIcon(iconRes)
            }
        }

        menu.findItem(R.id.delist_climb).let {
            // A listed climb can be delisted by its setter while the ascensionist count is below
            // the threshold, or always when the threshold is negative, or by a session user with
            // the delist_climb permission. With threshold 5, a setter sees the item at 4
            // ascensionists but not at 5, unless the permission applies. Unlisted climbs never
            // show it.
            val deleteAscentionistMaximum = resources.getInteger(R.integer.climb_delete_ascensionist_threshold)
            it.isVisible = if (climb.isListed) {
                (userId == climb.setterId
                        && (deleteAscentionistMaximum < 0 || AllServices.readClimbAscensionistCount(climb.uuid) < deleteAscentionistMaximum))
                        || AllServices.canSessionUser("delist_climb")
            } else {
                false
            }

        }

        // Both set items ask the view model, and set route also needs the set_route permission.
        menu.findItem(R.id.set_boulder).isVisible = viewModel.canSetClimb()

        menu.findItem(R.id.block).isVisible =!climb.isDraft

        menu.findItem(R.id.report_climb).isVisible = !climb.isDraft

        menu.findItem(R.id.edit_climb).isVisible = climb.isDraft

        menu.findItem(R.id.publish_climb).isVisible = climb.isDraft

        menu.findItem(R.id.set_route).isVisible = viewModel.canSetClimb() && AllServices.canSessionUser("set_route")

        // Share needs a listed, non-draft climb.
        menu.findItem(R.id.share_climb).isVisible = climb.isListed && !climb.isDraft

        menu.findItem(R.id.reconfigure_wall).isVisible = viewModel.canReconfigureWall()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every known item returns true to mark the click as consumed. Connect chooses between
        // disconnect and connect by the current connection, and create_ascent2 shares the ascent
        // handler.
        return when (item.itemId) {
            R.id.angle -> {
                onChangeAngleClicked()
                true
            }
            R.id.block -> {
                onBlockClicked()
                true
            }
            R.id.connect -> {
                if (AllServices.bluetoothService.isConnected()) {
                    onDisconnectClicked()
                } else {
                    onConnectClicked()
                }
                true
            }
            R.id.create_ascent, R.id.create_ascent2 -> {
                onCreateAscentClicked()
                true
            }
            R.id.delist_climb -> {
                onDelistClimbClicked()
                true
            }
            R.id.edit_climb -> {
                onEditClimbClicked()
                true
            }
            R.id.label_climb -> {
                onLabelClimbClicked()
                true
            }
            R.id.like -> {
                onLikeClicked()
                true
            }
            R.id.log_bid -> {
                onLogBidClicked()
                true
            }
            R.id.mirror -> {
                onMirrorClicked()
                true
            }
            R.id.publish_climb ->{
                onPublishClimbClicked()
                true
            }
            R.id.quick_log_ascent -> {
                onQuickLogAscentClicked()
                true
            }
            R.id.quick_log_bid -> {
                onQuickLogBidClicked()
                true
            }
            R.id.reconfigure_wall -> {
                onReconfigureWallClicked()
                true
            }
            R.id.report_climb -> {
                onReportClimbClicked()
                true
            }
            R.id.set_boulder -> {
                onSetBoulderClicked()
                true
            }
            R.id.set_route -> {
                onSetRouteClicked()
                true
            }
            R.id.share_climb -> {
                onShareClimbClicked()
                true
            }
            R.id.timer -> {
                onTimerClicked()
                true
            }
            else -> { super.onOptionsItemSelected(item) }
        }
    }

    // </menu>

    // <actions>

    // <bluetooth>

    private fun onDisconnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDisconnectClicked> BEGIN")

        // With no activity no dialog can be built, so nothing happens.
        val ctx = activity ?: return

        val dialog = AlertDialog.Builder(ctx).create()
        dialog.setTitle(getString(R.string.confirm))
        dialog.setMessage(getString(R.string.confirm_disconnect))

        // Cancel only dismisses the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel)) { _, _ -> }

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Disconnect)) { _, _ ->
            AllServices.bluetoothService.disconnect()
            // Refreshes the bulb icon after the disconnect.
            updateMenu()
        }

        dialog.show()
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDisconnectClicked> END")
    }

    private fun onConnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onConnectClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> END. Bailing out. Context is null.")
            return
        }

        val bluetoothService = AllServices.bluetoothService
        // From Android 12 on, the flow requests the Bluetooth permissions and continues only once
        // all are granted. Below 12 it continues at once when Bluetooth is on, and otherwise asks
        // the system to enable it through requestBluetooth.
        if (bluetoothService.isBluetoothSupported(context)) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> Bluetooth is supported on this device.")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> Android >= 12.")
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> Will request multiple Bluetooth permissions.")
                requestMultiplePermissions.launch(getDesiredBluetoothPermission())
            } else {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> Android < 12")
                if (bluetoothService.isBluetoothEnabled(context)) {
                    Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> Bluetooth is enabled.")
                    afterBluetoothEnabled()
                } else {
                    Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> Bluetooth is NOT enabled.")
                    Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> Will request to enable Bluetooth.")
                    val enableBluetoothIntent = bluetoothService.enableBluetoothIntentFactory()
                    requestBluetooth.launch(enableBluetoothIntent)
                }
            }
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> END")
            return
        }
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> END. Bailing out. Bluetooth is not supported on this device.")
        Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
    }

    /**
     * The common end of every connect path: it resolves the selected climb's wall and opens the
     * connect dialog for that wall's layout and size.
     */
    private fun afterBluetoothEnabled() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><afterBluetoothEnabled> BEGIN")

        val userId = AllServices.readSession()?.userId
        if (userId == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not climb UUID. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not find wall. Bailing out.")
            return
        }

        val wallMatchBits = WallMatchBits(wall.layoutId, wall.productSizeId)
        LEDConnectDialogFragment.newInstance(wallMatchBits).also {
            // Targeting this fragment with REQUEST_LED_CONNECT routes the dialog's result to
            // onActivityResult, which calls update.
            it.setTargetFragment(this@Climb2Fragment, REQUEST_LED_CONNECT)
            it.show(parentFragmentManager, "LEDConnectDialogFragment")
        }
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><afterBluetoothEnabled> END")
    }

    // </bluetooth>

    private fun onPublishClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END climb is null. Bailing out.")
            return
        }

        // The toolbox is stopped before leaving the screen, as in the other actions that start an
        // activity.
        stopToolbox()

        val intent = intentForPublishClimbActivity(context = context, climbUUID = climb.uuid, climbType = climb.type)
        startActivityForResult(intent, REQUEST_PUBLISH_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END")
    }

    private fun onChangeAngleClicked() {
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END Climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END climb is null. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END wall is null. Bailing out.")
            return
        }

        stopToolbox()

        // wall.isAdjustable is passed along. The chosen angle comes back as the "value" extra
        // under REQUEST_ANGLE.
        val intent = ClimbAngleActivity.startIntent(climbUUID, wall.isAdjustable)
        startActivityForResult(intent, REQUEST_ANGLE)
    }

    /**
     * Pre-fills an ascent for the selected climb at the wall's current angle. Quality comes from
     * the user's most recent ascent there, else from the rounded average when more than 99 people
     * have climbed it, else null. Difficulty prefers the rounded benchmark difficulty, then the
     * user's last ascent, then the rounded average under the same count rule. For example, with no
     * ascent, no benchmark and 150 ascensionists averaging 2.6 quality and 17.4 difficulty, the
     * seeds get 3 and 17.
     */
    private fun ascentSeeds(): AscentSeeds? {
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END context is null. Bailing out.")
            return null
        }

        val userId = AllServices.readSession()?.userId
        if (userId == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END user ID is null. Bailing out.")
            return null
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END climb UUID is null. Bailing out.")
            return null
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END climb is null. Bailing out.")
            return null
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END wall is null. Bailing out.")
            return null
        }

        val angle = AllServices.readCurrentAngle(wall)
        val mirror = viewModel.mirrored

        // Unlike the header, this reads the stat at the exact angle, not the closest one.
        val climbStat = AllServices.readClimbStat(climbUUID = climbUUID, angle = angle)
        val benchmarkDifficulty = climbStat?.benchmarkDifficulty

        val ascent = AllServices.readMostRecentAscent(
            climbUUID = climbUUID,
            angle = angle,
            userId = userId)
        val quality = ascent?.quality ?: if (climbStat != null && climbStat.ascensionistCount > 99) {
            Math.round(climbStat.qualityAverage).toInt()
        } else {
            null
        }

        val difficulty = if (benchmarkDifficulty != null) {
            Math.round(benchmarkDifficulty).toInt()
        } else if (ascent != null) {
            ascent.difficulty
        } else if (climbStat != null && climbStat.ascensionistCount > 99) {
            Math.round(climbStat.difficultyAverage).toInt()
        } else {
            null
        }

        // The id is a random UUID with its dashes removed, leaving 32 hex characters. The ascent
        // starts with one bid, attempt id 0, no comment and the current time.
        return AscentSeeds(
                uuid =  UUID.randomUUID().toString().replace(oldValue = "-", newValue = ""),
                climb =  climb,
                angle = angle,
                isMirror = mirror,
                userID = userId,
                attemptId = 0,
                bidCount = 1,
                quality = quality,
                difficulty = difficulty,
                isBenchmark = false,
                comment = "",
                climbedAt = Date())
    }

    private fun onCreateAscentClicked() {
        // Opens the full ascent editor with the seeds even when they are not savable.
        val ascentSeeds = ascentSeeds() ?: return

        stopToolbox()

        startActivityForResult(CreateAscentActivity.newStartIntent(requireContext(), ascentSeeds), REQUEST_CREATE_ASCENT)
    }

    /**
     * Saves without any screen, but only when the seeds are savable and both quality and
     * difficulty are known; otherwise nothing happens. The outcome arrives through the state
     * observer registered in onCreate.
     */
    private fun onQuickLogAscentClicked() {
        val ascentSeeds = ascentSeeds()
        if (ascentSeeds != null && ascentSeeds.isSavable()) {
            val quality = ascentSeeds.quality
            val difficulty = ascentSeeds.difficulty
            if (quality != null && difficulty != null) {
                val ad = AscentDetails(
                    uuid = ascentSeeds.uuid,
                    climbUUID = ascentSeeds.climb.uuid,
                    angle = ascentSeeds.angle,
                    isMirror = ascentSeeds.isMirror,
                    userID = ascentSeeds.userID,
                    attemptID = ascentSeeds.attemptId,
                    bidCount = ascentSeeds.bidCount,
                    quality = quality,
                    difficulty = difficulty,
                    isBenchmark = ascentSeeds.isBenchmark,
                    comment = ascentSeeds.comment,
                    climbedAt = ascentSeeds.climbedAt)
                quickLogAscentViewModel.save(ad)
            }
        }
    }

    /**
     * Takes the same guards as ascentSeeds but needs no stats, since a bid carries no grade or
     * quality.
     */
    private fun bidSeeds(): BidSeeds? {
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END context is null. Bailing out.")
            return null
        }

        val userId = AllServices.readSession()?.userId
        if (userId == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END user ID is null. Bailing out.")
            return null
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END climb UUID is null. Bailing out.")
            return null
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END climb is null. Bailing out.")
            return null
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END wall is null. Bailing out.")
            return null
        }

        val angle = AllServices.readCurrentAngle(wall)
        val mirror = viewModel.mirrored

        return BidSeeds(
                uuid =  UUID.randomUUID().toString().replace(oldValue = "-", newValue = ""),
                climb =  climb,
                angle = angle,
                isMirror = mirror,
                bidCount = 1,
                userID = userId,
                comment = "",
                climbedAt = Date())
    }

    private fun onLogBidClicked() {
        val bidSeeds = bidSeeds() ?: return

        stopToolbox()

        // Opens the bid editor; its result under REQUEST_CREATE_BID triggers update.
        startActivityForResult(CreateBidActivity.newStartIntent(requireContext(), bidSeeds), REQUEST_CREATE_BID)
    }

    private fun onQuickLogBidClicked() {
        // Saves one bid straight away when seeds exist, and the toast comes from the bid state
        // observer.
        bidSeeds()?.also {
            quickLogBidViewModel.save(BidDetails(
                    uuid = it.uuid,
                    userID = it.userID,
                    climbUUID = it.climb.uuid,
                    angle = it.angle,
                    isMirror = it.isMirror,
                    bidCount = it.bidCount,
                    comment = it.comment,
                    climbedAt = it.climbedAt))
        }
    }

    /**
     * Needs a user and a selection but does not read the climb. The result under
     * REQUEST_CIRCUIT_CLIMB triggers update.
     */
    private fun onLabelClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END context is null. Bailing out.")
            return
        }

        val userId = AllServices.readSession()?.userId
        if (userId == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        stopToolbox()

        startActivityForResult(CircuitClimbActivity.startIntent(climbUUID), REQUEST_CIRCUIT_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END")
    }

    private fun onReportClimbClicked() {
        Log.d("<AuroraBoard>", "<ClimbFragment><onReportClimbClicked> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END climb is null. Bailing out.")
            return
        }

        stopToolbox()

        // Started without a request code, so no result comes back to this fragment.
        startReportClimbActivity(context, climbUUID, climb.type)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END")
    }

    /**
     * Toggles mirroring, then runs the swipe sequence without changing the selection or the timer,
     * so the same climb is redrawn mirrored from frame 0.
     */
    private fun onMirrorClicked() {

        viewModel.toggleMirrored()

        stopToolbox()
        _frame = 0
        update()
        resetToolbox()
    }

    /**
     * Opens the info screen at the wall's current angle, so the climb and wall must both resolve.
     */
    private fun onInfoClicked() {
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END context is null. Bailing out.")
            return
        }

        val userId = AllServices.readSession()?.userId
        if (userId == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END Could not find wall. Bailing out.")
            return
        }

        startActivity(ClimbInfoActivity.startIntent(climbUUID, AllServices.readCurrentAngle(wall)))
    }

    private fun onSetterUsernameClicked() {
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onSetterUsernameClicked> END context is null. Bailing out.")
            return
        }
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onSetterUsernameClicked> END climb UUID is null. Bailing out.")
            return
        }
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onSetterUsernameClicked> END Could not find climb. Bailing out.")
            return
        }

        // Goes to the setter's profile with the slide animations defined in navToProfile.
        navToProfile(findNavController(), Profile(climb.setterId, climb.setterUsername))
    }

    private fun onBetaLinksButtonClicked() {
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find wall. Bailing out.")
            return
        }

        startActivity(BetaLinksActivity.startIntent(climbUUID, AllServices.readCurrentAngle(wall)))
    }

    /**
     * No update happens here. The screen refreshes when the view model's changed flag, observed in
     * onCreate, turns true.
     */
    private fun onTagClicked(name: String) {
        val climbUUID = viewModel.selectedClimbUUID ?: return
        viewModel.toggleTag(climbUUID, name)
    }

    private fun onLikeClicked() {
        onTagClicked("~flag")
    }

    private fun onBlockClicked() {
        onTagClicked("~block")
    }

    private fun onShareClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> BEGIN")

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END climb is null. Bailing out.")
            return
        }

        stopToolbox()

        // Shares the climb's deep link as plain text, built with the host from the deep_link_host
        // resource, through a chooser with no title.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, climb.deepLinkURL(getString(R.string.deep_link_host)))
        }
        startActivity(Intent.createChooser(intent, null))

        Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END")
    }

    /**
     * Also stops the timer, since a successful delist may pop this screen.
     */
    private fun onDelistClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END climb is null. Bailing out.")
            return
        }

        stopTimerView()

        stopToolbox()

        val intent = intentForDelistClimbActivity(context = context, climbUUID = climb.uuid, climbType = climb.type)
        startActivityForResult(intent, REQUEST_DELIST_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END")
    }

    private fun onSetBoulderClicked() {
        segueToCreateClimb(ClimbType.Boulder)
    }

    private fun onSetRouteClicked() {
        segueToCreateClimb(ClimbType.Route)
    }

    /**
     * Starts the hold editor for a new climb on the current wall. The hold-count limits default to
     * 2 and 35 and are replaced by the product's values, which may be null, when the product is
     * found. A new route gets a frame pace of 10000 and a boulder 0. Whether it saves as a draft
     * comes from a resource flag.
     */
    private fun segueToCreateClimb(climbType: ClimbType) {
        Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find context. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not climb UUID. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find wall. Bailing out.")
            return
        }

        stopTimerView()

        stopToolbox()

        var minCountInFrame : Int? = 2
        var maxCountInFrame : Int? = 35
        AllServices.readProduct(wall.productId)?.also {
            minCountInFrame = it.minCountInFrame
            maxCountInFrame = it.maxCountInFrame
        }
        val cachedViewModel = ClimbsServices.cacheSetClimbViewModel(
            uuid = null,
            type = climbType,
            name = "",
            description = "",
            placements = mutableListOf(),
            framesCount = 1,
            framesPace = if (climbType == ClimbType.Route) 10000 else 0,
            isDraft = resources.getBoolean(R.bool.climb_save_as_draft),
            wall = wall,
            minCountInFrame = minCountInFrame,
            maxCountInFrame = maxCountInFrame)

        // A null from the cache means there is nothing to hand the editor, so the action stops
        // here.
        if (cachedViewModel == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> Could not cache view model. Bailing out.")
            return
        }

        val intent = SetClimbHoldsActivity.newStartIntent(context, cachedViewModel)

        startActivityForResult(intent, REQUEST_SET_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END")
    }

    /**
     * Same flow as segueToCreateClimb, but it seeds the editor with the selected climb's own uuid,
     * type, name, description, placements, frames and draft flag.
     */
    private fun onEditClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not climb UUID. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not find wall. Bailing out.")
            return
        }

        stopTimerView()

        stopToolbox()

        val placements = mutableListOf<ClimbPlacement>()
        climb.placements.forEach {
            placements.add(it) // Copies the placements into a mutable list.
        }
        var minCountInFrame : Int? = 2
        var maxCountInFrame : Int? = 35
        AllServices.readProduct(wall.productId)?.also {
            minCountInFrame = it.minCountInFrame
            maxCountInFrame = it.maxCountInFrame
        }
        val cachedViewModel = ClimbsServices.cacheSetClimbViewModel(
            uuid = climb.uuid,
            type = climb.type,
            name = climb.name,
            description = climb.description,
            placements = placements,
            framesCount = climb.framesCount,
            framesPace = climb.framesPace,
            isDraft = climb.isDraft,
            wall = wall,
            minCountInFrame = minCountInFrame,
            maxCountInFrame = maxCountInFrame)

        if (cachedViewModel == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> Could not cache view model. Bailing out.")
            return
        }

        startActivityForResult(
            SetClimbHoldsActivity.newStartIntent(context, cachedViewModel),
            REQUEST_SET_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END")
    }

    // </actions>

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result passes through here, including the LED dialog's result via its target
        // fragment.
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> BEGIN")

        // The cached view model keys are cleared first, for every result, before any of the early
        // returns below.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        // Reconfigure wall is handled before the generic checks because it needs no data; it
        // refreshes only on RESULT_OK.
        if (requestCode == REQUEST_RECONFIGURE_WALL) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_RECONFIGURE_WALL.")
            if (resultCode == Activity.RESULT_OK) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END The resultCode was Activity.RESULT_OK.")
                update()
            } else {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END The resultCode was __not__ Activity.RESULT_OK.")
            }
            return
        }

        // Every other request needs RESULT_OK and a non-null data intent, so an OK result without
        // data refreshes nothing.
        if (resultCode != Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
            return
        }

        if (data == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The data was null.")
            return
        }

        @Suppress("UNCHECKED_CAST")
        when (requestCode) {
            REQUEST_ANGLE -> {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_ANGLE.")
                // The angle arrives as a String under "value" and is parsed with toInt, which
                // throws NumberFormatException for a non-integer string.
                val angleString = data.getSerializableExtra("value") as? String
                if (angleString == null) {
                    Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END No angle in bundle. Bailing out.")
                    return
                }
                val angle = angleString.toInt()
                val climbUUID = viewModel.selectedClimbUUID
                if (climbUUID == null) {
                    Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not climb UUID. Bailing out.")
                    return
                }
                val climb = AllServices.readClimb(climbUUID)
                if (climb == null) {
                    Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not find climb. Bailing out.")
                    return
                }
                val wall = viewModel.getWall2(climb)
                if (wall == null) {
                    Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not find wall. Bailing out.")
                    return
                }
                // The angle is stored per wall UUID, and update then reads it back through
                // readCurrentAngle.
                AllServices.saveLocalAngle(angle = angle, wallUUID = wall.uuid)
                update()
            }
            REQUEST_CREATE_ASCENT -> {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_CREATE_ASCENT.")
                update()
            }
            REQUEST_CREATE_BID -> {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_CREATE_BID.")
                update()
            }
            REQUEST_LED_CONNECT -> {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> The requestCode was REQUEST_LED_CONNECT.")
                update()
            }
            REQUEST_SET_CLIMB -> {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb was set!")

                val climbUUID = data.getSerializableExtra("climbUUID") as? String
                if (climbUUID == null) {
                    Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                    return
                }

                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The climb's UUID is $climbUUID.")

                // The view model is told first so that goToClimb can find the new climb; the
                // screen refreshes only if it is selected.
                viewModel.addNewlySetClimb(climbUUID)

                if (viewModel.goToClimb(climbUUID)) {
                    update()
                }
            }
            REQUEST_PUBLISH_CLIMB -> {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb was published!")

                val climbUUID = data.getSerializableExtra("climbUUID") as? String
                if (climbUUID == null) {
                    Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                    return
                }

                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The published climb's UUID is $climbUUID.")

                viewModel.reloadClimb(climbUUID)

                update()
            }
            REQUEST_DELIST_CLIMB -> {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb delisted!")

                val climbUUID = data.getSerializableExtra("climbUUID") as? String
                if (climbUUID == null) {
                    Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                    return
                }

                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The delisted climb's UUID is $climbUUID.")

                // If removing the climb leaves nothing selected, the screen pops off the back
                // stack instead of showing the not-found view.
                viewModel.removeClimb(climbUUID)

                if (viewModel.selectedClimbUUID != null) {
                    update()
                } else {
                    findNavController().popBackStack()
                }
            }
            REQUEST_CIRCUIT_CLIMB -> {
                update()
            }
            else -> {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> No matching handler for requestCode $requestCode.")
            }
        }

        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END")

    }

    // <Timer>

    private fun showTimerView() {
        timerView.visibility = View.VISIBLE
    }

    private fun hideTimerView() {
        timerView.visibility = View.GONE
    }

    /**
     * A stopped timer stays stopped; only a running one restarts its countdown for the new climb.
     */
    private fun resetTimeElapsed() {
        if (timerView.playing) {
            timerView.restart()
        }
    }

    private fun onTimerClicked() {
        // The dialog lives in childFragmentManager, tied to this fragment.
        StartTimerDialogFragment().show(childFragmentManager, null)
    }

    // <interval>

    fun onTimerIntervalPicked(interval: Int) {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIntervalPicked> BEGIN interval: $interval")
        timerView.clearTimer()
        timerView.setRunningTime(interval * 1000)
        showTimerView()
        timerView.restart()
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIntervalPicked> END")
    }

    // </interval>

    // <TimerViewDelegate>

    private fun stopTimerView(){
        Log.d("<AuroraBoard>", "<Climb2Fragment><stopTimerView> BEGIN")
        hideTimerView()
        timerView.clearTimer()
        Log.d("<AuroraBoard>", "<Climb2Fragment><stopTimerView> END")
    }

    /**
     * Steps through climbs on each expiry. On a mirrorable layout every climb is shown plain and
     * then mirrored: an unmirrored climb is mirrored in place, and a mirrored one is unmirrored
     * before moving to the next. With climbs A and B the order is A, A mirrored, B, B mirrored, A.
     * Other layouts just advance. The timer restarts at the end in every case.
     */
    override fun onTimerIsUp() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIsUp> BEGIN")

        val climbUUID = viewModel.selectedClimbUUID

        val climb = if (climbUUID != null) {
            AllServices.readClimb(climbUUID)
        } else {
            null
        }

        val wall = if (climb != null) {
            viewModel.getWall2(climb)
        } else {
            null
        }

        val layout = if (wall != null) {
            AllServices.readLayout(wall.layoutId)
        } else {
            null
        }

        val isMirrorHandled = if (layout != null && layout.isMirrored) {
            if (viewModel.mirrored) {
                viewModel.toggleMirrored()
                onSwipeLeft()
            } else {
                onMirrorClicked()
            }
            true
        } else {
            false
        }

        if (!isMirrorHandled) {
            onSwipeLeft()
        }
        timerView.restart()

        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIsUp> END")
    }

    override fun onTimerStop(){

        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerStop> BEGIN")
        // Stopping only hides the view; the cleared state is handled by stopTimerView.
        hideTimerView()
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerStop> END")
        
    }

    // </TimerViewDelegate>

    // </Timer>

    // <Toolbox>

    private fun showToolbox() {
        toolbox.visibility = View.VISIBLE
    }

    private fun hideToolbox() {
        toolbox.visibility = View.GONE
    }

    /**
     * The toolbox is shown only for route climbs, and hidden with no selection or no climb.
     */
    private fun updateToolbox(){
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            hideToolbox()
        } else {
            val climb = AllServices.readClimb(climbUUID)
            if (climb != null && climb.isRoute) {
                showToolbox()
            } else {
                hideToolbox()
            }
        }
    }

    private fun stopToolbox(){
        Log.d("<AuroraBoard>", "<ClimbFragment><StopToolbox> BEGIN *********************")
        toolbox.stop()
        Log.d("<AuroraBoard>", "<ClimbFragment><StopToolbox> END")
    }

    /**
     * Always stops and returns to frame 0 first. A route gets its frame count, its saved preferred
     * pace or else its own pace, its own pace as the default, and any saved units. Anything else
     * gets 1 frame at pace 1000.
     */
    private fun resetToolbox() {
        toolbox.apply {
            stop()
            setFrame(0)
        }
        val climbUUID = viewModel.selectedClimbUUID
        val climb = if (climbUUID != null) { AllServices.readClimb(climbUUID) } else { null }
        if (climb != null && climb.isRoute) {
            toolbox.apply {
                setFramesCount(climb.framesCount)
                // let returns Unit when a preferred pace exists, so run applies the climb's pace
                // only when none is saved.
                AllServices.readPreferredFramesPace(climb.uuid)?.let { frame ->
                    setFramesPace(frame)
                } ?: run {
                    setFramesPace(climb.framesPace)
                }
                setDefaultFramesPace(climb.framesPace)
            }

            AllServices.readPreferredToolboxUnits()?.also {
                toolbox.setUnits(it)
            }
        } else {
            toolbox.apply {
                setFramesCount(1)
                setFramesPace(1000)
                setDefaultFramesPace(1000)
            }
        }
    }

    // <ToolboxDelegate>

    override fun onFrameChanged(frame: Int) {
        // Redraws only on a real change, since each update re-reads the climb and resends it to
        // the wall.
        if (_frame != frame) {
            _frame = frame
            update()
        }
    }

    /**
     * Stores a per-climb pace preference for routes only. Choosing the climb's own pace deletes
     * the preference: with a climb pace of 10000, picking 8000 saves it, and picking 10000 again
     * removes it.
     */
    override fun onFramesPaceChanged(framesPace: Int) {
        val climbUUID = viewModel.selectedClimbUUID
        val climb = if (climbUUID != null) { AllServices.readClimb(climbUUID) } else { null }
        if (climb != null && climb.isRoute) {
            if (framesPace == climb.framesPace) {
                AllServices.deletePreferredFramesPace(climb.uuid)
            } else {
                AllServices.savePreferredFramesPace(framesPace = framesPace, climbUUID = climb.uuid)
            }
        }
    }

    override fun onToolboxUnitsChanged(units: ToolboxUnits) {
        // Units are saved globally rather than per climb, and resetToolbox applies them.
        AllServices.savePreferredToolboxUnits(units)
    }

    // </ToolboxDelegate>

    // </Toolbox>
}
