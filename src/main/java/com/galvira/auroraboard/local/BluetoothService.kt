/*
 * Declares the Bluetooth wall service and turns a climb's hold placements into framed byte streams
 * in two formats. prepBytesV2 and prepBytesV3 encode each placement as a few bytes of position and
 * color. They split those bytes into messages of at most 255 bytes and set each message's first
 * byte to mark it as a lone, first, middle or last message. wrapBytes then frames every message,
 * and the framed messages are joined into one stream. V2 first picks a brightness scale with
 * computeV2Scale so that the estimated power stays under the wall limit, while V3 sends colors
 * unscaled.
 */
package com.galvira.auroraboard.local

import android.content.Context
import android.content.Intent
import android.util.Log
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.PlacementRole
import java.util.UUID

/**
 * Log tag name of this package, used as "<$AppName>".
 */
const val AppName = "AuroraBoard"

/**
 * Finds LED walls over Bluetooth, keeps at most one connected, and lights a climb's holds on it.
 * Observers hear of scanning, connecting and disconnecting.
 */
interface BluetoothService {
  fun start()
  fun isBluetoothSupported(context: Context): Boolean
  fun isBluetoothEnabled(context: Context): Boolean
  fun enableBluetoothIntentFactory(): Intent
  fun isConnected(): Boolean
  fun getConnectionKind(wallMatchBits: WallMatchBits): ConnectionKind
  fun disconnect()
  fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?)
  fun startScanning(context: Context)
  fun stopScanning()
  fun addObserver(observer: BluetoothServiceObserver)
  fun removeObserver(observer: BluetoothServiceObserver)
}

/**
 * This is the largest body wrapBytes accepts, command byte included, and both encoders split their
 * messages to stay within it.
 */
private const val messageBodyMaxLength = 255

/**
 * Sums the bytes modulo 256 and then inverts the low eight bits, so for the body [80, 10, 3] the
 * sum 93 gives 162.
 */
private fun checksum(bytes: List<Int>): Int =
  bytes.fold(0) { acc, i -> (acc + i) and 0xFF }.inv() and 0xFF

/**
 * Frames a body as 0x01, length, checksum, 0x02, body, 0x03, so n body bytes become n + 5 bytes. A
 * body longer than 255 bytes yields an empty list instead.
 */
private fun wrapBytes(bytes: List<Int>): List<Int> {
  if (bytes.size > messageBodyMaxLength) {
    Log.d("<$AppName>", "<bluetooth><wrapBytes> END The argument elements was too long with size ${bytes.size}. Max is $messageBodyMaxLength. Returning empty list.")
    return listOf()
  }
  val newBytes = mutableListOf<Int>()
  newBytes.add(0x01)
  newBytes.add(bytes.size)
  newBytes.add(checksum(bytes))
  newBytes.add(0x02)
  bytes.forEach { newBytes.add(it) }
  newBytes.add(0x03)
  return newBytes
}

/**
 * Scales one 0 to 255 channel and keeps two bits: 255 gives 3 at scale 1.0, but 255 * 0.2 = 51
 * gives 51 / 64 = 0.
 */
private fun scaledColor(color: Int, scale: Double): Int = (color * scale).toInt() / 64
/**
 * Tries the scales from brightest down and returns the first whose estimated power is at most
 * auroraBoardMaxWatts. The estimate is the sum over all holds of each hold's three two-bit
 * channels divided by 30, multiplied by ledsPerHold. A white hold at full scale counts 9 / 30 =
 * 0.3, so 60 white holds at one LED each just fit at 1.0.
 */
private fun computeV2Scale(
  cpmds: List<ClimbPlacementMinimalData>,
  placementRoles: Map<Int, PlacementRole>,
  ledsPerHold: Int
): Double =
  listOf(1.0, 0.8, 0.6, 0.4, 0.2, 0.1, 0.05).firstOrNull { scale ->
    val watts = cpmds.map { cpmd ->
      val placementRole = placementRoles[cpmd.roleId]
      if (placementRole == null) {
        Log.d("<$AppName>", "<bluetooth><bug><computeV2Scale> ERROR Could not find placement role by id ${cpmd.roleId}. Will use white.")
      }
      val ledColor = placementRole?.ledColor ?: "FFFFFF"
      listOf(
        scaledColor(ledColor.substring(0, 2).toInt(16), scale),
        scaledColor(ledColor.substring(2, 4).toInt(16), scale),
        scaledColor(ledColor.substring(4, 6).toInt(16), scale)
      ).sum() / 30.0
    }.sum()
    Log.d("<$AppName>", "<bluetooth><bug><computeV2Scale> scale $scale requires power $watts watts.")
    ledsPerHold * watts <= auroraBoardMaxWatts
  } ?: run {
    Log.d("<$AppName>", "<bluetooth><bug><computeV2Scale> ALL COLORS WILL BE TURNED OFF!!!")
    0.0
  }
/**
 * Encodes each hold as two bytes: the low eight position bits, then a byte with red, green and
 * blue in bits 7-6, 5-4 and 3-2 and position bits 9-8 in bits 1-0. For position 700 with full red
 * at scale 1.0, the bytes are 188 and 2 or 192 = 194.
 */
internal fun prepBytesV2(
  cpmds: List<ClimbPlacementMinimalData>,
  placementRoles: Map<Int, PlacementRole>,
  ledsPerHold: Int
): List<Int> {
  val tag = "prepBytesV2"
  Log.d("<$AppName>", "<bluetooth><$tag> BEGIN.")
  val messages = mutableListOf<MutableList<Int>>()
  var newBytes = mutableListOf<Int>()

  var startCommand = 0x4D
  newBytes.add(startCommand)

  val scale = computeV2Scale(cpmds, placementRoles, ledsPerHold)

  cpmds.forEach { cpmd ->
    val newData = mutableListOf<Int>()
    // Positions above 1023 do not fit in the ten position bits this format carries.
    if (cpmd.position > 1023) {
      Log.d("<$AppName>", "<bluetooth><$tag> Position of hold is ${cpmd.position} which requires more than 10 bits. Skipping this hold.")
      return@forEach
    }
    // Starts a new message before the body would pass 255 bytes; the command byte plus 127 holds
    // fill exactly 255.
    if (newBytes.size + 2 > messageBodyMaxLength) {
      messages.add(newBytes)
      newBytes = mutableListOf<Int>()
      newBytes.add(startCommand)
    }
    val pos1 = cpmd.position and 0xFF
    val pos2 = (cpmd.position and 0x300) shr 8
    val placementRole = placementRoles[cpmd.roleId]
    if (placementRole == null) {
      Log.d("<$AppName>", "<bluetooth><bug><$tag> ERROR Could not find placement role by id ${cpmd.roleId}. Will use white.")
    }
    // A missing role falls back to white. ledColor must hold at least six hex digits, or substring
    // or toInt throws.
    val ledColor = placementRole?.ledColor ?: "FFFFFF"
    val colorR = scaledColor(ledColor.substring(0, 2).toInt(16), scale)
    val colorG = scaledColor(ledColor.substring(2, 4).toInt(16), scale)
    val colorB = scaledColor(ledColor.substring(4, 6).toInt(16), scale)
    val color = pos2 or (colorR shl 6) or (colorG shl 4) or (colorB shl 2)
    newData.add(pos1)
    newData.add(color)
    newData.forEach { newBytes.add(it) }
  }
  // The last message is always added, so even with no holds there is one message that holds just
  // the command byte.
  messages.add(newBytes)

  // A lone message gets its own command byte. With several messages, the first and last get
  // distinct bytes, and the middle ones keep the start byte.
  if (messages.size == 1) {
    Log.d("<$AppName>", "<bluetooth><$tag> Changing command to 'P'.")
    messages[0][0] = 0x50
  } else if (messages.size > 1) {
    Log.d("<$AppName>", "<bluetooth><$tag> Changing command of first message to 'N' and last message to 'O'. There are a total of ${messages.size} messages.")
    messages[0][0] = 0x4E
    messages[messages.size - 1][0] = 0x4F
  }

  val allNewBytes = mutableListOf<Int>()
  messages.forEach { message ->
    wrapBytes(message).forEach { allNewBytes.add(it) }
  }
  Log.d("<$AppName>", "<bluetooth><$tag> END.")
  return allNewBytes
}

/**
 * Encodes each hold as three bytes: position low byte, position high byte, then a color byte with
 * red in bits 7-5, green in bits 4-2 and blue in bits 1-0, with no power scaling.
 */
internal fun prepBytesV3(
  cpmds: List<ClimbPlacementMinimalData>,
  placementRoles: Map<Int, PlacementRole>
): List<Int> {
  val tag = "prepBytesV3"
  Log.d("<$AppName>", "<bluetooth><$tag> BEGIN.")
  val messages = mutableListOf<MutableList<Int>>()
  var newBytes = mutableListOf<Int>()

  var startCommand = 0x51
  newBytes.add(startCommand)

  cpmds.forEach { cpmd ->
    val newData = mutableListOf<Int>()
    if (cpmd.position > 65535) {
      Log.d("<$AppName>", "<bluetooth><$tag> Position of hold is ${cpmd.position} which requires more than 16 bits. Skipping this hold.")
      return@forEach
    }
    // At three bytes per hold, one message fits the command byte plus 84 holds, which is 253
    // bytes, because an 85th hold would make 256.
    if (newBytes.size + 3 > messageBodyMaxLength) {
      messages.add(newBytes)
      newBytes = mutableListOf<Int>()
      newBytes.add(startCommand)
    }
    val pos1 = cpmd.position and 0xFF
    val pos2 = (cpmd.position and 0xFF00) shr 8
    val placementRole = placementRoles[cpmd.roleId]
    if (placementRole == null) {
      Log.d("<$AppName>", "<bluetooth><bug><$tag> ERROR Could not find placement role by id ${cpmd.roleId}. Will use white.")
    }
    val ledColor = placementRole?.ledColor ?: "FFFFFF"
    var color = 0
    // Divide by 32 (log(32) / log(2) == 5) to obtain three bits:
    color = color or (ledColor.substring(0, 2).toInt(16) / 32 shl 5)
    // Green also keeps three bits, shifted into bits 4-2, so FF becomes 7 shl 2 = 28.
    color = color or (ledColor.substring(2, 4).toInt(16) / 32 shl 2)
    // Blue keeps only two bits, so dividing FF by 64 gives 3.
    color = color or (ledColor.substring(4, 6).toInt(16) / 64)
    newData.add(pos1)
    newData.add(pos2)
    newData.add(color)
    newData.forEach { newBytes.add(it) }
  }
  messages.add(newBytes)

  // This uses the same lone, first and last marking as prepBytesV2, with this format's own command
  // bytes.
  if (messages.size == 1) {
    Log.d("<$AppName>", "<bluetooth><$tag> Changing command to 'T'.")
    messages[0][0] = 0x54
  } else if (messages.size > 1) {
    Log.d("<$AppName>", "<bluetooth><$tag> Changing command of first message to 'R' and last message to 'S'. There are a total of ${messages.size} messages.")
    messages[0][0] = 0x52
    messages[messages.size - 1][0] = 0x53
  }

  val allNewBytes = mutableListOf<Int>()
  messages.forEach { message ->
    wrapBytes(message).forEach { allNewBytes.add(it) }
  }
  Log.d("<$AppName>", "<bluetooth><$tag> END.")
  return allNewBytes
}

// GATT service
val auroraBoardServiceUUID: UUID = UUID.fromString("4488B571-7806-4DF6-BCFF-A2897E4953FF")
/**
 * This is the power ceiling that computeV2Scale compares each candidate scale's estimate against.
 */
private const val auroraBoardMaxWatts = 18.0
private const val auroraBoardMaxWattsPerLED = 0.1

// UUIDs for the UART (Universal asynchronous receiver-transmitter) BLE service
val UARTServiceUUID: UUID   = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
val RXCharacteristicUUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")

// UUIDS for special GATT service
val SpecialServiceUUID: UUID = UUID.fromString("00000001-2864-491F-9B58-C2018679B2DC")
val RotateCharacteristicUUID: UUID   = UUID.fromString("00000002-2864-491F-9B58-C2018679B2DC")

// Client characteristic configuration descriptor
val ClientCharacteristicConfigUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

const val bluetoothChunkSize = 20 // bytes
