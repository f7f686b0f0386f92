/*
 * Runs once per model row. Each run sends a zeroed frame of the model's length, with only bytes 4
 * and 5 set, through a MeterSession. The content frame must then hold the model's fragment, and
 * the device config for the session address must record the model's mode string. A second session,
 * started after the first is destroyed and with no extras, must open that screen directly.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.fragment.Main2225AFragment;
import com.solrozo.app.mastech.main.fragment.Main450bFragment;
import com.solrozo.app.mastech.main.fragment.Main6252AFragment;
import com.solrozo.app.mastech.main.fragment.Main6612DFragment;
import com.solrozo.app.mastech.main.fragment.Main8238Fragment;
import com.solrozo.app.mastech.main.fragment.MainC052Fragment;
import com.solrozo.app.mastech.main.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/** A frame naming a model switches MainActivity to that model's screen; the next start opens it at once. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RecognitionTest {
    @Parameters(name = "{0}")
    public static List<Object[]> models() {
        // Each row gives the mode name, the frame length, the two model bytes and the expected
        // fragment. The name pattern labels each run with its mode.
        return Arrays.asList(new Object[][] {
                {"450B", 18, 0x45, 0x0B, Main450bFragment.class},
                {"453B", 18, 0x45, 0x3B, MainFragment.class},
                {"C052", 18, 0xC0, 0x52, MainC052Fragment.class},
                {"8238", 18, 0x82, 0x38, Main8238Fragment.class},
                {"ms6612d", 32, 0x66, 0x12, Main6612DFragment.class},
                {"ms6252a", 32, 0x62, 0x52, Main6252AFragment.class},
                {"ms2225d", 32, 0x22, 0x25, Main2225AFragment.class}});
    }

    private final String mode;
    private final byte[] frame;
    private final Class<?> screen;

    public RecognitionTest(String mode, int length, int byte4, int byte5, Class<?> screen) {
        this.mode = mode;
        // Unlike LCDSegmentTest.frame, this frame leaves the switch and button bytes at zero.
        this.frame = new byte[length];
        frame[4] = (byte) byte4;
        frame[5] = (byte) byte5;
        this.screen = screen;
    }

    @Test
    public void frameSwitchesToModelScreenAndNextStartOpensIt() {
        MeterSession s = new MeterSession("bde spp dev");
        s.send(frame);
        assertTrue(screen.isInstance(s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        // The mode is read back from the shared config, keyed by the session address.
        assertEquals(mode, CrashApplication.getConfig().getCurrentDevice(MeterSession.ADDRESS).deviceMode);
        s.controller.pause().stop().destroy();
        // The new intent carries no extras, so the screen it opens is the one recorded for the
        // address.
        MeterSession again = new MeterSession("bde spp dev", new Intent(s.app, MainActivity.class));
        assertTrue(screen.isInstance(again.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
    }
}
