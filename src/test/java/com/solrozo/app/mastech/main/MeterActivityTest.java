package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solrozo.app.mastech.R;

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
        assertEquals("connected", activity.getActionBar().getTitle().toString());
        assertNotNull((TextView) activity.findViewById(R.id.textNumber1));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
