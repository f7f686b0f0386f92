/*
 * Checks the service from end to end against a FakeMeter. Before each test it binds the service
 * through Robolectric, connects to the meter's address and idles the main looper, so the connect
 * and discovery broadcasts arrive first. A receiver records the action name of every broadcast and
 * the payload of each data broadcast. Each test then sends frames, drops the link or reconnects,
 * and compares the recorded action sequence and payloads.
 */
package com.solrozo.app.mastech.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.solrozo.app.mastech.meter.FakeMeter;
import com.solrozo.app.mastech.utils.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * This prefix is shared by all four actions and the extra; the receiver strips it, so the
     * expected lists use short names.
     */
    private static final String P = "com.example.bluetooth.le.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private final List<byte[]> packets = new ArrayList<>();
    private FakeMeter meter;
    private BluetoothLeService service;

    /** Registers for the broadcasts and binds the service the way MainActivity does, which connects to the meter. */
    @Before
    public void bindAndConnect() {
        meter = new FakeMeter("BDM", ADDRESS);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE"}) {
            filter.addAction(P + a);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts that carry EXTRA_DATA add to packets, so packets.get(n) is the
                // payload of the n-th data broadcast.
                actions.add(intent.getAction().substring(P.length()));
                if (intent.hasExtra(P + "EXTRA_DATA")) {
                    packets.add(intent.getByteArrayExtra(P + "EXTRA_DATA"));
                }
            }
        }, filter);
        // Robolectric does not create a real service for bindService, so the binder of a service
        // set up here is registered for the component, and the connection callback receives it.
        IBinder binder = Robolectric.setupService(BluetoothLeService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), binder);
        app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                service = ((BluetoothLeService.LocalBinder) b).getService();
                // Same order as MainActivity: initialize must succeed before connect has an
                // adapter to use.
                if (service.initialize()) {
                    service.connect(ADDRESS);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connect and discovery results are delivered through the main looper; without idling,
        // both lists would still be empty.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enableNotifications() {
        for (BluetoothGattService s : service.getSupportedGattServices()) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                // Only the characteristic with this UUID gets notifications. Discovery has already
                // finished in setUp, so the services are listed.
                if (c.getUuid().toString().equals("0000ffb2-0000-1000-8000-00805f9b34fb")) {
                    service.setCharacteristicNotification(c, true);
                }
            }
        }
    }

    @Test
    public void relaysTheLinkAndTheNotifiedBytes() {
        // setUp alone yields exactly the connected broadcast followed by the discovered one.
        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions);
        enableNotifications();
        byte[] frame = DataUtil.hexString2ByteArray("5520027722250115ff00004000a00600000000feff00000000feff000000001b");
        // The first 18 bytes of the 32-byte frame, short enough to arrive in one piece.
        byte[] shortFrame = Arrays.copyOf(frame, 18);
        meter.send(frame);
        meter.send(shortFrame);
        idle();
        meter.drop();
        idle();

        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED",
                "ACTION_DATA_AVAILABLE", "ACTION_DATA_AVAILABLE", "ACTION_DATA_AVAILABLE",
                "ACTION_GATT_DISCONNECTED"), actions);
        // The assertions expect the 32-byte frame as two notifications of 20 and 12 bytes, and the
        // 18-byte frame whole. That makes three data broadcasts before the disconnect.
        assertArrayEquals(Arrays.copyOf(frame, 20), packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(frame, 20, 32), packets.get(1));
        assertArrayEquals(shortFrame, packets.get(2));
        // byte2HexStr writes two lowercase digits per byte, so its text starts with the same
        // characters that went into hexString2ByteArray.
        assertEquals("5520027722250115ff0000400", CHexConver.byte2HexStr(packets.get(0)).substring(0, 25));
    }

    /** MainActivity's retry after a drop: connect to the same address again brings the same link back. */
    @Test
    public void reconnectsAfterTheMeterDrops() {
        enableNotifications();
        meter.drop();
        idle();
        // Same address and a link not closed, so connect takes the reuse branch and no new link is
        // opened.
        service.connect(ADDRESS);
        idle();
        // Data is expected to arrive without calling enableNotifications again after the
        // reconnect.
        meter.send(new byte[18]);
        idle();
        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED",
                "ACTION_GATT_DISCONNECTED", "ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED",
                "ACTION_DATA_AVAILABLE"), actions);
    }

    /** disconnect() and close() from the activity end the link; a later connect opens a new one. */
    @Test
    public void disconnectEndsTheLinkAndCloseForgetsIt() {
        service.disconnect();
        // close clears the link, so getSupportedGattServices returns null and the next connect
        // opens a new link. The expected list still shows the disconnect broadcast arriving.
        service.close();
        idle();
        assertEquals(null, service.getSupportedGattServices());
        service.connect(ADDRESS);
        idle();
        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED",
                "ACTION_GATT_DISCONNECTED", "ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions);
    }
}
