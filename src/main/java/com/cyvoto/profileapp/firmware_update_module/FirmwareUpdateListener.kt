package com.cyvoto.profileapp.firmware_update_module

import android.util.Log
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager
import io.runtime.mcumgr.exception.McuMgrException

/**
 * Each default only logs, so implementers override just the callbacks they need.
 */
interface FirmwareUpdateListener : FirmwareUpgradeCallback {
    companion object {
        const val LOG_TAG = "FirmwareUpdateListener"
    }

    // Callback invoked when the upgrade process has started.
    override fun onUpgradeStarted(controller: FirmwareUpgradeController?) {
        Log.i(LOG_TAG, "Firmware upgrade started.")
    }

    // Callback invoked when the status of the update changes.
    override fun onStateChanged(prevState: FirmwareUpgradeManager.State?, newState: FirmwareUpgradeManager.State?) {
        Log.i(LOG_TAG, "Firmware state changed from $prevState to $newState.")
    }

    // Callback invoked when the upgrade completes successfully.
    override fun onUpgradeCompleted() {
        Log.i(LOG_TAG, "Firmware upgrade completed successfully.")
    }

    // Callback invoked when the upgrade process is cancelled.
    override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State?) {
        Log.w(LOG_TAG, "Firmware upgrade canceled at state: $state")
    }

    // Callback invoked when the upgrade fails at any stage.
    override fun onUpgradeFailed(state: FirmwareUpgradeManager.State?, error: McuMgrException?) {
        Log.e(LOG_TAG, "Firmware upgrade failed at state: $state. Error: ${error?.message}")
    }

    // Callback invoked with updates on the progress of the image upload.
    override fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long) {
        // The result is an integer percentage, and a zero or negative size gives 0. For example,
        // 512 of 2048 bytes gives 25. bytesSent * 100 uses Int arithmetic, so it stays correct
        // only while bytesSent is below about 21.4 million.
        val progress = if (imageSize > 0) (bytesSent * 100) / imageSize else 0
        Log.i(LOG_TAG, "Firmware upload progress: $progress% completed. Bytes sent: $bytesSent of $imageSize.")
    }

    /**
     * This is not part of FirmwareUpgradeCallback, so the upgrade library never calls it itself.
     */
    fun onFatalError(error: Exception) {
        Log.e(LOG_TAG, "Fatal Error: Firmware upgrade failed due to an unrecoverable error. Details: ${error.message}")
    }
}
