/*
 * Drives the scan list with FakeMeter devices that answer scans. setUp turns the adapter on, open
 * builds the activity and finds its list, row reads the three texts of one adapter row, and sweep
 * moves the main looper forward by one sweep period. One test checks alias against name, the RSSI
 * text, and the removal of a device not seen between sweeps. The other checks that a tap starts
 * MainActivity and that the meter is remembered.
 */
package com.solrozo.app.mastech.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.MainActivity;
import com.solrozo.app.mastech.main.MeterSession;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.data.BLEDevice;
import com.solrozo.app.mastech.meter.FakeMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivity1Test {
    private final FakeMeter meter = new FakeMeter("bde spp dev", MeterSession.ADDRESS);
    private DeviceScanActivity1 activity;
    private ListView list;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    private void open() {
        activity = Robolectric.buildActivity(DeviceScanActivity1.class).setup().get();
        list = activity.findViewById(R.id.lv_device);
    }

    /** The texts row i shows: name (or alias), address, RSSI. */
    private String row(int i) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.device_name)).getText() + " " + ((TextView) row.findViewById(R.id.device_address)).getText()
                + " " + ((TextView) row.findViewById(R.id.device_rssi)).getText();
    }

    private static void sweep() {
        // Three seconds equals SWEEP_PERIOD, so each call runs the sweep runnable once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void listsMetersByAliasOrNameAndDropsOneNoLongerSeen() {
        FakeMeter other = new FakeMeter("MS6612D", "66:55:44:33:22:11");
        // An alias saved for the meter's address makes its row show Bench in place of the
        // advertised name.
        CrashApplication.getConfig().addDevice(new BLEDevice(MeterSession.ADDRESS, "bde spp dev", "Bench"));
        open();
        meter.answerScan(-67);
        other.answerScan(-80);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bench " + MeterSession.ADDRESS + " -67dBm", row(0));
        assertEquals("MS6612D 66:55:44:33:22:11 -80dBm", row(1));
        // Both devices were seen before this sweep. Only the first answers before the next sweep,
        // so that sweep leaves one row, showing the newer -60.
        sweep();
        meter.answerScan(-60);
        sweep();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bench " + MeterSession.ADDRESS + " -60dBm", row(0));
    }

    @Test
    public void tapOpensMainActivityWhichRemembersTheMeterForTheNextStart() {
        open();
        meter.answerScan(-67);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The first MainActivity runs through pause, stop and destroy with the intent the tap
        // produced.
        new MeterSession("bde spp dev", intent).controller.pause().stop().destroy();
        // This intent carries no device extras, so the expected title can only come from what the
        // first run saved.
        MeterSession next = new MeterSession("bde spp dev", new Intent(activity, MainActivity.class));
        assertEquals("bde spp dev(connected)", next.title());
    }
}
