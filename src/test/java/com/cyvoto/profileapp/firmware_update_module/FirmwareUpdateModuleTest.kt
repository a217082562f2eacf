/*
 * Drives FirmwareUpdateModule through JavaScriptSide on Robolectric's main looper. Here the mcumgr
 * transport accepts every chunk while the shadow adapter is on. Helpers write image files into a
 * temporary folder, grant Bluetooth, make the device advertise its serial in its name, and start
 * updates. The tests check promise results and event order for a plain update, bad files, search
 * by serial, interruption and restore, exhausted retries, cancelling and listener calls.
 */
package com.cyvoto.profileapp.firmware_update_module

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.net.Uri
import android.os.Looper
import com.cyvoto.profileapp.JavaScriptSide
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateModuleTest {

  @get:Rule val folder = TemporaryFolder()

  private val js = JavaScriptSide()
  private val firmware by lazy { js.modules["FirmwareUpdateModule"] as FirmwareUpdateModule }
  private val adapter by lazy { BluetoothAdapter.getDefaultAdapter() }
  private val looper by lazy { shadowOf(Looper.getMainLooper()) }

  /** An MCUboot image: a 32-byte header (magic, header size, image size) and a 1000-byte body. */
  private fun image(): String {
    val data = ByteBuffer.allocate(1032).order(ByteOrder.LITTLE_ENDIAN)
    // Magic at 0, header size 32 at 8 and body size 1000 at 12: 32 + 1000 = 1032 bytes, exactly
    // the buffer, so the image passes the size check.
    data.putInt(0, 0x96f3b83d.toInt()).putShort(8, 32).putInt(12, 1000)
    return file(data.array())
  }

  private fun file(bytes: ByteArray) =
      Uri.fromFile(File(folder.root, "app${bytes.size}.bin").apply { writeBytes(bytes) }).toString()

  private fun grantBluetooth() {
    shadowOf(adapter).setEnabled(true)
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
  }

  /** The device advertises under a name that holds its serial number. */
  private fun advertise() {
    val device = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
    shadowOf(device).setName("Profile $SERIAL")
    // Queues a scan result with RSSI −50, so a scan finds this device under "Profile SN12345".
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
  }

  private fun start(address: String, fileUri: String = image(), retryLimit: Int = 2, search: Boolean = false) =
      firmware.startUpdate(address, SERIAL, fileUri, retryLimit, search, null, js.promise("update"))

  private fun runUntilFirstProgress() {
    // Runs one task at a time, so the test stops right after the first progress event, mid-upload.
    while ("FirmwareUpdateProgress" !in js.eventNames()) looper.runOneTask()
  }

  /**
   * single fails the test unless exactly one failed event was emitted.
   */
  private fun failure() = js.events.single { it.first == "FirmwareUpdateFailed" }.second as Map<*, *>

  @Test
  fun updatesAKnownDevice() {
    grantBluetooth()
    start(ADDRESS)
    start(ADDRESS)
    looper.idleFor(Duration.ofMinutes(2))

    assertEquals(
        listOf(
            "update resolved: Firmware update started successfully.",
            "update rejected UPDATE_IN_PROGRESS: An update is already in progress."),
        js.results)
    assertEquals("FirmwareUpdateStarted", js.eventNames().first())
    assertEquals("FirmwareUpdateCompleted", js.eventNames().last())
    val params = js.events.mapNotNull { it.second as Map<*, *>? }
    // 1032 bytes in 256-byte chunks are sent as 256, 512, 768, 1024 and 1032 bytes, which are 24,
    // 49, 74, 99 and 100 percent rounded down.
    assertEquals(listOf(24, 49, 74, 99, 100), params.mapNotNull { it["progress"] })
    // The states follow FirmwareUpgradeManager's TEST_AND_CONFIRM order after validation and
    // upload.
    assertEquals(
        listOf("VALIDATE", "UPLOAD", "TEST", "RESET", "CONFIRM", "SUCCESS"),
        params.mapNotNull { it["newState"] })
  }

  @Test
  fun badFilesAreRefused() {
    start(ADDRESS, fileUri = "/sdcard/app.bin")
    assertEquals(
        listOf("update rejected INVALID_URI: The provided file URI is invalid: /sdcard/app.bin"), js.results)

    // 64 zero bytes lack the MCUboot magic, so the upgrade manager refuses them when started.
    start(ADDRESS, fileUri = file(ByteArray(64)))
    looper.idle()
    assertTrue((failure()["error"] as String).startsWith("Fatal Error"))
  }

  @Test
  fun searchesForTheDeviceBySerialNumber() {
    grantBluetooth()
    advertise()
    start("", search = true)
    looper.idleFor(Duration.ofMinutes(2))
    assertEquals("DeviceSearchStarted", js.eventNames().first())
    assertEquals("FirmwareUpdateStarted", js.eventNames()[1])
    assertEquals("FirmwareUpdateCompleted", js.eventNames().last())
  }

  @Test
  fun searchWithoutPermissionsFindsNothing() {
    start("", search = true)
    // Without the permissions, the search fails at once, with no looper time run.
    assertEquals(listOf("DeviceSearchStarted", "FirmwareUpdateFailed"), js.eventNames())
    assertEquals("Device not found", failure()["error"])
  }

  @Test
  fun interruptedUpdateIsRestoredWhenTheDeviceIsFoundAgain() {
    grantBluetooth()
    start(ADDRESS)
    runUntilFirstProgress()
    // With the adapter off, the next chunk's send throws, and the module reports this as an
    // interruption.
    shadowOf(adapter).setEnabled(false)
    looper.idle()
    assertEquals("FirmwareUpdateInterrupted", js.eventNames().last())

    shadowOf(adapter).setEnabled(true)
    advertise()
    looper.idleFor(Duration.ofMinutes(6))
    val afterInterrupt = js.eventNames().dropWhile { it != "FirmwareUpdateInterrupted" }
    assertEquals("FirmwareUpdateRestored", afterInterrupt[1])
    assertEquals("FirmwareUpdateCompleted", afterInterrupt.last())
  }

  @Test
  fun interruptedUpdateFailsAfterRetryLimitRescans() {
    grantBluetooth()
    start(ADDRESS, retryLimit = 3)
    runUntilFirstProgress()
    shadowOf(adapter).setEnabled(false)
    // 179 s plus the 1 s below make 180 s, when the first rescan times out.
    looper.idleFor(Duration.ofSeconds(179))
    shadowOf(adapter).setEnabled(true)
    looper.idleFor(Duration.ofSeconds(1))
    // The first rescan timed out; the second fails at once and the third starts.
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
    // The third rescan also lasts 180 s: one second short of that nothing has failed, and at 180 s
    // the retry limit of 3 is reached.
    looper.idleFor(Duration.ofSeconds(179))
    assertTrue("FirmwareUpdateFailed" !in js.eventNames())
    looper.idleFor(Duration.ofSeconds(1))
    assertEquals("Maximum retries reached. Update failed.", failure()["error"])
  }

  @Test
  fun cancelStopsTheUploadAndANewStartIsAccepted() {
    firmware.cancelUpdate()
    assertEquals(listOf("FirmwareUpdateCancelled"), js.eventNames())

    grantBluetooth()
    start(ADDRESS)
    runUntilFirstProgress()
    firmware.cancelUpdate()
    looper.idleFor(Duration.ofMinutes(2))
    assertEquals("FirmwareUpdateCancelled", js.eventNames().last())
    start(ADDRESS)
    looper.idleFor(Duration.ofMinutes(2))
    assertEquals("FirmwareUpdateCompleted", js.eventNames().last())
  }

  @Test
  fun cancelOrANewSearchStopsTheRunningScan() {
    grantBluetooth()
    val scanner = shadowOf(adapter.bluetoothLeScanner)
    start("", search = true)
    firmware.cancelUpdate()
    looper.idleFor(Duration.ofMinutes(4))
    assertEquals(listOf("DeviceSearchStarted", "FirmwareUpdateCancelled"), js.eventNames())
    assertTrue(scanner.scanCallbacks.isEmpty())

    val finder = DeviceFinder(RuntimeEnvironment.getApplication())
    // Two searches on one DeviceFinder leave one scan callback registered, so the second search
    // stops the first scan.
    finder.findDevice(SERIAL, null) {}
    finder.findDevice(SERIAL, null) {}
    assertEquals(1, scanner.scanCallbacks.size)
  }

  @Test
  fun listenerCallsOnlyLog() {
    firmware.addListener("FirmwareUpdateProgress")
    firmware.removeListeners(1)
    assertEquals(
        listOf(
            "addListener called for event: FirmwareUpdateProgress",
            "removeListeners called, count: 1"),
        ShadowLog.getLogsForTag(FirmwareUpdateModule.LOG_TAG).map { it.msg })
    assertTrue(js.events.isEmpty())
  }

  companion object {
    const val ADDRESS = "C0:FF:EE:00:00:01"
    const val SERIAL = "SN12345"
  }
}
