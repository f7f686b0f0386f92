/*
 * Exercises the three settings screens and checks both the visible widget state and what a new
 * SettingConfig reads back, so each choice is proved stored and not only drawn. The sound screen
 * toggles a volume row and sets the system music volume. The sampling screen maps slider progress
 * to a rate. The display screen keeps two switches exclusive. The last test checks that saving one
 * setting leaves another intact.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SettingConfig;
import com.solrozo.app.mastech.main.view.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    @Test
    public void soundSwitchIsStoredAndShowsVolumeRowSliderSetsVolume() {
        SoundSettingActivity a = Robolectric.setupActivity(SoundSettingActivity.class);
        View row = a.findViewById(R.id.systemsound);
        // The row starts hidden. The first click turns sound on, stores true and shows the row;
        // the second click reverses all three.
        assertEquals(View.INVISIBLE, row.getVisibility());

        a.findViewById(R.id.sb_sound).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(new SettingConfig(a).getSoundSwitch());
        a.findViewById(R.id.sb_sound).performClick();
        assertEquals(View.INVISIBLE, row.getVisibility());
        assertFalse(new SettingConfig(a).getSoundSwitch());

        SeekBar volume = a.findViewById(R.id.seekBar);
        volume.setProgress(3);
        // setProgress does not deliver onStopTrackingTouch, so the test calls the listener
        // captured by the shadow, the same call a finger lift makes.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Progress 3 becomes music stream volume 3 with no scaling.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void samplingRateFollowsSliderFromOneTo180() {
        SamplingRateSettingActivity a = Robolectric.setupActivity(SamplingRateSettingActivity.class);
        TextView label = a.findViewById(R.id.tv_progress);
        SeekBar bar = a.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

        // Progress is offset by one, so 59 both shows and stores 60.
        bar.setProgress(59);
        drag.onStopTrackingTouch(bar);
        assertEquals(a.getString(R.string.scampling_timing, 60), label.getText().toString());
        assertEquals(60, new SettingConfig(a).getSmaplingRate());

        // Progress 0 gives 1, the lowest rate. Below, SeekBar clamps 1000 to its max, and that max
        // maps to 180.
        bar.setProgress(0);
        drag.onStopTrackingTouch(bar);
        // Reads the app-wide config rather than a new instance; both views of storage must agree.
        assertEquals(1, CrashApplication.getSettingConfig().getSmaplingRate());
        bar.setProgress(1000);
        drag.onStopTrackingTouch(bar);
        assertEquals(a.getString(R.string.scampling_timing, 180), label.getText().toString());
        assertEquals(180, new SettingConfig(a).getSmaplingRate());
    }

    @Test
    public void tableAndMeterAreExclusiveAndStored() {
        DisplayActivity a = Robolectric.setupActivity(DisplayActivity.class);
        SwitchButton table = a.findViewById(R.id.sb1);
        SwitchButton meter = a.findViewById(R.id.sb2);
        // The checked switch is the enabled one and the other is disabled. Clicking the active
        // switch hands both the check and the enabled state to the other.
        assertTrue(table.isChecked() && table.isEnabled());
        assertFalse(meter.isChecked() || meter.isEnabled());

        table.performClick();
        assertTrue(meter.isChecked() && meter.isEnabled());
        assertFalse(table.isChecked() || table.isEnabled());
        assertFalse(new SettingConfig(a).isTableDisplayMode());

        // A second DisplayActivity reads the stored choice back, so meter is still the selected
        // switch.
        DisplayActivity again = Robolectric.setupActivity(DisplayActivity.class);
        table = again.findViewById(R.id.sb1);
        meter = again.findViewById(R.id.sb2);
        assertTrue(meter.isChecked() && meter.isEnabled());
        assertFalse(table.isChecked() || table.isEnabled());
        meter.performClick();
        assertTrue(table.isChecked() && table.isEnabled());
        assertTrue(new SettingConfig(a).isTableDisplayMode());
    }

    @Test
    public void displayChoiceIsKeptWhenTheSoundChanges() {
        // Switches display to meter mode and then toggles sound. The assertion fails if saving the
        // sound setting rewrites display mode with a default.
        Robolectric.setupActivity(DisplayActivity.class).findViewById(R.id.sb1).performClick();
        SoundSettingActivity sound = Robolectric.setupActivity(SoundSettingActivity.class);
        sound.findViewById(R.id.sb_sound).performClick();
        assertFalse(new SettingConfig(sound).isTableDisplayMode());
    }
}
