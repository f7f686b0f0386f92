/*
 * Opens SettingActivity with the device extras and checks that the alias is shown. It then clicks
 * each settings row and reads the intent Robolectric recorded for it, checking the target screen.
 * For the rename row it also checks that the name, address and alias extras are passed on
 * unchanged.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solrozo.app.mastech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void eachRowOpensItsScreen() {
        Intent in = new Intent().putExtra("DEVICE_NAME", "MS2225A")
                .putExtra("DEVICE_ADDRESS", "00:11:22:33:44:55").putExtra("OTHER_NAME", "Bench");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, in).setup().get();
        assertEquals("Bench", ((TextView) a.findViewById(R.id.name)).getText().toString());

        // Rename forwards the same three extras it received, and the settings screen finishes
        // itself after starting it.
        a.findViewById(R.id.rename).performClick();
        Intent rename = shadowOf(a).getNextStartedActivity();
        assertEquals(RenameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals("MS2225A", rename.getStringExtra("DEVICE_NAME"));
        assertEquals("00:11:22:33:44:55", rename.getStringExtra("DEVICE_ADDRESS"));
        assertEquals("Bench", rename.getStringExtra("OTHER_NAME"));
        assertTrue(a.isFinishing());

        // rows and screens are parallel arrays: the row at index i must open the screen at index
        // i, so both need the same order and length.
        int[] rows = {R.id.sound_rate, R.id.sampling_rate, R.id.display, R.id.change_device};
        Class<?>[] screens = {SoundSettingActivity.class, SamplingRateSettingActivity.class,
                DisplayActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
