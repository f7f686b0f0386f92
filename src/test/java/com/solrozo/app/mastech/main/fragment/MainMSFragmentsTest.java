/*
 * Feeds each of the two fragments 18-byte frames by calling its onCharacteristicChanged through
 * reflection, not through the Bluetooth path. screens() must run first: it sets the sampling rate
 * and creates the session that show, reading and record use. Since screens() is evaluated once per
 * loop, both fragments live in one session, the second replacing the first in the content frame.
 * The record store singleton is cleared before and after each test, so the counts read at the end
 * come from that test alone.
 */
package com.solrozo.app.mastech.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.LCDSegmentTest;
import com.solrozo.app.mastech.main.MeterSession;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/**
 * MainMS6252DFragment and MainMS6612DFragment, which nothing in the app opens: each is put into a
 * connected MainActivity's content frame and given 18-byte frames directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrozo.app.mastech.main.fragment")
public class MainMSFragmentsTest {
    /**
     * Set by screens() and shared by every helper below.
     */
    private MeterSession s;

    /**
     * Both annotations make the reset run before and after every test.
     */
    @Before
    @After
    public void forgetRecordStore() {
        ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
    }

    private Fragment[] screens() {
        // 30 a minute means one accepted frame per 2000 ms, matching the wait in reading().
        CrashApplication.getSettingConfig().updateSmaplingRate(30);
        s = new MeterSession("bde spp dev");
        return new Fragment[] { new MainMS6252DFragment(), new MainMS6612DFragment() };
    }

    private void show(Fragment f) {
        // commitNow attaches the fragment at once, so its view exists when the test clicks or
        // reads it.
        s.activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commitNow();
    }

    /** One sampling interval passes, then the frame (BCD pairs lo/hi, DC volts) arrives. */
    private void reading(Fragment f, int lo, int hi) {
        // Idles the main looper for 2000 ms, one full sampling interval, so the frame is not
        // dropped as too soon.
        Meter32Screen.wait(2000);
        // The byte array is passed as the callback's only argument, and the frame goes straight to
        // the fragment.
        ReflectionHelpers.callInstanceMethod(f, "onCharacteristicChanged",
                ClassParameter.from(byte[].class, LCDSegmentTest.frame(18, 9, lo, 10, hi, 11, 0x20, 13, 0xA0)));
        MeterSession.idle();
    }

    private void record(Fragment f) {
        f.getView().findViewById(R.id.main_fragment_record).performClick();
        MeterSession.idle();
    }

    @Test
    public void leavingTheScreenReleasesItsDingAndShutsItsSpeechDown() {
        for (Fragment f : screens()) {
            show(f);
            // References are taken before removal so their state can still be checked once the
            // fragment is gone.
            MediaPlayer mp = ReflectionHelpers.getField(f, "mp");
            TextToSpeech tts = ReflectionHelpers.getField(f, "mSpeech");
            FragmentManager fm = s.activity.getSupportFragmentManager();
            // Removing with commitNow runs the fragment's teardown before the asserts.
            fm.beginTransaction().remove(f).commitNow();
            // END is the MediaPlayer state reached after release().
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
            assertTrue(shadowOf(tts).isShutdown());
        }
    }

    @Test
    public void aRecordOfOnlyOverloadsLeavesNothingInTheNextRecord() throws Exception {
        // Both screens share this one session and one record store, so the totals below cover
        // both.
        for (Fragment f : screens()) {
            show(f);
            record(f);
            reading(f, 0xFF, 0xFF); // "0.L"
            record(f); // nothing to save
            record(f);
            reading(f, 0x34, 0x12);
            record(f);
        }
        // Two records, one per screen, each with only the normal reading. Neither overload-only
        // span made a record or carried its overload into the next.
        MeterRecordCache cache = MeterRecordCache.getInstance(s.app);
        ArrayList<MeterRecord> records = cache.queryAllRecords();
        assertEquals(2, records.size());
        for (MeterRecord r : records) {
            assertEquals(1, cache.queryAllRecordItemsByRecordId(r.id).size());
        }
        // Closes the store opened here; the @After reset then clears the singleton.
        cache.close();
    }
}
