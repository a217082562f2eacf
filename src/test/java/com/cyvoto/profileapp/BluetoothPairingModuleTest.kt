/*
 * Tests BluetoothPairingModule through JavaScriptSide under Robolectric. The first test checks
 * that all three modules are registered by name. The others check how startPairingPopup settles
 * its promise: it rejects when Bluetooth is unsupported, resolves at once on a Samsung build
 * without discovery, and otherwise discovers until the main looper has run one second.
 */
package com.cyvoto.profileapp

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BluetoothPairingModuleTest {

  private val js = JavaScriptSide()
  /**
   * Lazy, so no module is created until the test has changed the shadows it needs.
   */
  private val pairing by lazy { js.modules["BluetoothPairingModule"] as BluetoothPairingModule }

  @Test
  fun mainApplicationRegistersTheThreeModulesByName() {
    assertEquals(
        setOf("BluetoothPairingModule", "GATTServerModule", "FirmwareUpdateModule"), js.modules.keys)
  }

  @Test
  fun noAdapterRejects() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    pairing.startPairingPopup(js.promise("pairing"))
    assertEquals(listOf("pairing rejected: Bluetooth is not supported on this device"), js.results)
  }

  @Test
  fun samsungResolvesAtOnceWithoutDiscovery() {
    ShadowBuild.setManufacturer("samsung")
    pairing.startPairingPopup(js.promise("pairing"))
    assertEquals(listOf("pairing resolved: Samsung devices do not require this logic"), js.results)
    assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering)
  }

  @Test
  fun othersDiscoverForOneSecondThenResolve() {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    pairing.startPairingPopup(js.promise("pairing"))
    assertTrue(adapter.isDiscovering)
    // 999 ms must leave the promise unsettled and the next 1 ms settle it, which pins the delay at
    // exactly 1000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
    assertTrue(js.results.isEmpty())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertFalse(adapter.isDiscovering)
    assertEquals(listOf("pairing resolved: Initiate start pairing popup"), js.results)
  }
}
