/*
 * Tests GATTServerModule's Current Time Service and TimeData's encoding under Robolectric.
 * readAsCentral gets the module's private bluetoothGattServer by reflection and sends read
 * requests to the shadow server's callback, as a central would. The shadow collects the responses
 * in request order, so callers destructure them by position. One test compares the reads with the
 * clock, and the other traces fixed Calendars through TimeData.
 */
package com.cyvoto.profileapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.os.Looper
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Puts a 16-bit assigned number into the Bluetooth base UUID, e.g. "2a2b" gives
 * 00002a2b-0000-1000-8000-00805f9b34fb.
 */
private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

/**
 * Reads characteristics of the module's running Current Time Service through the server's
 * callback, as a central would, and returns the server's responses.
 */
internal fun readAsCentral(module: GATTServerModule, vararg characteristics: String): List<ByteArray?> {
  val server = ReflectionHelpers.getField<BluetoothGattServer>(module, "bluetoothGattServer")
  val service = server.getService(uuid("1805"))
  val central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
  for ((id, short) in characteristics.withIndex()) {
    // A characteristic the service lacks is replaced by a bare one with that UUID, so the request
    // still reaches the callback; the first test reads 2a2c this way and expects a null response.
    val characteristic = service.getCharacteristic(uuid(short)) ?: BluetoothGattCharacteristic(uuid(short), 0, 0)
    shadowOf(server).gattServerCallback.onCharacteristicReadRequest(central, id, 0, characteristic)
  }
  return shadowOf(server).responses
}

@RunWith(RobolectricTestRunner::class)
class GATTServerModuleTest {

  @Test
  fun serverAnswersCurrentTimeReadsFromTheClock() {
    val js = JavaScriptSide()
    val module = js.modules["GATTServerModule"] as GATTServerModule
    module.startGattServer(js.promise("gatt"))
    shadowOf(Looper.getMainLooper()).idle()
    module.startGattServer(js.promise("again"))
    assertEquals(
        listOf("gatt resolved: GATT server started successfully", "again rejected: Already created"),
        js.results)

    val server = ReflectionHelpers.getField<BluetoothGattServer>(module, "bluetoothGattServer")
    val service = server.getService(uuid("1805"))
    assertNotNull(service.getCharacteristic(uuid("2a2b")).getDescriptor(uuid("2902")))
    assertNotNull(service.getCharacteristic(uuid("2a0f")))
    val (time, zone, failure) = readAsCentral(module, "2a2b", "2a0f", "2a2c")
    val now = Calendar.getInstance()
    assertEquals(10, time!!.size)
    // Rebuilds the little-endian uint16 year, masking the low byte because Kotlin bytes are
    // signed: 0xE8, 0x07 gives 232 + 7 × 256 = 2024.
    assertEquals(now.get(Calendar.YEAR), (time[0].toInt() and 0xff) or (time[1].toInt() shl 8))
    assertArrayEquals(
        byteArrayOf((now.get(Calendar.MONTH) + 1).toByte(), now.get(Calendar.DAY_OF_MONTH).toByte()),
        time.copyOfRange(2, 4))
    // Maps Calendar's Sunday = 1 … Saturday = 7 to Monday = 1 … Sunday = 7: Sunday gives (1 + 5) %
    // 7 + 1 = 7, and Monday gives (2 + 5) % 7 + 1 = 1.
    val mondayFirst = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    assertEquals(mondayFirst.toByte(), time[7])
    assertEquals(0.toByte(), time[9])
    val defaultZone = TimeZone.getDefault()
    val quarterHour = 15 * 60 * 1000
    // The DST part is the zone's full offset at this instant less its raw offset.
    val dst = defaultZone.getOffset(now.timeInMillis) - defaultZone.rawOffset
    assertArrayEquals(
        byteArrayOf((defaultZone.rawOffset / quarterHour).toByte(), (dst / quarterHour).toByte()),
        zone)
    assertNull(failure)
  }

  private fun at(zone: String, year: Int, month: Int, day: Int) =
      GregorianCalendar(TimeZone.getTimeZone(zone)).apply {
        clear()
        set(year, month, day, 23, 59, 58)
        set(Calendar.MILLISECOND, 500)
      }

  @Test
  fun encodingRules() {
    // Sunday, 29 December 2024, 23:59:58.500: year 0x07E8 little-endian, Sunday is 7, 128/256 s.
    assertArrayEquals(
        byteArrayOf(0xE8.toByte(), 0x07, 12, 29, 23, 59, 58, 7, 0x80.toByte(), 0),
        TimeData.exactTime256WithUpdateReason(at("UTC", 2024, Calendar.DECEMBER, 29), TimeData.UPDATE_REASON_UNKNOWN))
    // Zones west of UTC are negative; DST is its own byte; a half-hour zone counts quarter hours.
    assertArrayEquals(byteArrayOf(-32, 0), TimeData.timezoneWithDstOffset(at("America/Los_Angeles", 2024, Calendar.JANUARY, 15)))
    // In July, Los Angeles keeps its raw −480 min = −32 quarter hours and adds one DST hour = 4.
    assertArrayEquals(byteArrayOf(-32, 4), TimeData.timezoneWithDstOffset(at("America/Los_Angeles", 2024, Calendar.JULY, 15)))
    // Kolkata's UTC+5:30 is 330 / 15 = 22 quarter hours, with no DST.
    assertArrayEquals(byteArrayOf(22, 0), TimeData.timezoneWithDstOffset(at("Asia/Kolkata", 2024, Calendar.JULY, 15)))
  }
}
