// Stand-in for the LED board (the Bluetooth LED kit on a climbing wall), which can't be had on the
// host. Test-side only, built on Robolectric's Bluetooth shadows; not part of the app.
//
// README
// ------
// * LedBoard(name) is one board in range. Its name is what a kit shows over Bluetooth: a name that
//   holds R.string.led_kit_name_substring ("LED Kit"), then "#" and the kit's serial number, then
//   "@" and the board's API level, e.g. "Galvira LED Kit#GB1001@3" (seed kits GB1001, GB1002).
// * advertise(): one advertising packet (flags, the board service UUID the app scans for, the name),
//   heard by every BLE scan running now; returns how many scans heard it.
// * A connection is accepted (connected state, then service discovery offers the UART service
//   with its RX characteristic). Every byte the app writes to RX is kept, in order: received().
package stubs.ledboard

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class LedBoard(val name: String, val address: String = "C0:FF:EE:00:00:01") {
    companion object {
        val BOARD_SERVICE: UUID = UUID.fromString("4488B571-7806-4DF6-BCFF-A2897E4953FF")
        val UART_SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val UART_RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    }

    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val received = mutableListOf<Int>()

    /** True from the app's connection until it disconnects. */
    var connected = false
        private set

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    fun advertise(): Int {
        val scans = shadowOf(adapter).leScanCallbacks.toList()
        scans.forEach { it.onLeScan(device, -55, scanRecord()) }
        return scans.size
    }

    /** The bytes written to the RX characteristic so far, each 0..255. */
    fun received(): List<Int> = synchronized(received) { received.toList() }

    fun clearReceived() = synchronized(received) { received.clear() }

    /** Advertising data: AD structures of flags, complete 128-bit service UUIDs, complete local name. */
    private fun scanRecord(): ByteArray {
        val out = ByteArrayOutputStream()
        fun ad(type: Int, data: ByteArray) { out.write(data.size + 1); out.write(type); out.write(data) }
        ad(0x01, byteArrayOf(0x06))
        val uuid = ByteArray(16)
        for (i in 0 until 8) {
            uuid[i] = (BOARD_SERVICE.leastSignificantBits ushr (8 * i)).toByte()
            uuid[8 + i] = (BOARD_SERVICE.mostSignificantBits ushr (8 * i)).toByte()
        }
        ad(0x07, uuid)
        ad(0x09, name.toByteArray(Charsets.UTF_8))
        return out.toByteArray()
    }

    /** Offers the UART service, keeps what reaches RX, and answers the connection a moment later. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val uart = BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        uart.addCharacteristic(BluetoothGattCharacteristic(UART_RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadow.addDiscoverableService(uart)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                connected = newState == BluetoothProfile.STATE_CONNECTED
                app.onConnectionStateChange(gatt, status, newState)
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (characteristic.uuid == UART_RX) synchronized(received) { characteristic.value.forEach { received += it.toInt() and 0xFF } }
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)
        })
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }
}
