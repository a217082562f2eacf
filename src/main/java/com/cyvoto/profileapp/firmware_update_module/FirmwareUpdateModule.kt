/*
 * A React Native native module lets JavaScript start and cancel a firmware upgrade, and passes
 * every listener callback back to JavaScript as a device event. startUpdate checks its input, maps
 * the mode string to a FirmwareUpgradeManager.Mode, and builds a FirmwareUpdateManager with this
 * module as its listener. The callbacks then emit named events through sendEvent. The isUpdating
 * flag is set when a start is issued and is cleared only by the complete, fail and cancel
 * callbacks, so those callbacks decide when a new startUpdate is accepted.
 */
package com.cyvoto.profileapp.firmware_update_module

import android.net.Uri
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import io.runtime.mcumgr.dfu.FirmwareUpgradeManager

/**
 * The module passes itself to each FirmwareUpdateManager it creates, so that manager's callbacks
 * land in the override methods below.
 */
class FirmwareUpdateModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), FirmwareUpdateManagerListener {

    private var firmwareUpdateManager: FirmwareUpdateManager? = null
    /**
     * Interrupt, restore, progress and state callbacks leave this flag set, so an interrupted
     * update still blocks a new start until it completes, fails or is cancelled.
     */
    private var isUpdating = false

    companion object {
        const val LOG_TAG = "FirmwareUpdateModule"
    }

    override fun getName(): String {
        return "FirmwareUpdateModule"
    }

    @ReactMethod
    fun startUpdate(
        connectedDeviceAddress: String,
        serialNumber: String,
        fileURI: String,
        retryLimit: Int,
        searchForDevice: Boolean,
        mode: String?,
        promise: Promise
    ) {
        if (isUpdating) {
            promise.reject("UPDATE_IN_PROGRESS", "An update is already in progress.")
            return
        }

        val fileURL = Uri.parse(fileURI)
        // Input with no scheme, such as the bare path "/sdcard/fw.bin", is rejected here before
        // any state changes, so isUpdating stays false.
        if (fileURL == null || fileURL.scheme == null) {
            promise.reject("INVALID_URI", "The provided file URI is invalid: $fileURI")
            return
        }

        // The match ignores case: "test_only" gives TEST_ONLY. A null mode or any unknown text,
        // for example "foo", falls through to TEST_AND_CONFIRM.
        val firmwareUpgradeMode = when (mode?.uppercase()) {
            "TEST_ONLY" -> FirmwareUpgradeManager.Mode.TEST_ONLY
            "CONFIRM_ONLY" -> FirmwareUpgradeManager.Mode.CONFIRM_ONLY
            else -> FirmwareUpgradeManager.Mode.TEST_AND_CONFIRM
        }

        // The flag is set before the manager is built and started, so a second call that arrives
        // during startup is rejected.
        isUpdating = true
        firmwareUpdateManager = FirmwareUpdateManager(
            serialNumber,
            fileURL,
            connectedDeviceAddress,
            retryLimit,
            searchForDevice,
            firmwareUpgradeMode,
            reactApplicationContext,
            this
        )

        firmwareUpdateManager?.startUpdate()
        // The promise resolves as soon as the start is issued, so it never reports the result;
        // JavaScript has to listen for the completed, failed or cancelled events.
        promise.resolve("Firmware update started successfully.")
    }

    @ReactMethod
    fun cancelUpdate() {
        // If no manager was ever created, the cancelled callback is called directly, so JavaScript
        // still receives a cancel event and isUpdating is cleared.
        firmwareUpdateManager?.cancelUpdate() ?: firmwareUpdateDidCancelled()
    }

    /**
     * FirmwareUpdateEvent.from turns the enum into the event name; params stays null for events
     * that have no payload.
     */
    private fun sendEvent(event: FirmwareUpdateEvent, params: Any? = null) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(FirmwareUpdateEvent.from(event), params)
    }

    /**
     * React Native's NativeEventEmitter on the JavaScript side calls this method and
     * removeListeners; here both only log, because events are emitted whether or not anything
     * listens.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        Log.i(LOG_TAG, "addListener called for event: $eventName")
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        Log.i(LOG_TAG, "removeListeners called, count: $count")
    }

    override fun firmwareUpdateDidStartDeviceSearch() {
        Log.i(LOG_TAG, "Device search has started.")
        sendEvent(FirmwareUpdateEvent.DEVICE_SEARCH_STARTED)
    }

    override fun firmwareUpdateDidStart() {
        Log.i(LOG_TAG, "Firmware update process has started.")
        sendEvent(FirmwareUpdateEvent.UPDATE_STARTED)
    }

    override fun firmwareUpdateDidComplete() {
        Log.i(LOG_TAG, "Firmware update completed successfully.")
        sendEvent(FirmwareUpdateEvent.UPDATE_COMPLETED)
        isUpdating = false
    }

    override fun firmwareUpdateProgressDidChange(progress: Int) {
        Log.i(LOG_TAG, "Firmware update progress: $progress%")
        val params = Arguments.createMap()
        params.putInt("progress", progress)
        sendEvent(FirmwareUpdateEvent.UPDATE_PROGRESS, params)
    }

    override fun firmwareUpdateStateDidChange(
        prevState: FirmwareUpgradeManager.State?,
        newState: FirmwareUpgradeManager.State?
    ) {
        Log.i(LOG_TAG, "Firmware update state changed from $prevState to $newState.")
        val params = Arguments.createMap()
        // A null state produces a null string value for that key, so the event is still emitted.
        params.putString("prevState", prevState?.name)
        params.putString("newState", newState?.name)
        sendEvent(FirmwareUpdateEvent.STATE_CHANGED, params)
    }

    override fun firmwareUpdateDidFail(error: String, nativeModuleError: Exception?) {
        Log.e(LOG_TAG, "Firmware update failed with error: $error , nativeModuleError = $nativeModuleError")
        val params = Arguments.createMap()
        params.putString("error", error)
        // The nativeModuleError key is left out when there is no exception, so JavaScript must
        // treat it as optional.
        if (nativeModuleError != null) {
            params.putString("nativeModuleError", nativeModuleError.toString())
        }
        sendEvent(FirmwareUpdateEvent.UPDATE_FAILED, params)
        isUpdating = false
    }

    override fun firmwareUpdateDidCancelled() {
        Log.e(LOG_TAG, "Firmware update cancelled by user")
        sendEvent(FirmwareUpdateEvent.UPDATE_CANCELLED)
        isUpdating = false
    }

    override fun firmwareUpdateDidRestore() {
        Log.i(LOG_TAG, "Firmware update restored after an interruption.")
        sendEvent(FirmwareUpdateEvent.RESTORED)
    }

    override fun firmwareUpdateDidInterrupt(error: String) {
        Log.i(LOG_TAG, "Firmware update interrupted: $error")
        val params = Arguments.createMap()
        params.putString("error", error)
        sendEvent(FirmwareUpdateEvent.INTERRUPTED, params)
    }
}
