/*
 * Runs every test for MS2225A, MS6252A and MS6612D, with Meter32Screen starting the session,
 * building frames whose digits show as 12.ii, and looking up views. setUp makes the speech shadow
 * report English as available, resets the record store singleton and sets 30 samples a minute.
 * That is one accepted frame per 2000 ms, the same gap Meter32Screen.reading waits. tearDown
 * closes any store the test opened and clears the singleton again, so each test and model row
 * starts with an empty store.
 */
package com.solrozo.app.mastech.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.FileManageActivity;
import com.solrozo.app.mastech.main.MeterSession;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SettingConfig;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The three 32-byte model screens, driven through MainActivity by the meter stand-in. The screens
 * are instrumented so that their System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrozo.app.mastech.main.fragment")
public class Meter32ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Meter32Screen m;

    public Meter32ScreensTest(Meter32Screen m) {
        this.m = m;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> models() {
        return Arrays.asList(new Object[][] { { Meter32Screen.MS2225A }, { Meter32Screen.MS6252A }, { Meter32Screen.MS6612D } });
    }

    @Before
    public void setUp() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
        CrashApplication.getSettingConfig().updateSmaplingRate(30);
    }

    @After
    public void tearDown() throws Exception {
        // The instance is null when the test never opened the store, so it is only closed when
        // present.
        MeterRecordCache cache = ReflectionHelpers.getStaticField(MeterRecordCache.class, "sInstance");
        if (cache != null) {
            cache.close();
        }
        ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
    }

    @Test
    public void liveReadingFollowsTheFrameAtTheSamplingRate() {
        // The first frame must bring up the fragment class tied to the model's id bytes.
        assertTrue(m.screen.isInstance(m.start()));
        // Switch byte 0x0F puts the needle at 90 degrees, and max sets the MAX mark.
        m.reading(1, 0x0F, true);
        assertEquals(Meter32Screen.number(1), m.text(R.id.textNumber1));
        assertEquals(m.unit, m.text(R.id.tv_unit));
        if (m.function != null) {
            assertEquals(m.function, m.text(R.id.tv_state_hint));
        }
        assertEquals(View.VISIBLE, m.view(R.id.tv_max).getVisibility());
        if (m.needle) {
            assertEquals(90, m.needle(), 0.01);
        }
        View battery = m.view(R.id.iv_low_battery); // these frames don't light the low-battery mark
        // A screen whose layout has no low-battery view passes as well.
        assertTrue(battery == null || battery.getVisibility() != View.VISIBLE);
        // Switch byte 0x13 puts the needle at 0 degrees, and the MAX mark goes out.
        m.reading(2, 0x13, false);
        assertEquals(Meter32Screen.number(2), m.text(R.id.textNumber1));
        assertEquals(View.INVISIBLE, m.view(R.id.tv_max).getVisibility());
        if (m.needle) {
            assertEquals(0, m.needle(), 0.01);
        }
        // a frame inside the sampling interval leaves the reading as it is
        Meter32Screen.wait(300);
        m.s.send(m.frame(3, 0x13, false));
        assertEquals(Meter32Screen.number(2), m.text(R.id.textNumber1));
        // reading() waits 2000 ms after the dropped frame, 2300 ms after reading 2, so 12.04
        // shows.
        m.reading(4);
        assertEquals(Meter32Screen.number(4), m.text(R.id.textNumber1));
    }

    @Test
    public void stopFreezesTheScreenUntilPressedAgain() {
        m.start();
        m.reading(1);
        m.click(R.id.main_fragment_stop);
        m.reading(2);
        assertEquals(Meter32Screen.number(1), m.text(R.id.textNumber1));
        m.click(R.id.main_fragment_stop);
        m.reading(3);
        assertEquals(Meter32Screen.number(3), m.text(R.id.textNumber1));
    }

    @Test
    public void recordSavesTheReadingsAndItsDialogOpensTheRecords() {
        m.start();
        m.reading(1);
        // Recording starts after reading 1, so the record holds readings 2 to 4: 12.02, 12.03 and
        // 12.04.
        m.click(R.id.main_fragment_record);
        for (int i = 2; i <= 4; i++) {
            m.reading(i);
        }
        m.click(R.id.main_fragment_record);

        ArrayList<MeterRecord> records = MeterRecordCache.getInstance(app).queryAllRecords();
        assertEquals(1, records.size());
        ArrayList<MeterRecordItem> items = MeterRecordCache.getInstance(app).queryAllRecordItemsByRecordId(records.get(0).id);
        assertEquals(3, items.size());
        for (int i = 0; i < 3; i++) {
            // Trimmed because the stored number may carry a leading space.
            assertEquals(Meter32Screen.number(i + 2), items.get(i).number.trim());
        }
        assertTrue(new File(CrashApplication.getSettingConfig().getDirPath(), records.get(0).fileName + ".xls").isFile());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MeterSession.idle();
        // The started activity is looked up on the application, not on the activity.
        assertEquals(FileManageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void analysisFeedsTheTableOrTheChartAsTheDisplaySettingSays() {
        m.start();
        m.click(R.id.main_fragment_analysis);
        m.reading(1);
        m.reading(2);
        ViewGroup holder = m.view(R.id.ll_chart);
        // Child 0 of ll_chart is the chart and child 1 the table, whose child 1 is the ListView.
        View chart = holder.getChildAt(0);
        ViewGroup table = (ViewGroup) holder.getChildAt(1);
        assertEquals(View.VISIBLE, m.view(R.id.framelayout_chart).getVisibility());
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(View.GONE, chart.getVisibility());
        ListView rows = (ListView) table.getChildAt(1);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(Meter32Screen.number(2), ((MeterRecordItem) rows.getAdapter().getItem(1)).number.trim());
        // The chart series fills even while the table is shown: two points, the second being
        // 12.02.
        XYSeries series = ReflectionHelpers.getField(m.fragment(), "series");
        assertEquals(2, series.getItemCount());
        assertEquals(Double.parseDouble(Meter32Screen.number(2)), series.getY(1), 1e-9);

        // A new SettingConfig over the same application stores the chart mode; pausing and
        // resuming makes the screen read it and swap the two views.
        new SettingConfig(app).setDisplayMode(false);
        m.s.controller.pause().resume();
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, table.getVisibility());
        // back from the settings, each packet still arrives once and frames still join
        m.reading(3);
        // Three points, not four, so the frame after resume was handled once.
        assertEquals(3, series.getItemCount());
    }

    @Test
    public void chartKeepsTheFractionsOfEarlierReadingsInARangeThatHoldsTheFirst() {
        m.start();
        m.click(R.id.main_fragment_analysis);
        // Reading 34 puts 0x34 in byte 9 beside the 0x12 in byte 10.
        byte[] large = m.frame(34, 0x0F, false);
        large[11] = 0; // 1234, no point
        Meter32Screen.wait(2000);
        m.s.send(large);
        m.reading(1);
        m.reading(2);
        XYSeries series = ReflectionHelpers.getField(m.fragment(), "series");
        // Point 1 is reading 1 with its fraction, 12.01, while yMax still holds the first point,
        // 1234.
        assertEquals(Double.parseDouble(Meter32Screen.number(1)), series.getY(1), 1e-9);
        assertTrue((double) ReflectionHelpers.getField(m.fragment(), "yMax") >= 1234);
    }

    @Test
    public void soundOffSaysNothingAndOnSpeaksAReadingAtMostEvery4s() {
        m.start();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        m.reading(1);
        Meter32Screen.wait(4000);
        m.reading(2);
        // Before sound is switched on, nothing is spoken, though more than 4 s passed.
        assertNull(shadowOf(tts).getLastSpokenText());

        CrashApplication.getSettingConfig().updateSoundSwitch(true);
        // 4000 ms lets speech through once sound is on.
        Meter32Screen.wait(4000);
        m.reading(3);
        assertEquals(Meter32Screen.number(3) + m.word, shadowOf(tts).getLastSpokenText().trim());
        // Only 2000 ms after the last speech, so the spoken text stays at reading 3.
        m.reading(4);
        assertEquals(Meter32Screen.number(3) + m.word, shadowOf(tts).getLastSpokenText().trim());
        // This 2000 ms plus reading()'s own 2000 ms makes 4000 ms since the last speech.
        Meter32Screen.wait(2000);
        m.reading(5);
        assertEquals(Meter32Screen.number(5) + m.word, shadowOf(tts).getLastSpokenText().trim());
    }
}
