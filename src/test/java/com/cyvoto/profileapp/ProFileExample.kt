/*
 * Runs the app end to end and prints everything. It launches MainActivity, turns the shadow
 * adapter on and grants scan and connect. It then uses JavaScriptSide to start pairing and the
 * GATT server, and prints both time characteristics as hex. Last, it updates the device at
 * -Daddress with the -Dfirmware image, printing every event and promise result.
 */
package com.cyvoto.profileapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.net.Uri
import android.os.Looper
import com.cyvoto.profileapp.firmware_update_module.FirmwareUpdateModule
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Android (Robolectric) launches the app, the phone's user turns Bluetooth on and grants
 * its permissions, and JavaScriptSide plays the app's JavaScript. Run with
 * mvn -B test -Dtest=ProFileExample -Dfirmware=<path of an MCUboot image> -Daddress=<device MAC>
 */
@RunWith(RobolectricTestRunner::class)
class ProFileExample {

  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    val launcher = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(application)
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val looper = shadowOf(Looper.getMainLooper())
    val js = JavaScriptSide(::println)

    (js.modules["BluetoothPairingModule"] as BluetoothPairingModule)
        .startPairingPopup(js.promise("startPairingPopup"))
    val gatt = js.modules["GATTServerModule"] as GATTServerModule
    gatt.startGattServer(js.promise("startGattServer"))
    // One second of main-looper time covers the pairing popup's one-second discovery and the
    // server's start before the characteristics are read.
    looper.idleFor(Duration.ofSeconds(1))
    val (currentTime, localTime) = readAsCentral(gatt, "2a2b", "2a0f")
    println("Current Time (0x2A2B): ${currentTime!!.joinToString(" ") { "%02x".format(it) }}")
    println("Local Time Information (0x2A0F): ${localTime!!.joinToString(" ") { "%02x".format(it) }}")

    val firmwareUri = Uri.fromFile(File(System.getProperty("firmware"))).toString()
    (js.modules["FirmwareUpdateModule"] as FirmwareUpdateModule)
        .startUpdate(System.getProperty("address"), "", firmwareUri, 3, false, null, js.promise("startUpdate"))
    val terminal = setOf("FirmwareUpdateCompleted", "FirmwareUpdateFailed", "FirmwareUpdateCancelled")
    // Idles one second at a time until a completed, failed or cancelled event arrives; if none
    // arrives, the loop never ends.
    while (js.eventNames().none { it in terminal }) looper.idleFor(Duration.ofSeconds(1))
  }
}
