package com.solrozo.app.mastech.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for the meter itself, a Bluetooth LE multimeter, on Robolectric's Bluetooth shadows.
 * It answers LE scans under its name and address, accepts connectGatt and reports the link,
 * offers a service with the notify characteristic 0000ffb2 (and its client configuration
 * descriptor), sends the frames it is handed as notifications and can drop the link. It computes
 * nothing of the app's: it only carries bytes.
 */
public class FakeMeter {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final BluetoothGattCharacteristic data;
    private BluetoothGatt gatt;

    /** Makes the device known to the adapter under this name and waits for connections. */
    public FakeMeter(String name, String address) {
        this.name = name;
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(data);
            // The link comes up after connectGatt has returned, as on a phone.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Answers every LE scan running now (startLeScan) with its advertisement. */
    public void answerScan(int rssi) {
        byte[] nameBytes = name.getBytes();
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /**
     * Notifies a frame on 0000ffb2 once the client has enabled notifications: a 32-byte frame as a
     * 20-byte then a 12-byte packet, any other frame as one packet.
     */
    public void send(byte[] frame) {
        if (gatt == null || !Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            throw new IllegalStateException("notifications on " + DATA_UUID + " are not enabled");
        }
        if (frame.length == 32) {
            notifyPacket(Arrays.copyOfRange(frame, 0, 20));
            notifyPacket(Arrays.copyOfRange(frame, 20, 32));
        } else {
            notifyPacket(frame.clone());
        }
    }

    private void notifyPacket(byte[] packet) {
        data.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
    }

    /** Drops the link, as a meter switched off or out of range does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
