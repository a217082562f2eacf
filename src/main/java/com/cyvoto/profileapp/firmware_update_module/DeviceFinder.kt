/*
 * Locates a Bluetooth device for a firmware update in one of two ways: the companion helpers
 * resolve a known address directly, or a timed LE scan matches advertisements by name or address.
 * findDevice owns one scan session at a time, recording the active callback and a session id. A
 * match, scan failure, permission denial or timeout each report to onDeviceFound through that
 * session. stopScan clears both the callback and the id, and the delayed timeout checks the id so
 * only the session that scheduled it can report.
 */
package com.cyvoto.profileapp.firmware_update_module

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

class DeviceFinder(private val context: Context) {
    companion object {
        const val LOG_TAG = "DeviceFinder"

        /**
         * Returns the device only when it is in the adapter's bonded set. A malformed address
         * makes getRemoteDevice throw IllegalArgumentException, which is logged and turned into
         * null.
         */
        fun getConnectedDevice(deviceAddress: String): BluetoothDevice? {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            return try {
                val device = bluetoothAdapter.getRemoteDevice(deviceAddress)
                if (bluetoothAdapter.bondedDevices.contains(device)) {
                    Log.i(LOG_TAG, "Connected device found: $deviceAddress")
                    device
                } else {
                    Log.w(LOG_TAG, "Device $deviceAddress is not connected.")
                    null
                }
            } catch (e: IllegalArgumentException) {
                Log.e(LOG_TAG, "Invalid device address: $deviceAddress. Error: ${e.message}")
                null
            }
        }

        /**
         * Bonding is not checked here, so any well-formed address yields a device object and only
         * a malformed one yields null.
         */
        fun getRemoteDevice(deviceAddress: String): BluetoothDevice? {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            return try {
                bluetoothAdapter.getRemoteDevice(deviceAddress)
            } catch (e: IllegalArgumentException) {
                Log.e(LOG_TAG, "Invalid device address: $deviceAddress. Error: ${e.message}")
                null
            }
        }
    }

    /**
     * Holds the start time in milliseconds of the running scan, or 0 when none is active. The
     * timeout compares against this value to decide whether it may still report.
     */
    private var currentScanSessionId: Long = 0L
    private var currentScanCallback: ScanCallback? = null

    private val bluetoothScanner = BluetoothScanner(context)

    // Start an asynchronous BLE scan
    fun findDevice(serialNumber: String, macAddress: String?, onDeviceFound: (BluetoothDevice?) -> Unit) {
        // A new call stops the earlier scan and replaces the session id, so timeouts from earlier
        // calls no longer report.
        stopScan()
        currentScanSessionId = System.currentTimeMillis()
        val scanSessionId = currentScanSessionId

        val bluetoothLeScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val bluetoothDevice = result.device
                val address = bluetoothDevice.address

                try {
                    val deviceName = bluetoothDevice.name
                    // A match is either the serial appearing anywhere in the advertised name or
                    // the address equal to macAddress, with case ignored in both checks. For
                    // example, serial "ab12" matches the name "PF-AB12-X". A null name or a null
                    // macAddress counts as no match.
                    val matchesSerial = deviceName?.contains(serialNumber, ignoreCase = true) == true
                    val matchesMacAddress = macAddress?.let { address.equals(it, ignoreCase = true) } == true

                    if (matchesSerial || matchesMacAddress) {
                        // The scan stops on the first match, so later advertisements from the same
                        // device do not report it again.
                        bluetoothScanner.stopScan(this)
                        Log.i(LOG_TAG, "Device found: ($address)")
                        onDeviceFound(bluetoothDevice)
                        currentScanSessionId = 0L
                    }
                } catch (e: SecurityException) {
                    Log.e(LOG_TAG, "SecurityException: ${e.message}")
                    currentScanSessionId = 0L
                    onDeviceFound(null)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                Log.e(LOG_TAG, "Device scan failed with error code: $errorCode")
                // Ended before onDeviceFound, which may start the next scan.
                currentScanSessionId = 0L
                onDeviceFound(null)
            }
        }

        if (hasBluetoothPermissions()) {
            // Start the Bluetooth LE scan with the callback
            currentScanCallback = bluetoothLeScanCallback
            bluetoothScanner.startScan(bluetoothLeScanCallback)
        } else {
            Log.e(LOG_TAG, "Missing required permissions. Cannot start scan.")
            onDeviceFound(null)
            return
        }
        
        // Cancel the scan after 3 minutes (180 seconds)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // Example: a call at time 1000 schedules this check with id 1000. If a later call or a
            // match has since set the id to 2000 or 0, nothing is stopped or reported.
            if (currentScanSessionId == scanSessionId) {
                bluetoothScanner.stopScan(bluetoothLeScanCallback)
                Log.w(LOG_TAG, "Device search timed out.")
                onDeviceFound(null)
            }
        }, 180000)
    }

    /** Stops the running scan, if any, without reporting to its listener. */
    fun stopScan() {
        currentScanCallback?.let { bluetoothScanner.stopScan(it) }
        currentScanCallback = null
        currentScanSessionId = 0L
    }

    private fun hasBluetoothPermissions(): Boolean {
        val requiredPermissions = mutableListOf<String>()
        // API 31 and later need the scan and connect permissions, while earlier versions need fine
        // location for LE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        val missingPermissions = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            Log.e(LOG_TAG, "Missing Permissions: ${missingPermissions.joinToString()}")
            return false
        } else {
            Log.i(LOG_TAG, "All required permissions granted.")
            return true
        }
    }

}
