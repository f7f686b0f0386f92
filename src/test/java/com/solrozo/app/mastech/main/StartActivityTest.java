/*
 * Checks how StartActivity branches on the Bluetooth adapter state, which is set through
 * Robolectric's shadow before the activity is built. With Bluetooth off it starts the system
 * enable request and stays open. After a cancel, the tip_search view asks again. With Bluetooth on
 * it starts MainActivity and finishes.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.solrozo.app.mastech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Sets the enabled flag on the shadow of the app's adapter. It must run before setup, because
     * the activity checks the state while starting.
     */
    private static void bluetooth(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    @Test
    public void bluetoothOffAsksToEnableAndButtonAsksAgainAfterCancel() {
        bluetooth(false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(start);
        Intent ask = shadow.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // A cancelled result must neither close the screen nor start anything else; only a click
        // on tip_search repeats the request.
        shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(start.isFinishing());
        assertNull(shadow.getNextStartedActivity());
        start.findViewById(R.id.tip_search).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOnOpensMainActivityAndCloses() {
        bluetooth(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
