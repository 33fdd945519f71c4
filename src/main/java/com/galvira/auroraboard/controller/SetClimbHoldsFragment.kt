/*
 * Lets the user place holds on a climb picture by tapping, and mirrors each picture on a connected
 * LED wall over Bluetooth. For routes, animation frames are edited through a toolbox. State lives
 * in a SetClimbViewModel fetched from ViewModelCache by the key in the fragment arguments. Most
 * changes (a tap, a frame switch, a frame added or removed, a new LED connection) end in drawClimb
 * and an options-menu invalidation, and onPrepareOptionsMenu then rebuilds the menu from the view
 * model. Child screens (the angle picker, the LED connect dialog and the details activity) report
 * back through onActivityResult, which first frees the cache entries made for them. Closing the
 * screen is left to SetClimbHoldsActivity through onBackClicked or onClimbSaved.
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
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.ConnectionKind
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.ClimbDrawingModel
import com.galvira.auroraboard.view.ClimbTouchHandler
import com.galvira.auroraboard.view.ClimbView
import com.galvira.auroraboard.view.Toolbox
import com.galvira.auroraboard.view.ToolboxDelegate
import com.galvira.auroraboard.view.ToolboxUnits
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

class SetClimbHoldsFragment: Fragment(), ClimbTouchHandler, ToolboxDelegate, BluetoothServiceObserver {
    private lateinit var viewModel: SetClimbViewModel
    private lateinit var climbView: ClimbView
    private lateinit var toolbox: Toolbox
    private var viewModelCacheKey: String? = null
    /**
     * Cache keys made for child screens, currently the angle options list, which are removed from
     * ViewModelCache on the next onActivityResult whatever its request code or result.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    /**
     * Used only on API 31 and newer. The connect flow goes on to the LED dialog only if every
     * permission in getDesiredBluetoothPermission was granted; a single denial shows an alert
     * instead.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allAreGranted = getDesiredBluetoothPermission().all { permissions.getOrDefault(it, false) }
        if (allAreGranted) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><requestMultiplePermissions> All permissions are granted.")
            afterBluetoothEnabled()
        } else {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><requestMultiplePermissions> All permissions are NOT granted.")
            simpleAlert(this.context, message = R.string.ble_not_enabled)
        }
    }
    /**
     * Used below API 31 when Bluetooth is off. The system request to turn it on must come back
     * RESULT_OK before the LED dialog opens; any other result shows an alert.
     */
    private val requestBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><requestBluetooth><onActivityResult> BEGIN")
        if (result == null) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><requestBluetooth><onActivityResult> The result was null.")
            simpleAlert(this.context, message = R.string.ble_no_result)
        } else if (result.resultCode == Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><requestBluetooth><onActivityResult> The resultCode was Activity.RESULT_OK.")
            afterBluetoothEnabled()
        } else {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><requestBluetooth><onActivityResult> END The resultCode was NOT Activity.RESULT_OK.")
            simpleAlert(this.context, message = R.string.ble_not_enabled)
        }
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><requestBluetooth><onActivityResult> END")
    }

    companion object {
        fun newInstance(viewModelCacheKey: String): SetClimbHoldsFragment {
            val fragment = SetClimbHoldsFragment()

            val args = Bundle()
            // The key goes into the arguments bundle, which the fragment keeps when the system
            // recreates it, so onCreate can always recover it.
            args.putSerializable("viewModelCacheKey", viewModelCacheKey)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both the key and a cached SetClimbViewModel are required, because viewModel is lateinit
        // and read by nearly every method; a missing or wrong-typed entry throws before
        // super.onCreate.
        val viewModelCacheKey = arguments?.getSerializable("viewModelCacheKey") as? String ?: throw NullPointerException("SetClimbHoldsFragment: onCreate: No viewModelCacheKey in the arguments.")
        val viewModel = ViewModelCache.getViewModel(viewModelCacheKey) as? SetClimbViewModel ?: throw NullPointerException("SetClimbHoldsFragment: onCreate: Could not load view model from cache.")
        this.viewModelCacheKey = viewModelCacheKey
        this.viewModel = viewModel

        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_set_climb_holds, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_set_climb_holds, container, false)

        climbView = root.findViewById(R.id.climb)
        climbView.setTouchHandler(this)

        toolbox = root.findViewById(R.id.toolbox)
        // Only routes have frames; for other climb types the toolbox is hidden and no delegate is
        // set on it.
        if (viewModel.type == ClimbType.Route) {
            toolbox.setDelegate(this)
            toolbox.setFramesCount(viewModel.framesCount)
            toolbox.setFramesPace(viewModel.framesPace)
            toolbox.setFrame(viewModel.frame)
            // Units are applied only when a preference was saved earlier through
            // onToolboxUnitsChanged; otherwise the toolbox keeps its own setting.
            AllServices.readPreferredToolboxUnits()?.let {
                toolbox.setUnits(it)
            }
        } else {
            toolbox.visibility = View.GONE
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // Redraws and refreshes the menu on each resume, so view model changes made while the
        // fragment was paused show up.
        update()
    }

    // The model data has changed.
    private fun update() {
        drawClimb(null)
        updateMenu()
    }

    override fun onTap(x: Float, y: Float) {
        Log.d("<AuroraBoard>", "<setting><touch><SetClimbHoldsFragment><onTap> BEGIN x = $x, y = $y")
        // addPlacement returns the placement at the tap point, which is passed to the drawing as
        // its feature.
        val tappedPlacement = viewModel.addPlacement(x, y)
        drawClimb(tappedPlacement)
        updateMenu()
        Log.d("<AuroraBoard>", "<setting><touch><SetClimbHoldsFragment><onTap> END")
    }

    /**
     * Builds one ClimbDrawingModel from the product size's edges and image, the hold set images,
     * the given placements and the color-blind and contrast-blind settings, then sends the same
     * placements to the LED wall. If the product size cannot be read, neither the screen nor the
     * wall is updated.
     */
    private fun drawClimbHelper(cpmds: List<ClimbPlacementMinimalData>, feature: ClimbPlacementMinimalData?) {
        val wall = viewModel.wall
        val productSize = AllServices.readProductSize(wall.productSizeId) ?: run {
            Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><drawClimbHelper> END The productSize object is null. Bailing out.")
            return
        }
        val model = ClimbDrawingModel(
            productSize.edgeLeft,
            productSize.edgeRight,
            productSize.edgeBottom,
            productSize.edgeTop,
            productSize.imageFilename,
            AllServices.readHoldSetImageFilenames(wall),
            cpmds,
            feature,
            AllServices.readColorBlind(),
            AllServices.readContrastBlind(),
        )
        climbView.setModel(model)

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><drawClimbHelper> Will call the bluetooth service to display the climb.")
        // Runs on every redraw, including the empty list from clearPicture, so the wall follows
        // the picture. The WallMatchBits carry the layout and product size the placements belong
        // to.
        AllServices.bluetoothService.display(
            cpmds,
            WallMatchBits(
                wall.layoutId,
                wall.productSizeId,
            ),
            null
        )
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><drawClimbHelper> Did call the bluetooth service to display the climb.")
    }

    private fun drawClimb(feature: ClimbPlacementMinimalData?) {
        val cpmds = viewModel.getClimbPlacementMinimalData()
        drawClimbHelper(cpmds, feature)
    }

    /**
     * Blanks both the screen and the wall; only flicker uses it.
     */
    private fun clearPicture() {
        drawClimbHelper(listOf(), null)
    }

    private fun updateMenu() {
        // Invalidation makes the system call onPrepareOptionsMenu again, which is where the menu
        // picks up the view model's state.
        activity?.invalidateOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val angleMenuItem = menu.findItem(R.id.angle)
        // The title always shows the current angle, but the item can only be used on adjustable
        // walls.
        angleMenuItem.title = "${viewModel.angle}°"
        if (viewModel.wall.isAdjustable) {
            enableMenuItem(angleMenuItem)
        } else {
            disableMenuItem(angleMenuItem)
        }

        val connectMenuItem = menu.findItem(R.id.connect)
        val wall = viewModel.wall
        val connectionKind = AllServices.bluetoothService.getConnectionKind(WallMatchBits(wall.layoutId, wall.productSizeId))
        // The bulb has three looks: solid when connected to a wall matching this layout and size,
        // translucent when connected to a different wall, and plain for any other connection
        // state.
        when (connectionKind) {
            ConnectionKind.CONNECTED_DOES_MATCH -> {
                connectMenuItem.setIcon(R.drawable.ic_bulb_selected)
            }
            ConnectionKind.CONNECTED_DOES_NOT_MATCH -> {
                connectMenuItem.setIcon(R.drawable.ic_bulb_selected_translucent)
            }
            else -> {
                connectMenuItem.setIcon(R.drawable.ic_bulb)
            }
        }

        val forwardMenuItem = menu.findItem(R.id.forward)
        // Forward uses the appearance helpers, unlike the other items. onForwardClicked checks the
        // errors again itself and lists them when there are any.
        if (viewModel.validationErrorsOnHolds().count() < 1) {
            enabledAppearanceMenuItem(forwardMenuItem)
        } else {
            disabledAppearanceMenuItem(forwardMenuItem)
        }

        val duplicateFrameMenuItem = menu.findItem(R.id.duplicate_frame)
        val deleteFrameMenuItem = menu.findItem(R.id.delete_frame)
        // The frame items exist only for routes; each is shown but disabled when the view model
        // refuses the action.
        if (viewModel.type == ClimbType.Route) {
            duplicateFrameMenuItem.isVisible = true
            if (viewModel.canDuplicateFrame()) {
                enableMenuItem(duplicateFrameMenuItem)
            } else {
                disableMenuItem(duplicateFrameMenuItem)
            }
            deleteFrameMenuItem.isVisible = true
            if (viewModel.canDeleteFrame()) {
                enableMenuItem(deleteFrameMenuItem)
            } else {
                disableMenuItem(deleteFrameMenuItem)
            }
        } else {
            menu.findItem(R.id.duplicate_frame).isVisible = false
            menu.findItem(R.id.delete_frame).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete_frame -> {
                onDeleteFrameClicked()
                true
            }
            R.id.duplicate_frame -> {
                onDuplicateFrameClicked()
                true
            }
            R.id.connect -> {
                // One item does both jobs: when connected it offers to disconnect after
                // confirmation, otherwise it starts the connect flow.
                if (AllServices.bluetoothService.isConnected()) {
                    onDisconnectClicked()
                } else {
                    onConnectClicked()
                }
                true
            }
            R.id.angle -> {
                onChangeAngleClicked()
                true
            }
            R.id.forward -> {
                onForwardClicked()
                true
            }
            else-> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun onChangeAngleClicked() {
        // The angle choices are put in ViewModelCache under a new key so the picker can load them
        // by key, and the key is recorded to be freed when a result returns. Each option's value
        // is the angle as text, which onActivityResult parses back; for example 40 becomes value
        // "40" shown as "40°".
        val angles = AllServices.readAngles(viewModel.wall.productId)
        val options = angles.map {
            SinglePickerOption(it.toString(), "${it}°")
        } as MutableList<SinglePickerOption>
        val optionsKey = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(optionsKey)

        val fragment = SinglePickerFragment.newInstance(getString(R.string.SetAtAngle), optionsKey, viewModel.angle.toString(), null)
        // The target fragment and REQUEST_ANGLE route the picker's choice into onActivityResult
        // below.
        fragment.setTargetFragment(this, REQUEST_ANGLE)
        fragmentManager?.let { fragment.show(it, "SinglePickerFragment") }
    }

    private fun onDisconnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onDisconnectClicked> BEGIN")
        val context = activity ?: return
        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(getString(R.string.confirm))
        alertDialog.setMessage(getString(R.string.confirm_disconnect))

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel)) { dialog, which ->
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Disconnect)) { dialog, which ->
            AllServices.bluetoothService.disconnect()
            updateMenu()
        }

        alertDialog.show()
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onDisconnectClicked> END")
    }

    private fun onConnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> END. Bailing out. Context is null.")
            return
        }
        val bluetoothService = AllServices.bluetoothService
        // An unsupported device gets a toast. API 31 and newer asks for runtime permissions. Older
        // versions check whether Bluetooth is on and, if it is off, ask the user to turn it on.
        // Each path that succeeds ends in afterBluetoothEnabled.
        if (bluetoothService.isBluetoothSupported(context)) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> Bluetooth is supported on this device.")
            // On this branch the enabled check is not made; only the permission result decides.
            if (Build.VERSION.SDK_INT >= 31) {
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> Android >= 12.")
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> Will request multiple Bluetooth permissions.")
                requestMultiplePermissions.launch(getDesiredBluetoothPermission())
            } else {
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> Android < 12")
                if (bluetoothService.isBluetoothEnabled(context)) {
                    Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> Bluetooth is enabled.")
                    afterBluetoothEnabled()
                } else {
                    Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> Bluetooth is NOT enabled.")
                    Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> Will request to enable Bluetooth.")
                    val enableBtIntent = bluetoothService.enableBluetoothIntentFactory()
                    requestBluetooth.launch(enableBtIntent)
                }
            }
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> END")
        } else {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> END. Bailing out. Bluetooth is not supported on this device.")
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the LED connect dialog for this wall's layout and product size; its result comes back
     * under REQUEST_LED_CONNECT.
     */
    private fun afterBluetoothEnabled() {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><afterBluetoothEnabled> BEGIN")
        val wall = viewModel.wall
        val fragment = LEDConnectDialogFragment.newInstance(WallMatchBits(wall.layoutId, wall.productSizeId))
        fragment.setTargetFragment(this, REQUEST_LED_CONNECT)
        fragmentManager?.let { fragment.show(it, "LEDConnectDialogFragment") }

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><afterBluetoothEnabled> END")
    }

    private fun showValidationErrors(errors: List<String>) {
        val context = activity ?: return
        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage(errors.joinToString("\n"))

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which ->}

        alertDialog.show()
    }

    private fun onDuplicateFrameClicked() {
        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onDuplicateFrameClicked> BEGIN There are no errors in the hold selections. Will start climb details view.")
        // Does nothing when the view model refuses, so the toolbox's frame count stays in step
        // with the view model's.
        if (!viewModel.canDuplicateFrame()) { return }
        viewModel.duplicateFrame()
        // The toolbox keeps its own frame count and must be told each time the view model adds or
        // removes a frame.
        toolbox.addFrame()
        updateMenu()
        // Blanks the picture and wall and redraws 250 ms later, so the frame change is visible.
        flicker()
        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onDuplicateFrameClicked> END")
    }

    private fun onDeleteFrameClicked() {
        val context = activity ?: return
        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(getString(R.string.confirm))
        alertDialog.setMessage(getString(R.string.confirm_delete_frame))

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel)) { dialog, which ->
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete)) { dialog, which ->
            if (!viewModel.canDeleteFrame()) { return@setButton }
            viewModel.deleteFrame()
            toolbox.removeFrame()
            updateMenu()
            flicker()
        }

        alertDialog.show()
    }

    private fun onForwardClicked() {
        val errors = viewModel.validationErrorsOnHolds()
        if (errors.count() > 0) {
            showValidationErrors(errors)
        } else {
            Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onForwardClicked> There are no errors in the hold selections. Will start climb details view.")

            // Copied into locals so the null checks allow non-null use below.
            val viewModelCacheKey = this.viewModelCacheKey
            if (viewModelCacheKey == null) {
                Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onForwardClicked> END The viewModelCacheKey is null. Bailing out.")
                return
            }
            val context = this.context
            if (context == null) {
                Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onForwardClicked> END The context is null. Bailing out.")
                return
            }

            // The toolbox is stopped before this screen is covered; onStop stops it as well.
            toolbox.stop()

            val intent = intentForSetClimbDetailsActivity(context, viewModelCacheKey)
            // The details activity gets the same cache key. Its RESULT_OK with a climbUUID extra
            // comes back under REQUEST_SET_CLIMB_DETAILS and closes this screen too.
            startActivityForResult(intent, REQUEST_SET_CLIMB_DETAILS)
        }
    }

    fun onBackClicked() {
        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onBackClicked> BEGIN The userId is ${viewModel.setterId}")
        // A blank climb is left without asking; otherwise the dialog's wording comes from the view
        // model's string resources.
        if (viewModel.isBlank()) {
            finishBackClicked()
        } else {
            confirmBackClicked()
        }
    }

    private fun confirmBackClicked() {
        val context = activity ?: return
        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(getString(R.string.confirm))
        alertDialog.setMessage(resources.getString(viewModel.cancelQuestion))

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(viewModel.cancelDeny)) { dialog, which ->
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(viewModel.cancelConfirm)) { dialog, which ->
            finishBackClicked()
        }

        alertDialog.show()
    }

    fun finishBackClicked() {
        (activity as? SetClimbHoldsActivity)?.onBackClicked()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> BEGIN")
        // Runs before the result code is checked, so a cancelled picker still frees its cached
        // options.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if (resultCode != Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
            return
        }
        if (data == null) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END The data was null.")
            return
        }
        if (requestCode == REQUEST_ANGLE) {
            val angleStr = data.getSerializableExtra("value") as? String
            // An OK angle result without a value extra throws instead of being ignored.
            if (angleStr == null) {
                throw NullPointerException("<SetClimbHoldsFragment><onActivityResult> No angle value in extras.")
            }
            // parseInt throws NumberFormatException on text that is not an integer.
            viewModel.angle = Integer.parseInt(angleStr)
            updateMenu()
        } else if (requestCode == REQUEST_LED_CONNECT) {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> The requestCode was REQUEST_LED_CONNECT.")
            // After a connection the bulb icon updates, and the redraw also sends the current
            // climb to the newly connected wall.
            updateMenu()
            drawClimb(null)
        } else if (requestCode == REQUEST_SET_CLIMB_DETAILS) {
            Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onActivityResult> The requestCode was REQUEST_SET_CLIMB_DETAILS.")
            val climbUUID = data.getSerializableExtra("climbUUID") as? String
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }
            Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onActivityResult> The climb's UUID is $climbUUID.")
            // Hands the UUID to the activity, which returns it to its own caller and finishes.
            afterSaveClimb(climbUUID)
        } else {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> No matching handler for requestCode $requestCode.")
        }


        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END")
    }

    private fun afterSaveClimb(climbUUID: String) {
        (activity as? SetClimbHoldsActivity)?.onClimbSaved(climbUUID)
    }

    override fun onFrameChanged(frame: Int) {
        // Ignored when the frame is unchanged; otherwise update redraws the holds of the new frame
        // and refreshes the menu.
        if (viewModel.frame != frame) {
            viewModel.frame = frame
            update()
        }
    }

    override fun onFramesPaceChanged(framesPace: Int) {
        // Only stored in the view model; nothing is redrawn.
        if (viewModel.framesPace != framesPace) {
            viewModel.framesPace = framesPace
        }
    }

    override fun onToolboxUnitsChanged(units: ToolboxUnits) {
        // Saved so that the next onCreateView applies these units through
        // readPreferredToolboxUnits.
        AllServices.savePreferredToolboxUnits(units)
    }

    override fun onSwipeLeft() {}

    override fun onSwipeRight() {}

    /// Refresh the view after a momentary delay
    private val handler = Handler()
    /**
     * Cancels any pending redraw first, so rapid edits leave only one queued. For example, two
     * duplicates 100 ms apart redraw once, 250 ms after the second.
     */
    private fun flicker() {
        clearFlickerTimer()
        clearPicture()
        handler.postDelayed(flickerTask, 250)
    }

    /**
     * Restores the picture that flicker blanked, drawing the current frame with no feature.
     */
    private val flickerTask = Runnable {
        Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><fickerTask><run> BEGIN")
        drawClimb(null)
        clearFlickerTimer()
        Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><fickerTask><run> END")
    }

    override fun onStart() {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onStart> BEGIN")
        super.onStart()
        // Adding the observer here and removing it in onStop means wall events arrive only between
        // onStart and onStop.
        AllServices.bluetoothService.addObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onStart> END")
    }

    override fun onStop() {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onStop> BEGIN")
        super.onStop()
        // A pending flicker is cancelled so no redraw runs after the fragment stops.
        clearFlickerTimer()
        toolbox.stop()
        AllServices.bluetoothService.removeObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onStop> END")
    }

    override fun onDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onDidDisconnectFromWall> BEGIN")
        updateMenu()
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onDidDisconnectFromWall> END")
    }

    override fun onDidRotate() {
        Log.d("<AuroraBoard>", "<bluetooth><rotate><SetClimbHoldsFragment><onDidRotate> BEGIN")
        // The callback's thread is not assumed, so the toolbox view is updated through the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            toolbox.onDidRotate()
        }
        Log.d("<AuroraBoard>", "<bluetooth><rotate><SetClimbHoldsFragment><onDidRotate> END")
    }

    private fun clearFlickerTimer() {
        handler.removeCallbacks(flickerTask)
    }
}
