/*
 * A single BLE device is upgraded through mcumgr. updateFirmware reads the whole bundle from a
 * content URI into memory, sets the swap time and mode, and starts the FirmwareUpgradeManager. The
 * manager's callbacks are passed on to the listener. On completion, failure, cancellation, or any
 * exception while starting, the BLE transport is released before the listener is told.
 */
package com.cyvoto.profileapp.firmware_update_module

import android.bluetooth.BluetoothDevice
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log

import io.runtime.mcumgr.ble.McuMgrBleTransport
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager
import io.runtime.mcumgr.exception.McuMgrException

import java.io.IOException

class FirmwareUpdateService(
    private val device: BluetoothDevice,
    private val updateBundleUri: Uri,
    private val mode: FirmwareUpgradeManager.Mode = FirmwareUpgradeManager.Mode.TEST_AND_CONFIRM,
    private val context: Context,
    private val listener: FirmwareUpdateListener
) : FirmwareUpgradeCallback {

    companion object {
        const val LOG_TAG = "FirmwareUpdateService"
    }

    /**
     * The transport and the DFU manager are both built in the constructor for the one device
     * given, and the manager reports back to this object.
     */
    private var transport: McuMgrBleTransport = McuMgrBleTransport(context, device)
    private var dfuManager: FirmwareUpgradeManager = FirmwareUpgradeManager(transport, this)

    private fun disconnectDevice() {
        Log.i(LOG_TAG, "Disconnect device: ${device.address}")
        transport.release()
    }

    fun updateFirmware() {
        Log.i(LOG_TAG, "Starting firmware update for device: ${device.address} with mode: $mode")
        try {
            val contentResolver: ContentResolver = context.contentResolver
            // A null stream is turned into an IOException by the elvis throw, so it takes the same
            // cleanup path as a failed read. The use block closes the stream in both cases.
            contentResolver.openInputStream(updateBundleUri)?.use { inputStream ->
                val fileData = inputStream.readBytes()
                // 60 * 1000 gives 60 000 ms, one minute, which the manager takes as the expected
                // image swap time.
                dfuManager.setEstimatedSwapTime(60 * 1000)
                dfuManager.setMode(mode)
                dfuManager.start(fileData)
            } ?: throw IOException("No input stream for $updateBundleUri")
        } catch (e: IOException) {
            Log.e(LOG_TAG, "IOException while reading firmware file: ${e.message}")
            e.printStackTrace()
            disconnectDevice()
            listener.onFatalError(e)
        } catch (e: McuMgrException) {
            Log.e(LOG_TAG, "McuMgrException during DFU process: ${e.message}")
            e.printStackTrace()
            disconnectDevice()
            listener.onFatalError(e)
        } catch (e: Exception) {
            // This catch-all does the same as the two catches above it. Every failure while
            // starting releases the transport and reports through onFatalError, not
            // onUpgradeFailed.
            Log.e(LOG_TAG, "Unknown Exception occurred: ${e.message}")
            e.printStackTrace()
            disconnectDevice()
            listener.onFatalError(e)
        }
    }

    fun cancelFirmwareUpdate() {
        Log.e(LOG_TAG, "Canceling firmware update for device: ${device.address}")
        // The transport is released right after the manager is asked to cancel; the manager is not
        // waited on first.
        dfuManager.cancel()
        disconnectDevice()
    }

    override fun onUpgradeStarted(controller: FirmwareUpgradeController) {
        listener.onUpgradeStarted(controller)
    }

    override fun onStateChanged(prevState: FirmwareUpgradeManager.State, newState: FirmwareUpgradeManager.State) {
        listener.onStateChanged(prevState, newState)
    }

    /**
     * In each terminal callback, the transport is released before the listener is notified.
     */
    override fun onUpgradeCompleted() {
        disconnectDevice()
        listener.onUpgradeCompleted()
    }

    override fun onUpgradeFailed(state: FirmwareUpgradeManager.State, error: McuMgrException) {
        disconnectDevice()
        listener.onUpgradeFailed(state, error)
    }

    override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State) {
        disconnectDevice()
        listener.onUpgradeCanceled(state)
    }

    /**
     * Raw byte counts and the timestamp are passed on unchanged; any conversion to a percentage
     * happens in the listener.
     */
    override fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long) {
        listener.onUploadProgressChanged(bytesSent, imageSize, timestamp)
    }
}
