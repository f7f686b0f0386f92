/*
 * Runs every test once for each model row from screens(), which gives the model bytes, switch
 * codes and expected check pictures. connect() starts a MeterSession and sends a first frame that
 * brings up the screen. later() then spaces each further frame in main-looper time, so the
 * screen's sampling interval, speech spacing and needle animation all follow Robolectric's clock.
 * Views are found on the session's activity, and private fields of the screen and of library
 * objects are read by reflection. The record store singleton is reset around each test, so records
 * counted come only from that test.
 */
package com.solrozo.app.mastech.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.FileManageActivity;
import com.solrozo.app.mastech.main.MeterSession;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;
import com.solrozo.app.mastech.main.view.MeterTableView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The four 18-byte model screens, each driven through MainActivity by the meter stand-in: the first
 * frame names the model and brings up its screen, the next frames are readings. The screens'
 * package is instrumented so that their System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrozo.app.mastech.main.fragment")
public class Meter18ScreensTest {

    /** Model bytes 4 and 5, two switch codes whose needle angles are -10 and 30 degrees, a switch
     *  of the amps range, and the check pictures for the other and the amps positions. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the model name for the test name, the two model bytes, the switch codes
        // for -10 degrees, 30 degrees and amps, and the two pictures; the 8238 row expects the 453
        // pictures.
        return Arrays.asList(new Object[][] {
                { "453B", 0x45, 0x3B, 5, 13, 22, R.drawable.gif_453_o, R.drawable.gif_453_a },
                { "450B", 0x45, 0x0B, 0x08, 0x10, 0x16, R.drawable.gif_450_o, R.drawable.gif_450_a },
                { "C052", 0xC0, 0x52, 0x13, 0x12, 0x1A, R.drawable.gif_c052_o, R.drawable.gif_c052_a },
                { "8238", 0x82, 0x38, 24, 26, 25, R.drawable.gif_453_o, R.drawable.gif_453_a },
        });
    }

    private final int m4, m5, swMinus10, sw30, swAmps, gifOther, gifAmps;
    private MeterSession s;
    /**
     * Uptime of the previous send, from which later() measures its spacing; it starts at 0.
     */
    private long lastSent;

    public Meter18ScreensTest(String model, int m4, int m5, int swMinus10, int sw30, int swAmps,
            int gifOther, int gifAmps) {
        this.m4 = m4;
        this.m5 = m5;
        this.swMinus10 = swMinus10;
        this.sw30 = sw30;
        this.swAmps = swAmps;
        this.gifOther = gifOther;
        this.gifAmps = gifAmps;
    }

    /**
     * Runs before and after each test, so no store instance leaks between tests or parameter rows.
     */
    @Before
    @After
    public void forgetRecordStore() throws Exception {
        // Clears the static instance, so MeterRecordCache.getInstance builds a new store for this
        // test.
        Field f = MeterRecordCache.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The meter connects; its first frame brings up the model's screen. */
    private void connect() {
        s = new MeterSession("bde spp dev");
        // The first frame uses the -10 degree switch code with all digits and flag bytes zero.
        later(0, frame(swMinus10, 0, 0, 0, 0, 0, 0));
    }

    /** An 18-byte frame of this model: switch, BCD digit pairs, flag bytes 11 to 14 (LCDSegment). */
    private byte[] frame(int sw, int hi, int lo, int b11, int b12, int b13, int b14) {
        // Bytes not set below stay 0.
        byte[] f = new byte[18];
        f[4] = (byte) m4;
        f[5] = (byte) m5;
        f[7] = (byte) sw;
        f[8] = 1;
        // Byte 9 takes the low pair and byte 10 the high pair; with hi 0x12 and lo 0x34 the screen
        // shows " 12.34".
        f[9] = (byte) lo;
        f[10] = (byte) hi;
        f[11] = (byte) b11;
        f[12] = (byte) b12;
        f[13] = (byte) b13;
        f[14] = (byte) b14;
        return f;
    }

    /** 12.34 V DC, MAX and low battery lit. */
    private byte[] dcVolts() {
        return frame(swMinus10, 0x12, 0x34, 0x20 | 0x08, 0x80, 0xA0, 0);
    }

    /** 5.678 mV AC, MIN lit. */
    private byte[] acMillivolts() {
        return frame(sw30, 0x56, 0x78, 0x40 | 0x04, 0x04, 0x60, 0);
    }

    /**
     * Sends a frame at least ms after the last one (the needle's 1 s turn, run to its end when the
     * looper idles, moves the clock on by itself).
     */
    private void later(int ms, byte[] frame) {
        // The needle animation can move the clock past the target, which makes wait negative;
        // max(0, ...) then sends at once. For example, with lastSent 1000, ms 1000 and now 1500,
        // it idles 500 ms.
        long wait = lastSent + ms - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, wait)));
        // The time is taken before sending, so handling the frame, which may move the clock, does
        // not shift the next gap.
        lastSent = SystemClock.uptimeMillis();
        s.send(frame);
    }

    private View view(int id) {
        return s.activity.findViewById(id);
    }

    private String number() {
        return ((TextView) view(R.id.textNumber1)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        MeterSession.idle();
    }

    /**
     * Returns the start angle of iv_arrows' current rotation, read from RotateAnimation's private
     * field.
     */
    private float needle() throws Exception {
        Field from = RotateAnimation.class.getDeclaredField("mFromDegrees");
        from.setAccessible(true);
        return from.getFloat(view(R.id.iv_arrows).getAnimation());
    }

    private Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void liveReadingAtSamplingRate() throws Exception {
        // 30 a minute is one accepted frame per 2000 ms.
        CrashApplication.getSettingConfig().updateSmaplingRate(30);
        connect();
        // 2000 ms after the first frame, a full interval, so this reading shows.
        later(2000, dcVolts());
        assertEquals(" 12.34", number());
        assertEquals("DC Voltage", ((TextView) view(R.id.tv_state_hint)).getText().toString());
        assertEquals("V", ((TextView) view(R.id.tv_unit)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tv_max).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_rel).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tv_min).getVisibility());
        assertEquals(-10f, needle(), 0f);

        // Only 1000 ms after the last accepted frame, inside the interval, so the display keeps
        // 12.34.
        later(1000, acMillivolts());
        assertEquals(" 12.34", number());
        // This makes 2000 ms since the last accepted frame, so the new reading shows.
        later(1000, acMillivolts());
        assertEquals(" 5.678", number());
        assertEquals("AC Voltage", ((TextView) view(R.id.tv_state_hint)).getText().toString());
        assertEquals("mV", ((TextView) view(R.id.tv_unit)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tv_min).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tv_max).getVisibility());
        assertEquals(30f, needle(), 0f);

        later(2000, frame(sw30, 0x99, 0x99, 0, 0, 0x60, 0x80)); // HOLD: the flag shows, the number stays
        assertEquals(View.VISIBLE, view(R.id.tv_h).getVisibility());
        assertEquals(" 5.678", number());
    }

    @Test
    public void stopFreezesTheReading() {
        connect();
        later(1000, dcVolts());
        // Frames keep arriving while stopped, but the number stays; the second press lets readings
        // through again.
        click(R.id.main_fragment_stop);
        later(1000, acMillivolts());
        assertEquals(" 12.34", number());
        click(R.id.main_fragment_stop);
        later(1000, acMillivolts());
        assertEquals(" 5.678", number());
    }

    @Test
    public void recordSavesReadingsAndOpensRecords() {
        connect();
        later(1000, dcVolts());
        // Recording starts after the first reading, so only the two frames after this click are
        // saved.
        click(R.id.main_fragment_record);
        later(1000, dcVolts());
        later(1000, acMillivolts());
        click(R.id.main_fragment_record);

        MeterRecordCache cache = MeterRecordCache.getInstance(s.app);
        ArrayList<MeterRecord> records = cache.queryAllRecords();
        assertEquals(1, records.size());
        List<String> numbers = new ArrayList<>();
        for (MeterRecordItem item : cache.queryAllRecordItemsByRecordId(records.get(0).id)) {
            numbers.add(item.number + item.unit);
        }
        // The saved number and unit are the displayed text, leading space included.
        assertEquals(Arrays.asList(" 12.34V", " 5.678mV"), numbers);
        // The record's fileName names an .xls file in the configured directory.
        assertTrue(new File(CrashApplication.getSettingConfig().getDirPath(), records.get(0).fileName + ".xls").isFile());

        AlertDialog saved = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(saved).getMessage().toString().matches("Record saved: \\S+.*"));
        // Clearing earlier starts makes getNextStartedActivity return the one the dialog's button
        // starts.
        shadowOf(s.activity).clearNextStartedActivities();
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MeterSession.idle();
        assertEquals(FileManageActivity.class.getName(),
                shadowOf(s.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedSaveIsToldAndLeavesNothingForTheNextRecord() throws Exception {
        String dir = CrashApplication.getSettingConfig().getDirPath();
        // A plain file is made, then the directory is set beneath it, so the records directory
        // cannot be created and the save fails.
        File notADir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain");
        notADir.createNewFile();
        CrashApplication.getSettingConfig().updateDirPath(notADir.getPath() + "/records");
        connect();
        click(R.id.main_fragment_record);
        later(1000, dcVolts());
        later(1000, dcVolts());
        click(R.id.main_fragment_record);
        assertEquals("Record not saved", ShadowToast.getTextOfLatestToast());

        // The real directory is restored before the second record.
        CrashApplication.getSettingConfig().updateDirPath(dir);
        click(R.id.main_fragment_record);
        later(1000, acMillivolts());
        click(R.id.main_fragment_record);
        MeterRecordCache cache = MeterRecordCache.getInstance(s.app);
        ArrayList<MeterRecord> records = cache.queryAllRecords();
        // The one item is the AC reading, so the DC readings from the failed save were dropped.
        assertEquals(1, cache.queryAllRecordItemsByRecordId(records.get(0).id).size());
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().startsWith("Record saved: "));
    }

    @Test
    public void closingTheScreenReleasesDingAndSpeech() throws Exception {
        connect();
        Fragment screen = s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        MediaPlayer ding = (MediaPlayer) field(screen, "mp");
        TextToSpeech speech = (TextToSpeech) field(screen, "mSpeech");
        // Taking the activity through pause, stop and destroy tears the screen down with it.
        s.controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ding).getState());
        assertTrue(shadowOf(speech).isShutdown());
    }

    @Test
    public void analysisFeedsTheTable() {
        connect();
        // Analysis mode shows the chart frame in place of the main reading frame.
        click(R.id.main_fragment_analysis);
        assertEquals(View.VISIBLE, view(R.id.framelayout_chart).getVisibility());
        assertEquals(View.GONE, view(R.id.framelayout_main).getVisibility());
        later(1000, dcVolts());
        later(1000, dcVolts());
        // Child 0 of ll_chart is the chart and child 1 the MeterTableView, whose child 1 is the
        // ListView of rows.
        ListView rows = (ListView) ((MeterTableView) ((ViewGroup) view(R.id.ll_chart)).getChildAt(1)).getChildAt(1);
        // Two rows for the two frames, in arrival order, so item 1 is the second frame.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(" 12.34", ((MeterRecordItem) rows.getAdapter().getItem(1)).number);
    }

    @Test
    public void analysisFeedsTheChartWhenSetSo() throws Exception {
        // Display mode false selects the chart in place of the table.
        CrashApplication.getSettingConfig().setDisplayMode(false);
        connect();
        click(R.id.main_fragment_analysis);
        later(1000, dcVolts());
        later(1000, dcVolts());
        GraphicalView chart = (GraphicalView) ((ViewGroup) view(R.id.ll_chart)).getChildAt(0);
        assertEquals(View.VISIBLE, chart.getVisibility());
        XYMultipleSeriesDataset data = (XYMultipleSeriesDataset) field(chart, "mDataset");
        assertEquals(2, data.getSeriesAt(0).getItemCount());
        assertEquals(12.34, data.getSeriesAt(0).getY(0), 1e-9); // an earlier point keeps its fraction
        assertEquals(12.34, data.getSeriesAt(0).getY(1), 1e-9);

        later(1000, frame(sw30, 0x12, 0x34, 0x80, 0x04, 0x60, 0)); // -1234 mV AC: new function, beyond its range
        Fragment screen = s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The y range must widen to hold -1234, however it looked before.
        assertTrue((double) field(screen, "yMin") <= -1234 && (double) field(screen, "yMax") >= 1234);
    }

    @Test
    public void speaksAtMostEveryFourSecondsWhenSoundIsOn() {
        CrashApplication.getSettingConfig().updateSoundSwitch(true);
        connect();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // 4000 ms after connect; the spoken text is the number followed by the unit word with no
        // space.
        later(4000, dcVolts());
        assertEquals(" 12.34volts", shadowOf(tts).getLastSpokenText());
        // 1000 ms after the last speech, so nothing new is spoken.
        later(1000, acMillivolts());
        assertEquals(" 12.34volts", shadowOf(tts).getLastSpokenText());
        // 3000 ms more makes 4000 ms since the last speech, so the new reading is spoken.
        later(3000, acMillivolts());
        assertEquals(" 5.678millivolts", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void silentWhenSoundIsOff() {
        connect();
        // 5000 ms is past the 4 s speech spacing, so only the sound setting keeps this silent.
        later(5000, dcVolts());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void checkDialogWithPictureAndDing() throws Exception {
        connect();
        later(1000, dcVolts());
        // The dcVolts frame is at the -10 degree switch code, whose check dialog shows the picture
        // for the other positions.
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(first.isShowing());
        ImageButton picture = (ImageButton) shadowOf(first).getView();
        assertEquals(gifOther, shadowOf(picture.getDrawable()).getCreatedFromResId());
        Fragment screen = s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf((MediaPlayer) field(screen, "mp")).getState()); // the ding has played

        // Moving to the amps switch code closes the first dialog and opens one with the amps
        // picture.
        later(1000, frame(swAmps, 0x01, 0x23, 0x40, 0x01, 0x80, 0));
        AlertDialog amps = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(amps.isShowing());
        assertEquals(gifAmps, shadowOf(((ImageButton) shadowOf(amps).getView()).getDrawable()).getCreatedFromResId());

        // Back at the -10 degree code with byte 14 set to 0x40, the amps dialog is closed.
        later(1000, frame(swMinus10, 0, 0, 0, 0, 0, 0x40));
        assertFalse(amps.isShowing());
    }
}
