package com.cyvoto.profileapp.firmware_update_module

import io.runtime.mcumgr.dfu.FirmwareUpgradeManager

/**
 * Receives the manager's update events: device search, start, restore after an interruption,
 * whole-percent progress, state changes, interruption, completion, cancellation, and failure with
 * an optional underlying exception.
 */
interface FirmwareUpdateManagerListener {
    fun firmwareUpdateDidStartDeviceSearch()
    fun firmwareUpdateDidStart()
    fun firmwareUpdateProgressDidChange(progress: Int)
    fun firmwareUpdateDidComplete()
    fun firmwareUpdateDidFail(error: String, nativeModuleError: Exception?)
    fun firmwareUpdateDidCancelled()
    fun firmwareUpdateDidRestore()
    fun firmwareUpdateDidInterrupt(error: String)
    fun firmwareUpdateStateDidChange(prevState: FirmwareUpgradeManager.State?, newState: FirmwareUpgradeManager.State?)
}
