/*
 * Checks MeterActivity started with no extras: its action bar title, its number view and its
 * Settings menu item. It also checks that an 18-byte frame passed straight to
 * onCharacteristicChanged, with no Bluetooth link, shows its number and a "function: unit" hint.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.LCDSegmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MeterActivityTest {
    @Test
    public void startedDirectlyShowsActionBarAndMenu() {
        MeterActivity activity = Robolectric.buildActivity(MeterActivity.class).setup().get();
        // Without extras, the title reads connected.
        assertEquals("connected", activity.getActionBar().getTitle().toString());
        assertNotNull((TextView) activity.findViewById(R.id.textNumber1));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // onOptionsItemSelected reports the Settings item as handled.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void anEighteenByteFrameShowsItsNumberAndFunction() {
        MeterActivity activity = Robolectric.buildActivity(MeterActivity.class).setup().get();
        // This is the same frame as LCDSegmentTest's first case, so the text and hint follow that
        // parse: -12.34, DC Voltage and mV.
        activity.onCharacteristicChanged(LCDSegmentTest.frame(18, 9, 0x34, 10, 0x12, 11, 0xA0, 12, 0x04, 13, 0xA0));
        assertEquals("-12.34", ((TextView) activity.findViewById(R.id.textNumber1)).getText().toString().trim());
        assertEquals("DC Voltage: mV", ((TextView) activity.findViewById(R.id.tv_state_hint)).getText().toString());
    }
}
