/*
 * Opens, on the UI thread, a Bluetooth LE GATT server that offers the standard Current Time
 * Service with two readable characteristics, and answers reads with the phone's time at the moment
 * of each request. The JavaScript call settles its promise once the service has been added, or
 * rejects when setup fails. The server is held in one field that the read callback also uses to
 * send its responses, so a module instance keeps at most one open server.
 */
package com.cyvoto.profileapp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Calendar;
import java.util.UUID;

public class GATTServerModule extends ReactContextBaseJavaModule {

    // Member fields
    private BluetoothGattServer bluetoothGattServer;

    public GATTServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "GATTServerModule";
    }

    @ReactMethod
    public void startGattServer(final Promise promise) {

        // One server per module instance. The field is never reset in this class, so every call
        // after a successful open is rejected, here or, for calls made before it ran, on the UI
        // thread.
        if (bluetoothGattServer != null) {
            promise.reject("Already created");
            return;
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Any exception thrown during setup becomes a rejection carrying the exception's
                // message, so the JavaScript side always gets an answer.
                try {

                    if (bluetoothGattServer != null) {
                        promise.reject("Already created");
                        return;
                    }

                    Context context = getReactApplicationContext();

                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

                    if (bluetoothManager == null) {
                        promise.reject("BLUETOOTH_MANAGER_NULL", "BluetoothManager is null");
                        return;
                    }

                    bluetoothGattServer = bluetoothManager.openGattServer(context, new BluetoothGattServerCallback() {
                        @Override
                        public void onCharacteristicReadRequest(final BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                            // The value is rebuilt from a fresh Calendar on every read. The
                            // requested offset is not used: the response always carries offset 0
                            // and the whole value.
                            if (characteristic.getUuid().equals(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"))) {
                                characteristic.setValue(TimeData.exactTime256WithUpdateReason(Calendar.getInstance(), TimeData.UPDATE_REASON_UNKNOWN));
                                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, characteristic.getValue());
                                return;
                            }
                            // UUID.fromString reads hex digits in either case, so this uppercase
                            // "2A0F" string equals the one used when the characteristic is built.
                            if (characteristic.getUuid().equals(UUID.fromString("00002A0F-0000-1000-8000-00805f9b34fb"))) {
                                characteristic.setValue(TimeData.timezoneWithDstOffset(Calendar.getInstance()));
                                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, characteristic.getValue());
                                return;
                            }

                            // A read of any other characteristic gets GATT_FAILURE and no value.
                            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);

                        }
                    });

                    // Clear any previously registered services
                    bluetoothGattServer.clearServices();

                    // Define the Current Time Service
                    UUID currentTimeServiceUUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
                    BluetoothGattService currentTimeService = new BluetoothGattService(currentTimeServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

                    // Define the Current Time Characteristic
                    UUID currentTimeUUID = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
                    BluetoothGattCharacteristic currentTimeCharacteristic = new BluetoothGattCharacteristic(currentTimeUUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                    // 0x2902 is the standard Client Characteristic Configuration descriptor. Its
                    // value is preset to enable notifications, and it is given read permission
                    // only.
                    BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PERMISSION_READ);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    currentTimeCharacteristic.addDescriptor(descriptor);

                    // Define the Local Time Info Characteristic
                    BluetoothGattCharacteristic localTimeInfoCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("00002A0F-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

                    // Add the characteristics to the service
                    currentTimeService.addCharacteristic(currentTimeCharacteristic);
                    // Both characteristics are attached before addService, so they are part of the
                    // service as it is registered.
                    currentTimeService.addCharacteristic(localTimeInfoCharacteristic);

                    // Add the service to the GATT server
                    bluetoothGattServer.addService(currentTimeService);

                    // Resolves right after addService is called. It does not wait for a
                    // service-added callback, which this callback class does not override.
                    promise.resolve("GATT server started successfully");

                } catch (Exception exception) {
                    promise.reject(exception.getMessage());
                }
            }
        });

    }

}
