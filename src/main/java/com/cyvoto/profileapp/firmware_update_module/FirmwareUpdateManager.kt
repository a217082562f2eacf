/*
 * Drives one firmware update of a device identified by a serial number and an optional address. It
 * resolves or searches for the device, hands the image to a FirmwareUpdateService with itself as
 * the callback, and turns that service's callbacks into listener events. Upgrade failures are
 * retried by searching again, up to retryLimit times. Completion, cancellation, a fatal error or
 * running out of retries resets the retry count, the started flag and the service.
 */
package com.cyvoto.profileapp.firmware_update_module

import android.content.Context
import android.net.Uri
import android.util.Log
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager
import io.runtime.mcumgr.exception.McuMgrException

class FirmwareUpdateManager(
    private val serialNumber: String,
    private val fileUri: Uri,
    private val connectedDeviceAddress: String? = null,
    private val retryLimit: Int = 7,
    private val searchForDevice: Boolean = false,
    private val mode: FirmwareUpgradeManager.Mode = FirmwareUpgradeManager.Mode.TEST_AND_CONFIRM,
    private val context: Context,
    private val listener: FirmwareUpdateManagerListener
) : FirmwareUpdateListener {
    companion object {
        const val LOG_TAG = "FirmwareUpdateManager"
    }

    private var firmwareUpdateService: FirmwareUpdateService? = null
    private var retryCount: Int = 0
    private val deviceFinder = DeviceFinder(context)
    private var isUpdateStarted = false

    fun startUpdate() {
        // A second start is refused while retries are pending or after the upgrade has reported
        // starting. isUpdateStarted is set only by onUpgradeStarted, not here.
        if (retryCount > 0 || isUpdateStarted) {
            Log.w(LOG_TAG, "Update already in progress. Cannot start a new update.")
            return
        }

        // An address that resolves goes straight to the update and returns, skipping any search. A
        // malformed address falls through to the search branch.
        connectedDeviceAddress?.let { deviceAddress ->
            DeviceFinder.getRemoteDevice(deviceAddress)?.let { bluetoothDevice ->
                firmwareUpdateService = FirmwareUpdateService(bluetoothDevice, fileUri, mode, context, this).apply { updateFirmware() }
                return
            } ?: run {
                Log.w(LOG_TAG, "Connected device not found")
            }
        }

        if (searchForDevice) {
            listener.firmwareUpdateDidStartDeviceSearch()
            Log.i(LOG_TAG, "Starting device search for serial number: $serialNumber")
            deviceFinder.findDevice(serialNumber, connectedDeviceAddress) { bluetoothDevice ->
                if (bluetoothDevice != null) {
                    firmwareUpdateService = FirmwareUpdateService(bluetoothDevice, fileUri, mode, context,  this).apply { updateFirmware() }
                } else {
                    Log.e(LOG_TAG, "Device not found. Cannot proceed with the firmware update.")
                    listener.firmwareUpdateDidFail("Device not found", null)
                }
            }
        } else {
            listener.firmwareUpdateDidFail("Device not found", null)
        }
    }

    fun cancelUpdate() {
        // A running device search is stopped first. With no service yet, cancellation is reported
        // immediately. Otherwise it arrives through onUpgradeCanceled.
        deviceFinder.stopScan()
        firmwareUpdateService?.let {
            it.cancelFirmwareUpdate()
        } ?: listener.firmwareUpdateDidCancelled()
    }

    private fun resetUpdateState() {
        retryCount = 0
        isUpdateStarted = false
        firmwareUpdateService = null
    }

    private fun retryUpdateFirmware(error: Exception? = null) {
        // With the default limit of 7, failures raise retryCount from 0 up to 7. The eighth
        // failure lands here, resets the state and reports the final error.
        if (retryCount >= retryLimit) {
            resetUpdateState()
            listener.firmwareUpdateDidFail("Maximum retries reached. Update failed.", error)
            return
        }

        retryCount++
        Log.i(LOG_TAG, "Retrying... Attempt $retryCount")
        deviceFinder.findDevice(serialNumber, connectedDeviceAddress) { bluetoothDevice ->
            if (bluetoothDevice != null) {
                // The search result only confirms the device is reachable. The existing service is
                // restarted rather than a new one being built for the found device.
                firmwareUpdateService?.updateFirmware()
            } else {
                // A search that finds nothing counts as another attempt and passes no error.
                retryUpdateFirmware()
            }
        }
    }

    override fun onUpgradeStarted(controller: FirmwareUpgradeController?) {
        // The first start after a reset is reported as a start. Any later start before a reset,
        // such as one after a retry, is reported as a restore.
        if (!isUpdateStarted) {
            isUpdateStarted = true
            listener.firmwareUpdateDidStart()
            Log.i(LOG_TAG, "Firmware update has started.")
        } else {
            listener.firmwareUpdateDidRestore()
            Log.i(LOG_TAG, "Firmware update restored after an interruption.")
        }
    }

    override fun onStateChanged(prevState: FirmwareUpgradeManager.State?, newState: FirmwareUpgradeManager.State?) {
        Log.i(LOG_TAG, "Firmware state changed from $prevState to $newState.")
        listener.firmwareUpdateStateDidChange(prevState, newState)
    }

    override fun onUpgradeCompleted() {
        Log.i(LOG_TAG, "Firmware update has been successfully completed.")
        resetUpdateState()
        listener.firmwareUpdateDidComplete()
    }

    override fun onUpgradeFailed(state: FirmwareUpgradeManager.State?, error: McuMgrException?) {
        // Each failure is first reported as an interruption. A final failure is reported only by
        // retryUpdateFirmware, once the limit is hit.
        listener.firmwareUpdateDidInterrupt("Upgrade failed in state: $state with error: $error")
        retryUpdateFirmware(error)
    }

    override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State?) {
        Log.i(LOG_TAG, "Firmware update has been canceled.")
        listener.firmwareUpdateDidCancelled()
        resetUpdateState()
    }

    override fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long) {
        // Progress is a whole percentage: for example, 300 of 1200 bytes gives 25. An image size
        // of 0 reports 0 instead of dividing by zero.
        val progress = if (imageSize > 0) (bytesSent * 100) / imageSize else 0
        Log.i(LOG_TAG, "Firmware upload progress: $progress% completed. Bytes sent: $bytesSent of $imageSize.")
        listener.firmwareUpdateProgressDidChange(progress)
    }

    override fun onFatalError(error: Exception) {
        listener.firmwareUpdateDidFail("Fatal Error: Firmware upgrade failed due to an unrecoverable error. Details: ${error.message}", error)
        resetUpdateState()
    }
}
