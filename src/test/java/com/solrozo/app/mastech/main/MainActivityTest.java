package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrozo.app.mastech.main.fragment.Main450bFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void recognisesModelFrom18ByteFrame() {
        MeterSession s = new MeterSession("bde spp dev");
        assertEquals("bde spp dev(connected)", s.title());
        byte[] frame = new byte[18];
        frame[4] = 0x45;
        frame[5] = 0x0B;
        s.send(frame);
        assertTrue(s.activity.getSupportFragmentManager().findFragmentById(com.solrozo.app.mastech.R.id.content_frame) instanceof Main450bFragment);
    }
}
