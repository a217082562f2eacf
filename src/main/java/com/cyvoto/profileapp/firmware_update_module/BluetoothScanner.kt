/*
 * Wraps the default adapter's Bluetooth LE scanner. It starts a low-latency scan that feeds
 * results to the caller's ScanCallback, and stops it with that same callback object.
 */
package com.cyvoto.profileapp.firmware_update_module

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context

class BluetoothScanner(private val context: Context) {    
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    @SuppressLint("MissingPermission")
    fun startScan(callback: ScanCallback) {
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
            
        // The null filter list reports every advertising device. With no adapter or no LE scanner,
        // the ?. calls do nothing and the callback never fires.
        scanner?.startScan(null, scanSettings, callback)
    }


    @SuppressLint("MissingPermission")
    fun stopScan(callback: ScanCallback) {
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        scanner?.stopScan(callback)
    }
}
