package com.solrozo.app.mastech.main.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.MeterSession;

import java.time.Duration;

/**
 * Test helper: a 32-byte model (its id bytes 4 and 5, the bytes that set its unit, the byte and
 * bit of its MAX mark) and MainActivity driven by the meter stand-in on that model's screen.
 */
final class Meter32Screen {
    final String name;
    final int id4, id5;
    final Class<? extends Fragment> screen;
    final int[] unitBytes;
    final int maxIndex, maxBit;
    final String unit, word, function;
    final boolean needle;
    MeterSession s;

    Meter32Screen(String name, int id4, int id5, Class<? extends Fragment> screen, int[] unitBytes,
            int maxIndex, int maxBit, String unit, String word, String function, boolean needle) {
        this.name = name;
        this.id4 = id4;
        this.id5 = id5;
        this.screen = screen;
        this.unitBytes = unitBytes;
        this.maxIndex = maxIndex;
        this.maxBit = maxBit;
        this.unit = unit;
        this.word = word;
        this.function = function;
        this.needle = needle;
    }

    static final Meter32Screen MS2225A = new Meter32Screen("2225A", 0x22, 0x25, Main2225AFragment.class,
            new int[] { 13, 0xA0 }, 11, 0x08, "V", "volts", "DC Voltage", true);
    static final Meter32Screen MS6252A = new Meter32Screen("6252A", 0x62, 0x52, Main6252AFragment.class,
            new int[] { 17, 0x20, 14, 0x01 }, 12, 0x04, "m/s", "meters per second", null, true);
    static final Meter32Screen MS6612D = new Meter32Screen("6612D", 0x66, 0x12, Main6612DFragment.class,
            new int[] { 16, 0x08, 20, 0xFE }, 12, 0x04, "CD", "candelas", null, true);

    @Override
    public String toString() {
        return name;
    }

    /** Reading i shows as 12.ii; sw is the switch byte, max sets the MAX mark. */
    byte[] frame(int i, int sw, boolean max) {
        byte[] b = new byte[32];
        b[4] = (byte) id4;
        b[5] = (byte) id5;
        b[7] = (byte) sw;
        b[8] = 1;
        b[9] = (byte) ((i / 10) << 4 | i % 10);
        b[10] = 0x12;
        b[11] = 0x20;
        for (int k = 0; k < unitBytes.length; k += 2) {
            b[unitBytes[k]] |= (byte) unitBytes[k + 1];
        }
        if (max) {
            b[maxIndex] |= (byte) maxBit;
        }
        return b;
    }

    static String number(int i) {
        return String.format("12.%02d", i);
    }

    /** Connects, lets the first frame pick the model's screen and returns it. */
    Fragment start() {
        s = new MeterSession("bde spp dev");
        s.send(frame(0, 0x0F, false));
        return fragment();
    }

    Fragment fragment() {
        return s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * One sampling interval (the tests set 30 a minute) passes, then reading i arrives. Robolectric
     * may move the clock further while it runs the needle's animation.
     */
    void reading(int i, int sw, boolean max) {
        wait(2000);
        s.send(frame(i, sw, max));
    }

    void reading(int i) {
        reading(i, 0x0F, false);
    }

    static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    <T extends View> T view(int id) {
        return s.activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString().trim();
    }

    void click(int id) {
        view(id).performClick();
        MeterSession.idle();
    }

    /** The angle the switch needle is turned to. */
    float needle() {
        Animation a = view(R.id.iv_arrows).getAnimation();
        a.initialize(8, 64, 8, 64);
        Transformation t = new Transformation();
        a.getTransformation(a.getStartTime() + 5000, t);
        float[] v = new float[9];
        t.getMatrix().getValues(v);
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }
}
