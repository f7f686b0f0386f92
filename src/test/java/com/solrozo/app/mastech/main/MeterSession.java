package com.solrozo.app.mastech.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.BluetoothLeService;
import com.solrozo.app.mastech.meter.FakeMeter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the user has picked a meter in the device list, so MainActivity starts with its
 * extras (FIRST_USE=false), binds BluetoothLeService and connects to the meter stand-in in range.
 */
public final class MeterSession {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public final Application app = RuntimeEnvironment.getApplication();
    public final FakeMeter meter;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public MeterSession(String name) {
        this(name, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("DEVICE_NAME", name).putExtra("DEVICE_ADDRESS", ADDRESS)
                .putExtra("FIRST_USE", false));
    }

    /** Starts MainActivity with the given intent, Bluetooth on and the meter in range. */
    public MeterSession(String name, Intent intent) {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        meter = new FakeMeter(name, ADDRESS);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** The meter sends a frame; the main looper runs what it posts. */
    public void send(byte[] frame) {
        meter.send(frame);
        idle();
    }

    public String title() {
        return ((TextView) activity.findViewById(R.id.topTv)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
