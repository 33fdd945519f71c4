/*
 * Drives a screen that finds LED walls over Bluetooth and connects to one. It registers an
 * observer with the shared bluetooth service, turns that service's callbacks into a State exposed
 * as LiveData, and collects discovered walls into a list kept free of duplicate serial numbers.
 * The observer is only added in startScanning, so no callbacks arrive before that call; shutdown,
 * which also runs from onCleared, stops the scan and removes the observer again. Each wall added
 * to the list bumps ledWallListVersion, which tells observers to re-read items. Clicking an item
 * selects it once, stops scanning and starts the connection.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.service.AllServices
import java.util.UUID

internal class LEDConnectViewModel(
    val wallMatchBits: WallMatchBits
) : ViewModel() {

    enum class State {
        INITIAL,
        SCANNING,
        SCAN_FAILED,
        CONNECTING,
        CONNECTED,
        CONNECT_FAILED
    }

    /**
     * Builds the view model by reflection, so the requested class must declare a constructor that
     * takes exactly one WallMatchBits, or getConstructor throws.
     */
    class Factory(
        val wallMatchBits: WallMatchBits
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val ctor = modelClass.getConstructor(WallMatchBits::class.java)
            // The unchecked cast is sound only when modelClass is the class whose constructor was
            // just looked up.
            return ctor.newInstance(this.wallMatchBits) as T
        }
    }

    /**
     * A plain list, not LiveData: it is mutated only by AddDiscoveredDeviceOneShot.run, and the
     * items getter returns this same instance, so readers see additions as they happen.
     */
    private val _items = ArrayList<LEDConnectItem>()
    /**
     * Holds no value until the first wall is added, then counts up by one per added wall.
     */
    private val _ledWallListVersion = MutableLiveData<Int>()
    private val _state = MutableLiveData(State.INITIAL)

    /**
     * Every callback uses postValue, so it may be called off the main thread; if several states
     * are posted before the main thread handles them, observers see only the last one.
     */
    private val observer = object : BluetoothServiceObserver {
        override fun onDidStartScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidStartScanForWalls> Changing state to SCANNING.")
            _state.postValue(State.SCANNING)
        }
        override fun onDidFailToStartScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidFailToStartScanForWalls> Changing state to SCAN_FAILED.")
            _state.postValue(State.SCAN_FAILED)
        }
        override fun onDidDiscoverWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidDiscoverWall> Discovered LED wall with name \"${ledWall.name}\".")
            // Discovery is handed to the handler rather than touching _items here, so list
            // mutation and the version read happen on the handler's thread. The handler is
            // declared below this object, but it is only read when a callback fires, after
            // construction has finished.
            handler.post(AddDiscoveredDeviceOneShot(ledWall))
        }
        override fun onDidStopScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidStopScanForWalls> Changing state to INITIAL.")
            _state.postValue(State.INITIAL)
        }
        override fun onWillConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onWillConnectToWall> Changing state to CONNECTING.")
            _state.postValue(State.CONNECTING)
        }
        override fun onDidConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidConnectToWall> Changing state to CONNECTED.")
            _state.postValue(State.CONNECTED)
        }
        override fun onDidFailToConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidFailToConnectToWall> Changing state to CONNECT_FAILED.")
            _state.postValue(State.CONNECT_FAILED)
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view model.
     */
    private val handler = Handler()

    val items: List<LEDConnectItem>
        get() = _items
    val ledWallListVersion: LiveData<Int>
        get() = _ledWallListVersion
    val state: LiveData<State>
        get() = _state

    private var _selectedItem: LEDConnectItem? = null
    val selectedItem: LEDConnectItem?
        get() = _selectedItem

    /**
     * Acts only on the first click: _selectedItem is never cleared in this class, so every later
     * click returns early for the life of the view model. The scan is stopped before the connect
     * call, and further state changes arrive through the observer's connect callbacks.
     */
    fun onLEDConnectItemClicked(item: LEDConnectItem, context: Context) {

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectViewModel><onLEDConnectItemClicked> BEGIN")

        // Check if one item is already selected.
        if (_selectedItem != null) {
            return
        }

        // Set the wall that was clicked to the selected item.
        _selectedItem = item

        // Stop the scan.
        stopScanning()

        // Connect to the wall.
        item.ledWall.connect(context, wallMatchBits)

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectViewModel><onLEDConnectItemClicked> END")
    }

    /**
     * The observer is added before the scan is started, so even an immediate start or failure
     * callback reaches it. The state is set with setValue, so this must be called on the main
     * thread.
     */
    fun startScanning(context: Context) {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><startScanning> BEGIN Starting scan.")
        val bluetoothService = AllServices.bluetoothService
        bluetoothService.addObserver(observer)
        bluetoothService.startScanning(context)
        _state.value = State.SCANNING
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><startScanning> END Scanning started.")
    }

    fun stopScanning() {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><stopScanning> BEGIN Stopping scan.")
        val bluetoothService = AllServices.bluetoothService
        bluetoothService.stopScanning()
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><stopScanning> END Scanning stopped.")
    }

    /**
     * Stops the scan, detaches the observer so no more callbacks or discoveries arrive, then
     * resets the state synchronously with setValue, which requires the main thread.
     */
    fun shutdown() {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><shutdown> BEGIN Starting shutdown.")
        val bluetoothService = AllServices.bluetoothService
        bluetoothService.stopScanning()
        bluetoothService.removeObserver(observer)
        _state.value = State.INITIAL
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><shutdown> END Finished shutting down.")
    }

    override fun onCleared() {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><onCleared> BEGIN")
        super.onCleared()
        shutdown()
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><onCleared> END")
    }

    /**
     * An inner class so that run can reach _items and _ledWallListVersion of the owning view
     * model.
     */
    inner class AddDiscoveredDeviceOneShot(private val device: LEDWall) : Runnable {

        override fun run() {

            // Skip the device if a wall with the same serial number is already in the list.
            val serialNumber1 = device.serialNumber
            // Walls without a serial number are never deduplicated, so each report of such a wall
            // adds another item.
            if (serialNumber1 != null) {
                for (item in _items) {
                    val serialNumber2 = item.ledWall.serialNumber
                    if (serialNumber2 != null && serialNumber1 == serialNumber2) {
                        Log.d("<AuroraBoard>", "<AddDiscoveredDeviceOneShot><run> Wall with name \"${device.name}\" already in list. Skipping.")
                        return
                    }
                }
            }

            // A kit is looked up only for walls with a serial number; the others get a null kit.
            val kit =
                if (serialNumber1 == null) null
                else AllServices.readKit(serialNumber1)

            // Each item gets a random UUID with its dashes removed, which gives 32 hex characters.
            _items.add(LEDConnectItem(
                uuid = UUID.randomUUID().toString().replace("-", ""),
                ledWall = device,
                kit = kit
            ))
            // The version is bumped for each new device.
            val oldVersion = _ledWallListVersion.value
            // For example, no value yet gives 1, and a current value of 3 gives 4.
            val newVersion: Int =
                if (oldVersion == null) 1
                else oldVersion + 1
            _ledWallListVersion.postValue(newVersion)
        }
    }
}
