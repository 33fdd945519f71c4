/*
 * Runs Bluetooth LE discovery and one GATT connection to an LED wall, then streams climb placement
 * bytes to that wall in chunks. start must run first, because it creates the handler thread that
 * every timer (scan period, connecting tolerance, auto disconnect) and every stop or clean-up path
 * uses. startScanning reports each device whose name matches to observers as a new StdLEDWall. A
 * caller then runs connect on one of them, which claims the shared ledWall field, opens GATT,
 * finds the UART RX characteristic and, if present, subscribes to rotate notifications. display
 * builds bytes that sendBytes and sendChunk write one chunk per confirmed write, queueing later
 * buffers in a backlog. Every disconnect, and every connect attempt that gets past connect's
 * checks and then fails, ends in disconnectCleanUp, which releases ledWall only if it still points
 * at that wall.
 */
package com.galvira.auroraboard.local

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.service.AllServices

class StdBluetoothService(private val ledKitNameSubstring: String, private val ledsPerHold: Int): BluetoothService {
    /**
     * Set by start on a new HandlerThread, and every timer runnable runs on its looper. Any method
     * that posts or removes callbacks throws UninitializedPropertyAccessException if start has not
     * run.
     */
    private lateinit var handler: Handler
    /**
     * Filled on first use by getBluetoothManager and then reused. It stays null, and is looked up
     * again on the next call, if the system service is missing or is not a BluetoothManager.
     */
    private var bluetoothManager: BluetoothManager? = null
    /**
     * Cached by getBluetoothAdapter. stopScanning reads this field directly, so it only stops a
     * scan started through an adapter cached here.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * The one wall this service holds. connect sets it before GATT even opens, so isConnected,
     * getConnectionKind and the scan guard treat a pending connection as connected.
     * disconnectCleanUp clears it only when it still points at the wall being cleaned up.
     */
    private var ledWall: LEDWall? = null
    /**
     * Milliseconds. Once services are discovered it is set from the stored interval, which is
     * treated as seconds (for example 90 becomes 90000), and clean-up resets it to null. Null
     * means no auto disconnect gets scheduled.
     */
    var autoDisconnectInterval: Long? = null
    /**
     * 10 * 1000 * 60 = 600000 ms, ten minutes. After this long resetRunnable stops the scan and
     * empties the discovered list.
     */
    private val scanPeriod: Long = 10 * 1000 * 60

    // -- Run the reset procedure if the configured scan period expires.
    private val resetRunnable = Runnable {
        // Posted by startScanning and removed by reset and stopScanning, so it fires only when a
        // scan was started, or failed to start, and nothing stopped it within scanPeriod.
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><resetRunnable><run> The scan period expired. Will reset to stop scanning.")
        reset()
    }

    // -- Run the auto disconnect if it times out
    private val autoDisconnectRunnable: Runnable = Runnable {
        // Posted by rescheduleAutoDisconnectTimeout. Removing and reposting this same instance is
        // how each display restarts the idle countdown.
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><autoDisconnectRunnable><run> BEGIN")
        autoDisconnectTimedOut()
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><autoDisconnectRunnable><run> END")
    }

    /**
     * Milliseconds allowed from connect until onServicesDiscovered finds the RX characteristic.
     * When it runs out, the tolerance runnable treats the attempt as failed.
     */
    private var connectingTolerancePeriod: Long = 8 * 1000 // -- 8 seconds.
    private val connectingToleranceRunnable: Runnable = Runnable {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><connectingToleranceRunnable><run> BEGIN")
        connectingToleranceTimedOut()
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><connectingToleranceRunnable><run> END")
    }

    /**
     * True only between a successful startLeScan and stopScanning. While it is true, connect
     * refuses to run and startScanning refuses to start a second scan.
     */
    private var scanning = false

    /**
     * Devices already handled during the current scan. A device is added before its name is
     * checked, so a rejected one (no name, wrong name) is not reported again until reset clears
     * the list at the next scan.
     */
    private val discoveredDevices = mutableListOf<BluetoothDevice>()

    /**
     * Runs for each advertisement that passes the service UUID filter given to startLeScan. Each
     * new device whose name contains ledKitNameSubstring gets a fresh StdLEDWall, which is only
     * handed to observers; nothing connects to it here. Example: with substring "Aurora", "Aurora
     * Bluetooth#123456@2" is reported and "Kitchen Light" is dropped.
     */
    private val leScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        if (!discoveredDevices.contains(device)) {
            discoveredDevices.add(device)

            // Reading the name can throw a SecurityException when the Bluetooth connect permission
            // is missing. Any failure is handled like a null name, so the device is skipped.
            val deviceName: String? = try {
                device.name
            } catch (err: SecurityException) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Caught SecurityException getting device name.")
                null
            } catch (err: Throwable) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Caught Throwable getting device name.")
                null
            }

            if (deviceName != null) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Discovered a device. Device name \"${deviceName}\".")
                // contains is case sensitive, so the name must hold the substring with the same
                // letter case.
                if (!deviceName.contains(ledKitNameSubstring)) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><leScanCallback><onLeScan> END Device name \"${deviceName}\". Required to have substring \"${ledKitNameSubstring}\". Bailing out!")
                    return@LeScanCallback
                }
                val ledWall = StdLEDWall(device)
                notifyDidDiscoverWall(ledWall)
            } else {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><leScanCallback><onLeScan> END Discovered a device. Device name null. Bailing out!")
            }
        }
    }

    /**
     * mutableSetOf gives a LinkedHashSet, so each observer is held once and is notified in the
     * order it was added.
     */
    private val observers: MutableSet<BluetoothServiceObserver> = mutableSetOf()

    /**
     * Must run before any scanning, connecting or timer method, since all of them use handler.
     * Each call starts another HandlerThread and points handler at it.
     */
    override fun start() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><start> BEGIN Starting service.")
        val handlerThread = HandlerThread("StdBluetoothService Thread")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><start> END Service started.")
    }

    //region Bluetooth

    private fun getBluetoothManager(context: Context): BluetoothManager? {
        if (bluetoothManager == null) {
            bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        }
        return bluetoothManager
    }

    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        if (bluetoothAdapter == null) {
            // If no manager is available, the adapter stays null and the next call tries again. A
            // manager whose adapter is null also leaves the cache empty.
            val manager = getBluetoothManager(context) ?: return null
            bluetoothAdapter = manager.adapter
        }
        return bluetoothAdapter
    }

    override fun isBluetoothSupported(context: Context): Boolean {
        // Checks the LE feature specifically, since the scanning and GATT code here is LE only. A
        // device with classic Bluetooth but no LE reports false.
        val isBluetoothSupported = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        if (!isBluetoothSupported) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><isBluetoothSupported> Bluetooth is not supported.")
        }
        return isBluetoothSupported
    }

    override fun isBluetoothEnabled(context: Context): Boolean {
        val bluetoothAdapter = getBluetoothAdapter(context) ?: run {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><isBluetoothEnabled> Could not get BluetoothAdaptor. Returning false.")
            return false
        }
        // Reads the adapter's current state on each call; only the adapter object is cached, not
        // its enabled flag.
        return bluetoothAdapter.isEnabled
    }

    override fun enableBluetoothIntentFactory(): Intent {
        // The caller launches this intent to ask the user to switch Bluetooth on. Building it does
        // not check the current state.
        return Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    }

    override fun isConnected(): Boolean {
        // True from the moment connect claims ledWall, so it also covers the connecting phase
        // before services are discovered.
        return (ledWall != null)
    }

    override fun getConnectionKind(wallMatchBits: WallMatchBits): ConnectionKind {
        // Example: connected with bits A, a query with A gives CONNECTED_DOES_MATCH and a query
        // with B gives CONNECTED_DOES_NOT_MATCH. A held wall whose own bits are null counts as not
        // matching.
        val wall = ledWall ?: return ConnectionKind.DISCONNECTED
        if (wall.matches(wallMatchBits)) {
            return ConnectionKind.CONNECTED_DOES_MATCH
        }
        else {
            return ConnectionKind.CONNECTED_DOES_NOT_MATCH
        }
    }

    /**
     * Clears any pending auto disconnect first, so at most one is ever queued, then posts a new
     * one if an interval is set. It runs on connection and at the start of each display, so the
     * wall stays connected while displays keep arriving.
     */
    fun rescheduleAutoDisconnectTimeout() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><rescheduleAutoDisconnectTimeout> BEGIN")
        clearAutoDisconnectTimeout()
        val autoDisconnectInterval = autoDisconnectInterval ?: run {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><rescheduleAutoDisconnectTimeout> END The current user does not have an auto disconnect interval. Bailing out.")
            return
        }
        handler.postDelayed(autoDisconnectRunnable, autoDisconnectInterval)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><rescheduleAutoDisconnectTimeout> END Auto disconnect successfully scheduled.")
    }

    /**
     * Removing a runnable that is not pending has no effect, so this can be called whether or not
     * a timeout was scheduled.
     */
    fun clearAutoDisconnectTimeout() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><clearAutoDisconnectTimeout> BEGIN")
        handler.removeCallbacks(autoDisconnectRunnable)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><clearAutoDisconnectTimeout> END")
    }

    /**
     * When the timer runs it, this executes on the handler thread. It goes through the wall's full
     * disconnect, so observers get the will- and did-disconnect notifications and the service
     * state is cleared.
     */
    fun autoDisconnectTimedOut() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><autoDisconnectTimedOut> BEGIN")
        ledWall?.disconnect()
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><autoDisconnectTimedOut> END")
    }

    /**
     * The clear-then-post order keeps a single pending tolerance timer even if this runs more than
     * once.
     */
    fun rescheduleConnectingToleranceTimeout() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><rescheduleConnectingToleranceTimeout> BEGIN")
        clearConnectingToleranceTimeout()
        handler.postDelayed(connectingToleranceRunnable, connectingTolerancePeriod)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><rescheduleConnectingToleranceTimeout> END")
    }

    fun clearConnectingToleranceTimeout() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><clearConnectingToleranceTimeout> BEGIN")
        handler.removeCallbacks(connectingToleranceRunnable)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><clearConnectingToleranceTimeout> END")
    }

    /**
     * Fires only if onServicesDiscovered did not clear the timer in time. The wall is disconnected
     * first and the failure reported after. On this path observers therefore see did-disconnect
     * before did-fail-to-connect, the reverse of the GATT callback failure paths.
     */
    fun connectingToleranceTimedOut() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><connectingToleranceTimedOut> BEGIN")
        // Copied to a local first because wall.disconnect clears ledWall, and the failure report
        // still needs the wall afterwards.
        val wall = ledWall
        if (wall != null) {
            wall.disconnect()
            notifyDidFailToConnectToWall(wall)
        }
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><connectingToleranceTimedOut> END")
    }

    /**
     * Does nothing when no wall is held. Otherwise the wall's disconnect also closes GATT and
     * clears the timers through disconnectCleanUp.
     */
    override fun disconnect() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><disconnect> BEGIN")
        ledWall?.disconnect()
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><disconnect> END")
    }

    /**
     * Returns the service to idle: it removes the scan timer, stops the scan, and empties the
     * discovered list so the next scan reports every device again. Any held wall is also
     * disconnected.
     */
    private fun reset() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><reset> BEGIN")
        handler.removeCallbacks(resetRunnable)
        stopScanning()
        discoveredDevices.clear()
        ledWall?.disconnect()
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><reset> END")
    }

    /**
     * Forwards to the held wall, which checks the match bits itself. With no wall held, the
     * request is dropped without any notification.
     */
    override fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><display> BEGIN")
        val wall = ledWall ?: run {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><display> END. No LED Wall. Bailing out.")
            return
        }
        wall.display(climbPlacementMinimalData, wallMatchBits, climbUUID)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><display> END")
    }

    //region Scan

    override fun startScanning(context: Context) {
        // The checks run in order, a running scan first and then a held wall; either one makes the
        // call return without any observer notification.
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> BEGIN")

        if (scanning) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> END Already scanning. Bailing out.")
            return
        }

        if (ledWall != null) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> END Currently connected to a wall. Bailing out.")
            return
        }

        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> Not currently scanning and not currently connected to a wall. Continuing to start scanning.")

        // reset is needed here so that devices seen in an earlier scan are reported again. ledWall
        // is null at this point, so reset does not disconnect anything.
        reset()

        val bluetoothAdapter = getBluetoothAdapter(context) ?: run {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> END Could not get BluetoothAdaptor. Bailing out.")
            return
        }

        // The timer is posted before the scan starts, so the ten-minute limit covers the whole
        // scan. Once past the adapter check, observers get will-start followed by either did-start
        // or did-fail-to-start.
        handler.postDelayed(resetRunnable, scanPeriod)
        notifyWillStartScanForWalls()

        var success = false
        try {
            // Limits results to devices advertising auroraBoardServiceUUID. A false result or any
            // exception leaves success false and is reported as a failure to start.
            success = bluetoothAdapter.startLeScan(arrayOf(auroraBoardServiceUUID), leScanCallback)
        }
        catch (error: SecurityException) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> Caught SecurityException starting scan.")
        }
        catch (t: Throwable) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> Caught Throwable starting scan.")
        }

        if (!success) {
            notifyDidFailToStartScanForWalls()
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> END Scan not started. Bailing out!")
            return
        }
        // scanning is set only after a successful start, so after a failed start startScanning can
        // be called again at once.
        scanning = true

        notifyDidStartScanForWalls()
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><startScanning> END")
    }

    /**
     * Can be called when idle: it removes the scan timer and returns without notifying. When a
     * scan is running, observers get will-stop and did-stop.
     */
    override fun stopScanning() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><stopScanning> BEGIN")

        // The scan-period timer goes even when no scan runs, as a start that failed leaves it
        // pending.
        handler.removeCallbacks(resetRunnable)
        if (!scanning) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><stopScanning> END Not currently scanning. Bailing out.")
            return
        }
        notifyWillStopScanForWalls()

        var stopped = false
        try {
            // Uses the cached adapter. If that is null, no call is made and the stop still counts
            // as done.
            bluetoothAdapter?.stopLeScan(leScanCallback)
            stopped = true
        }
        catch (error: SecurityException) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><stopScanning> Caught SecurityException stopping scan.")
        }
        catch (t: Throwable) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><stopScanning> Caught Throwable stopping scan.")
        }

        if (!stopped) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><stopScanning> Scan not stopped. Proceeding anyway.")
        }
        // Set to false even when stopLeScan threw, so startScanning can run again.
        scanning = false
        notifyDidStopScanForWalls()
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><stopScanning> END")
    }

    //endregion

    //region notifications

    override fun addObserver(observer: BluetoothServiceObserver) {
        // Adding an observer that is already present leaves the set unchanged.
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><addObserver> Adding an observer.")
        observers.add(observer)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><addObserver> After adding, the number of observers is ${observers.size}.")
    }

    /**
     * Removing an observer that was never added has no effect.
     */
    override fun removeObserver(observer: BluetoothServiceObserver) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><removeObserver> Removing an observer.")
        observers.remove(observer)
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><removeObserver> After removing, the number of observers is ${observers.size}.")
    }

    /**
     * Each notify method calls its observers on the thread that raised the event (the caller's,
     * the handler thread for timers, or the thread the Bluetooth stack delivers callbacks on); no
     * hop to another thread is made here.
     */
    private fun notifyWillStartScanForWalls() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyWillStartScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onWillStartScanForWalls()
        }
    }

    private fun notifyDidStartScanForWalls() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyDidStartScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onDidStartScanForWalls()
        }
    }

    private fun notifyDidFailToStartScanForWalls() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyDidFailToStartScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onDidFailToStartScanForWalls()
        }
    }

    private fun notifyWillStopScanForWalls() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyWillStopScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onWillStopScanForWalls()
        }
    }

    private fun notifyDidStopScanForWalls() {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyDidStopScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onDidStopScanForWalls()
        }
    }

    private fun notifyDidDiscoverWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyDidDiscoverWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidDiscoverWall(ledWall)
        }
    }

    private fun notifyWillConnectToWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyWillConnectToWall> Will notify observers.")
        for (observer in observers) {
            observer.onWillConnectToWall(ledWall)
        }
    }

    /**
     * Called from the GATT callback once the RX characteristic is found and the wall is stored as
     * ledWall.
     */
    fun notifyDidConnectToWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyDidConnectToWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidConnectToWall(ledWall)
        }
    }

    /**
     * Reached from both the connecting-tolerance timer and the GATT callback failure paths.
     */
    fun notifyDidFailToConnectToWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyDidFailToConnectToWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidFailToConnectToWall(ledWall)
        }
    }

    private fun notifyWillDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyWillDisconnectFromWall> Will notify observers.")
        for (observer in observers) {
            observer.onWillDisconnectFromWall(ledWall)
        }
    }

    private fun notifyDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><notifyDidDisconnectFromWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidDisconnectFromWall(ledWall)
        }
    }

    /**
     * Raised for every characteristic change the GATT callback receives. The characteristic is not
     * inspected, and this code turns notifications on only for the rotate characteristic.
     */
    fun notifyDidRotate() {
        Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><notifyDidRotate> BEGIN Will notify observers.")
        for (observer in observers) {
            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><notifyDidRotate> Notifying an observer.")
            observer.onDidRotate()
        }
        Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><notifyDidRotate> END Did notify observers.")
    }

    //endregion

    //endregion

    //region LED Wall

    inner class StdLEDWall(private val device: BluetoothDevice): LEDWall {

        /**
         * Set by connect from connectGatt and again once services are found. disconnectCleanUp
         * closes it and sets it to null, after which sendChunk drops data.
         */
        var gatt: BluetoothGatt? = null
        /**
         * Last state seen by the connection callback. connect seeds it with STATE_CONNECTING so
         * the first callback is routed into the connect procedure; later callbacks act only on a
         * disconnect.
         */
        var gattState: Int? = null
        /**
         * Write target for display data. It is set together with gatt once discovery succeeds and
         * cleared on clean-up.
         */
        var rxCharacteristic: BluetoothGattCharacteristic? = null
        /**
         * Bits given to connect. display and matches compare a caller's bits against these, and
         * refuse when these are null or differ.
         */
        private var wallMatchBits: WallMatchBits? = null

        /**
         * These callbacks are not posted through handler; they run on the thread the Bluetooth
         * stack delivers them on.
         */
        private val gattCallback = object : BluetoothGattCallback() {

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> BEGIN Status ${status}. New state ${newState}.")

                // Example: connect seeds CONNECTING, and the first callback brings CONNECTED, so
                // discovery starts. A later DISCONNECTED arrives with prior CONNECTED and goes
                // straight to disconnectCleanUp. A first callback of DISCONNECTED, a refused
                // connection, falls through to the failure report.
                val priorState = gattState
                gattState = newState

                // -- Only a transition out of the connecting state continues the connect procedure.
                if (priorState == null || priorState != BluetoothProfile.STATE_CONNECTING) {

                    // Cleans up directly rather than through disconnect, since the link is already
                    // down. Observers get only did-disconnect, with no will-disconnect.
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        disconnectCleanUp()
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Disconnected.")
                    }

                    return
                }

                // Success needs both a CONNECTED state and discovery actually starting. Any other
                // new state, or discoverServices returning false or throwing, reaches the failure
                // report below.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    var started = false
                    try {
                        started = gatt.discoverServices()
                    } catch (error: SecurityException) {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> Caught SecurityException starting service discovery.")
                    } catch (t: Throwable) {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> Caught Throwable starting service discovery.")
                    }
                    if (started) {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Successfully started service discovery.")
                        return
                    }
                }

                // Failure is reported before disconnect, so observers see did-fail-to-connect,
                // then will- and did-disconnect.
                notifyDidFailToConnectToWall(this@StdLEDWall)
                disconnect()
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Failed to connect.")
            }

            // Requires the UART service and its RX characteristic; the special service and the
            // rotate characteristic are optional. A status other than success skips both lookups
            // and so always ends in the failure branch.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> BEGIN Status ${status}.")

                var uartService: BluetoothGattService? = null
                var specialService: BluetoothGattService? = null
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Status was success. Will attempt to get services.")
                    uartService = gatt.getService(UARTServiceUUID)
                    if (uartService != null) {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service found.")
                    }
                    else {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service not found.")
                    }

                    specialService = gatt.getService(SpecialServiceUUID)
                    if (specialService != null) {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service found.")
                    }
                    else {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service not found.")
                    }
                } else {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Status was not success. No attempt to get services.")
                }

                // This local shadows the field of the same name; the field is assigned only in the
                // success branch.
                var rxCharacteristic: BluetoothGattCharacteristic? = null
                if (uartService != null) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service not null. Will attempt to get RX characteristic.")
                    rxCharacteristic = uartService.getCharacteristic(RXCharacteristicUUID)
                    if (rxCharacteristic != null) {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> RX characteristic found.")
                    }
                    else {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> RX characteristic not found.")
                    }
                } else {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service null. No attempt to get RX characteristic.")
                }

                var rotateCharacteristic: BluetoothGattCharacteristic? = null
                if (specialService != null) {
                    Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service not null. Will attempt to get rotate characteristic.")
                    rotateCharacteristic = specialService.getCharacteristic(RotateCharacteristicUUID)
                    if (rotateCharacteristic != null) {
                        Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic found.")
                    }
                    else {
                        Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic not found.")
                    }
                } else {
                    Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service null. No attempt to get rotate characteristic.")
                }

                if (rxCharacteristic != null) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> RX characteristic not null. We are finally fully connected to the peripheral's service!")
                    // Stopping the tolerance timer here ends the connecting phase. From now on
                    // only a disconnect, a disconnected callback or the auto disconnect timer ends
                    // the link.
                    clearConnectingToleranceTimeout()
                    // This is the only place the RX field is set. sendChunk needs it and gatt,
                    // so any buffer sent before this point is dropped.
                    this@StdLEDWall.gatt = gatt
                    this@StdLEDWall.rxCharacteristic = rxCharacteristic

                    // connect already set ledWall. Assigning it again keeps this wall as the held
                    // one before observers hear of the connection.
                    ledWall = this@StdLEDWall
                    notifyDidConnectToWall(this@StdLEDWall)

                    // The stored interval is read on each connection. When it is null, nothing is
                    // scheduled here.
                    val interval = AllServices.readAutoDisconnectInterval()
                    if (interval != null) {
                        Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> The autoDisconnectInterval is ${interval} seconds.")
                        // Seconds to milliseconds: an interval of 120 becomes 120000 ms.
                        autoDisconnectInterval = (interval * 1000).toLong()
                        rescheduleAutoDisconnectTimeout()
                    }

                    if (rotateCharacteristic != null) {
                        Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic not null. Will configure notification.")

                        // setCharacteristicNotification only enables local delivery; the
                        // peripheral also needs its client configuration descriptor written below
                        // before it sends anything. A failure in either step leaves the
                        // connection, already reported, in place.
                        var notifySet = false
                        try {
                            notifySet = gatt.setCharacteristicNotification(rotateCharacteristic, true)
                        } catch (error: SecurityException) {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught SecurityException setting characteristic notification.")
                        } catch (t: Throwable) {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught Throwable setting characteristic notification.")
                        }
                        if (notifySet) {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Set notification succeeded.")
                        }
                        else {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Set notification failed.")
                        }

                        val rotateDescriptor = rotateCharacteristic.getDescriptor(ClientCharacteristicConfigUUID)
                        // ENABLE_NOTIFICATION_VALUE requests notifications rather than
                        // indications.
                        rotateDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                        // writeDescriptor only starts an asynchronous write. The result is not
                        // awaited, and this callback object has no onDescriptorWrite handler.
                        var writeDescriptorStarted = false
                        try {
                            writeDescriptorStarted = gatt.writeDescriptor(rotateDescriptor)
                        } catch (error: SecurityException) {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught SecurityException writing descriptor.")
                        } catch (t: Throwable) {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught Throwable writing descriptor.")
                        }
                        if (writeDescriptorStarted) {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Write descriptor succeeded.")
                        }
                        else {
                            Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Write descriptor failed.")
                        }
                    } else {
                        Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic null.")
                    }
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> END Ended successfully.")
                }
                else {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> FAILED RX characteristic null. We are not connected.")

                    // A missing RX characteristic is fatal. The wall is reported as failed and
                    // then disconnected, which clears ledWall and both timers.
                    notifyDidFailToConnectToWall(this@StdLEDWall)
                    disconnect()
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> END Ended in the error case.")
                }
            }

            // Each confirmed write drives the next chunk, so this code keeps one write at a time
            // per wall. A failed write drops the rest of the current buffer; the backlog is kept
            // and drains after the next buffer that sendBytes starts.
            override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> BEGIN")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> The status was success. Will attempt to send next chunk of data.")
                    sendChunk()
                } else {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> The status was not success. It was ${status}. Will not attempt to send next chunk of data.")
                    cleanUpAfterSendingData()
                }
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> END")
            }

            // -- Peripheral rotate detection.
            override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
                Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onCharacteristicChanged(gatt:characteristic:)> BEGIN")
                notifyDidRotate()
                Log.d("<AuroraBoard>","<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onCharacteristicChanged(gatt:characteristic:)> END")
            }

        }

        //region data backlog

        private val dataBacklog: MutableList<List<Int>> = mutableListOf()

        //endregion

        //region Property: name

        override val name: String get() {
            // Reads the name from the device on each access. Any failure or missing name gives an
            // empty string, and then displayName returns "", serialNumber returns null and
            // getAPILevel returns 2.
            val name = try {
                device.name
            } catch (error: SecurityException) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getName> Caught SecurityException getting device name.")
                null
            } catch (t: Throwable) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getName> Caught Throwable getting device name.")
                null
            }
            if (name != null) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getName> Device name \"${name}\".")
            }
            else {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getName> Device name null.")
            }
            return name ?: ""
        }

        //endregion

        //region Property: displayName

        override val displayName: String get() {
            val name = this.name

            // -- Find the first '#' or '@', which marks the start of an extension of the name
            // -- (a serial number and/or an API level). For example, if the name is
            // -- "Aurora Bluetooth#123456@2" then return "Aurora Bluetooth".
            val matchResult = Regex("[#@]").find(name)
            // A mark at index 0, as in "#123456", leaves an empty display name.
            if (matchResult != null) {
                val cleanName = name.substring(0, matchResult.range.first)
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getDisplayName> END The cleaned up display name is \"${cleanName}\".")
                return cleanName
            }

            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getDisplayName> END The display name is just the raw device name \"${name}\".")
            return name
        }

        //endregion

        //region serialNumber

        override val serialNumber: String? get() {
            val name = this.name
            // Takes the first '#' followed by one or more letters or digits and drops the '#'. For
            // "Aurora Bluetooth#123456@2" the match spans 16..22, so substring(17, 23) gives
            // "123456". A '#' with no letter or digit after it is passed over.
            val matchResult = Regex("#[a-z0-9]+", RegexOption.IGNORE_CASE).find(name)
            if (matchResult != null) {
                val serialNumber = name.substring(matchResult.range.first + 1, matchResult.range.last + 1)
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getSerialNumber> END The device serial number is \"${serialNumber}\".")
                return serialNumber
            }

            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getSerialNumber> END The device has no serial number.")
            return null
        }

        override fun getAPILevel(): Int {
            val name = this.name
            // Same approach as serialNumber, but after '@' and with digits only. A name ending in
            // "@3" gives 3, which selects the V3 byte builder in display.
            val matchResult = Regex("@[0-9]+", RegexOption.IGNORE_CASE).find(name)
            if (matchResult != null) {
                val APILevelText = name.substring(matchResult.range.first + 1, matchResult.range.last + 1)
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getAPILevel> END The peripheral's API level is ${APILevelText}.")
                val apiLevel = APILevelText.toInt()
                return apiLevel
            }

            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><getAPILevel> END The peripheral is not exposing its API level in its name. Assuming \"${2}\".")
            // A name without an '@' level is treated as level 2, so display uses the V2 byte
            // builder.
            return 2
        }

        //endregion

        //region Func: connect

        override fun connect(context: Context, wallMatchBits: WallMatchBits) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><connect> BEGIN")

            // Both guards return without any notification and without touching this wall's state.
            // Because connect cannot run during a scan, the caller must stop scanning before
            // connecting.
            if (scanning) {
                Log.d("<AuroraBoard>","<bluetooth><bug><StdBluetoothService><LEDWall><connect> END The StdBluetoothService is currently scanning. Bailing out.")
                return
            }
            if (ledWall != null) {
                Log.d("<AuroraBoard>","<bluetooth><bug><StdBluetoothService><LEDWall><connect> END The StdBluetoothService is already connected to a wall. Bailing out.")
                return
            }
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><connect> Not currently scanning and not currently connected to a wall. Continuing to start connecting.")

            notifyWillConnectToWall(this)
            // ledWall is claimed before connectGatt, so isConnected turns true and any other
            // wall's connect is refused from here on. The match bits are stored now so that
            // display and matches work once the wall is connected.
            ledWall = this
            this.wallMatchBits = wallMatchBits
            // Seeding CONNECTING lets onConnectionStateChange treat its first callback as part of
            // this connect.
            gattState = BluetoothProfile.STATE_CONNECTING
            rescheduleConnectingToleranceTimeout()

            var gatt: BluetoothGatt? = null
            try {
                // The returned BluetoothGatt is kept in the gatt field so disconnect can end and
                // close it. If this call throws or returns null, no state callback
                // arrives, and the tolerance timer is the only thing that ends the attempt, about
                // 8 seconds later.
                gatt = device.connectGatt(context, false, gattCallback)
                this.gatt = gatt
            } catch (error: SecurityException) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><connect> Caught SecurityException connecting GATT.")
            } catch (t: Throwable) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><connect> Caught Throwable connecting GATT.")
            }
            if (gatt != null) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><connect> Success. Gatt not null.")
            } else {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><connect> Failure. Gatt null.")
            }
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><connect> END")
        }

        //endregion

        //region Func: disconnect

        override fun disconnect() {
            // Sends will-disconnect, asks GATT to disconnect, then cleans up at once without
            // waiting for a disconnected callback. With gatt null (never opened, or already
            // cleaned up), only the notifications and the clean-up run.
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> BEGIN")
            notifyWillDisconnectFromWall(this)
            var disconnected = false
            try {
                gatt?.disconnect()
                disconnected = true
            } catch (error: SecurityException) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Caught SecurityException disconnecting GATT.")
            } catch (t: Throwable) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Caught Throwable disconnecting GATT.")
            }
            if (disconnected) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Success. Disconnected.")
            } else {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Failure. Did not disconnect.")
            }
            // Clean-up closes the GATT object, so this wall cannot send data until connect runs
            // again.
            disconnectCleanUp()
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> END")
        }

        /**
         * Shared end of every disconnect: it always resets this wall's GATT fields. Only if this
         * is still the service's held wall does it release ledWall, the interval and both timers.
         * did-disconnect is sent either way, even for a wall that never connected.
         */
        fun disconnectCleanUp() {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> BEGIN")
            wallMatchBits = null
            try {
                // close is wrapped so that a throwing close still lets the fields and the service
                // state be reset.
                gatt?.close()
            } catch (t: Throwable) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> Caught Throwable closing GATT.")
            }
            gatt = null
            gattState = BluetoothProfile.STATE_DISCONNECTED
            rxCharacteristic = null
            // The identity check stops a stale or never-connected wall from clearing another
            // wall's connection and timers.
            if (ledWall == this) {
                ledWall = null
                autoDisconnectInterval = null
                clearAutoDisconnectTimeout()
                clearConnectingToleranceTimeout()
            }
            notifyDidDisconnectFromWall(this)
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> END")
        }

        //endregion

        //region matches

        override fun matches(wallMatchBits: WallMatchBits): Boolean {
            // Null bits mean connect has not run or clean-up has reset them; they count as a
            // mismatch.
            val ownWallMatchBits = this.wallMatchBits ?: run {
                Log.d("<AuroraBoard>","<bluetooth><bug><StdBluetoothService><LEDWall><matches> END This wall's wall match bits are null. They should not be at this point of execution. Forced to return false.")
                return false
            }
            return ownWallMatchBits == wallMatchBits
        }

        //endregion

        //region Func: display

        override fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><display> BEGIN")

            // Rescheduling before the checks means even a rejected display restarts the idle
            // countdown. Example: with a 60000 ms interval, a display at 50 s moves the disconnect
            // from 60 s to 110 s.
            rescheduleAutoDisconnectTimeout() //-- Do this first.
            val ownWallMatchBits = this.wallMatchBits ?: run {
                Log.d("<AuroraBoard>","<bluetooth><bug><StdBluetoothService><LEDWall><display> END This wall's wall match bits are null. They should not be at this point of execution. Bailing out.")
                return
            }
            if (ownWallMatchBits != wallMatchBits) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><display> END This wall has wall match bits are ${ownWallMatchBits}. Caller would like to display a climb on a wall with wall match bits ${wallMatchBits}. The wall match bits don't match so the climb cannot be displayed on this wall. Bailing out.")
                return
            }

            // The exhibit is saved before the bytes are built or sent, so it is recorded even if
            // sending later fails; serialNumber may be null here.
            if (climbUUID != null) {
                AllServices.saveExhibit(climbUUID, serialNumber)
            }

            // Indexes roles by id for the byte builders; if two roles share an id, the later one
            // wins.
            val roleDict = mutableMapOf<Int, PlacementRole>()
            for (role in AllServices.readPlacementRoles()) {
                roleDict[role.id] = role
            }

            // A level below 3 uses the V2 builder, which also takes ledsPerHold; level 3 and above
            // uses V3.
            val bytes = if (getAPILevel() < 3) {
                prepBytesV2(climbPlacementMinimalData, roleDict, ledsPerHold)
            }
            else {
                prepBytesV3(climbPlacementMinimalData, roleDict)
            }

            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><display> Will send ${bytes.size} bytes to peripheral.")
            // sendBytes either starts this buffer now or queues it behind one that is already
            // being sent.
            sendBytes(bytes)
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><display> END")
        }

        //endregion

        //region Func: [private] sendBytes

        private var bytes: List<Int>? = null
        /**
         * bytes holds the buffer being sent (null when idle), and bytesIndex is the next position
         * in it. The index is advanced as each write is started, before that write is confirmed.
         */
        private var bytesIndex: Int = 0

        /**
         * Synchronized on this wall, like sendChunk and cleanUpAfterSendingData, so display
         * callers and GATT write callbacks do not change the buffer, index or backlog at the same
         * time. The monitor is reentrant, so the nested sendChunk calls do not block.
         */
        @Synchronized
        private fun sendBytes(bytes: List<Int>) {
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendBytes> BEGIN bytes count ${bytes.size}")

            // A non-null buffer means a send is in progress, so the new buffer waits in the
            // backlog in arrival order.
            if (this.bytes != null) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendBytes> backloging data onto the queue")
                dataBacklog.add(bytes)
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendBytes> END data has been added to the backlog.")
                return
            }

            this.bytes = bytes
            this.bytesIndex = 0
            sendChunk()
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendBytes> END")
        }

        //endregion

        //region Func: [private] sendChunk

        @Synchronized
        fun sendChunk() {
            // Sends the next slice of the current buffer, moves on to the next backlog buffer, or
            // ends sending. A missing gatt or RX characteristic drops the current buffer but
            // leaves the backlog as it is.
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> BEGIN")

            val gatt = gatt
            val characteristic = rxCharacteristic
            val bytes = bytes
            val index = bytesIndex
            if (gatt == null) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> END gatt is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }
            if (characteristic == null) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> END characteristic is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }
            if (bytes == null) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> END bytes is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }

            // Example: for a 50-byte buffer and a chunk size of 20, successive calls send bytes
            // 0-19, 20-39 and 40-49. A fourth call then finds 0 remaining and either takes the
            // next backlog buffer or cleans up.
            var remaining = bytes.size - index
            if (remaining > 0) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> There are still ${remaining} remaining to send to the peripheral. Will send the next chunk.")
                if (remaining >= bluetoothChunkSize) {
                    remaining = bluetoothChunkSize
                }
                val chunk = ByteArray(remaining)
                for (i in 0 until remaining)
                {
                    // Each Int keeps only its low 8 bits: 255 becomes the byte -1 and 256 becomes
                    // 0.
                    chunk[i] = bytes[index + i].toByte()
                }
                // The index moves before the write is confirmed. A write that fails to start
                // clears the buffer and resets the index to 0, so the advanced value is not used
                // again.
                bytesIndex += remaining
                characteristic.value = chunk
                var writeStarted = false
                try {
                    // Returns once the write is queued, and onCharacteristicWrite then calls
                    // sendChunk for the next slice. If the write does not start, no callback will
                    // come, so the buffer is cleared here and the next sendBytes can begin.
                    writeStarted = gatt.writeCharacteristic(characteristic)
                } catch (error: SecurityException) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Caught SecurityException writing characteristic.")
                } catch (t: Throwable) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Caught Throwable writing characteristic.")
                }
                if (writeStarted) {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Success writing characteristic.")
                }
                else {
                    Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><disconnect> Failure writing characteristic.")
                    cleanUpAfterSendingData()
                }
            }
            else if (dataBacklog.size > 0) {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> picking up from data backlog queue")
                // The backlog is first in, first out. The recursive call also passes over empty
                // buffers, since they have nothing remaining.
                this.bytes = dataBacklog.removeAt(0)
                this.bytesIndex = 0
                sendChunk()
            }
            else {
                Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> No more chunks remaining to send to the peripheral.")
                cleanUpAfterSendingData()
            }
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><sendChunk> END")
        }

        //endregion

        //region Func: [private] cleanUpAfterSendingData

        @Synchronized
        fun cleanUpAfterSendingData() {
            // Marks the wall idle for sending, so the next sendBytes starts at once instead of
            // queueing. The backlog is not touched here.
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><cleanUpAfterSendingData> BEGIN")
            this.bytes = null
            this.bytesIndex = 0
            Log.d("<AuroraBoard>","<bluetooth><StdBluetoothService><LEDWall><cleanUpAfterSendingData> END")
        }

        //endregion

    }

    //endregion

}
