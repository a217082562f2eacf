package com.cyvoto.profileapp

import com.cyvoto.profileapp.firmware_update_module.FirmwareUpdateModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's own native modules, as JavaScript reaches them by name.
 */
class ProFilePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          BluetoothPairingModule(reactContext),
          GATTServerModule(reactContext),
          FirmwareUpdateModule(reactContext))
}
