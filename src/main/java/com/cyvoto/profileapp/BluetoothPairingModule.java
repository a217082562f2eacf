/*
 * Exposes to JavaScript a call that, where the manufacturer is not Samsung, runs a Bluetooth
 * discovery scan for one second, cancels it and then resolves; on Samsung it resolves at once
 * without scanning, and with no adapter it rejects.
 */
package com.cyvoto.profileapp;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BluetoothPairingModule extends ReactContextBaseJavaModule {

    public BluetoothPairingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BluetoothPairingModule";
    }

    @ReactMethod
    public void startPairingPopup(Promise promise) {
        // The Handler binds to the calling thread's Looper, so the delayed cancel runs on that
        // thread.
        final Handler handler = new Handler();
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            promise.reject("Bluetooth is not supported on this device");
            return;
        }

        // The match ignores case, so "Samsung" and "SAMSUNG" both skip the scan.
        if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {

            bluetoothAdapter.startDiscovery();

            // The promise settles only after the 1000 ms delay and the cancel, so JavaScript waits
            // about a second.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.cancelDiscovery();
                    promise.resolve("Initiate start pairing popup");
                }
            }, 1000);

        } else {

            promise.resolve("Samsung devices do not require this logic");

        }
    }

}
