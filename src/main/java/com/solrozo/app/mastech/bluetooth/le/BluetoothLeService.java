/*
 * Holds one GATT link to a remote device and turns its callbacks into app-wide broadcasts. A
 * client binds, gets the service through LocalBinder, calls initialize to fetch the adapter, then
 * calls connect. The callback broadcasts the connected action and starts service discovery. After
 * discovery succeeds, the client lists services and calls setCharacteristicNotification, and from
 * then on each notified value is broadcast with its bytes in EXTRA_DATA. connect, disconnect,
 * close and the callback all share the adapter, address and GATT fields.
 */
package com.solrozo.app.mastech.bluetooth.le;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT link to the meter and broadcasts its state and the notified
 * bytes to MainActivity.
 */
public class BluetoothLeService extends Service {
    /**
     * Receivers match these action strings literally, and the test builds them from the same
     * prefix, so a changed string silently stops delivery.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * The Bluetooth client characteristic configuration descriptor; setCharacteristicNotification
     * writes it so the peer starts or stops sending notifications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery is started only here, so every new or restored connection runs it
                // again and ends in ACTION_GATT_SERVICES_DISCOVERED. The status argument is not
                // checked for either state.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The connecting and disconnecting states broadcast nothing.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so a client that waits for it never gets to
            // enable notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The value goes out as received, so a frame the peer splits into several
            // notifications reaches receivers as several ACTION_DATA_AVAILABLE broadcasts.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            // Hands back the service object itself, which only works for a client in the same
            // process.
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // This is null when there is no Bluetooth system service or no adapter; connect refuses
        // every address until this has returned true.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Reuses the link to the same address; otherwise opens a new one. */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Same address and a link not yet closed: the existing BluetoothGatt reconnects with the
        // callback it was opened with, and its result is returned as is.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so this is one direct attempt. Returning true only means the
        // attempt started; success or loss arrives later as broadcasts.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The link object is kept, so a later connect to the same address takes the reuse
            // branch; the callback still reports the disconnect.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Clearing the field makes the next connect open a new link and makes
            // getSupportedGattServices return null.
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null before any connect or after close; the list holds services only once
        // discovery has finished.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /** Asks for notifications and writes the client configuration descriptor so the meter sends them. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Needs an open link: connect must have run and close must not have run since.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write is asynchronous and its result goes to onDescriptorWrite, which the
            // callback does not override; a characteristic without the descriptor is only
            // registered locally.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
