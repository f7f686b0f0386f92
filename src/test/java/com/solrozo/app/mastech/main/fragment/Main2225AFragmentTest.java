/*
 * Drives the 2225A screen through Meter32Screen. start() opens a MeterSession whose first frame
 * brings up the screen, and each later reading arrives one sampling interval after the last. The
 * first test records every MediaPlayer created and watches the latest alert dialog as the switch
 * byte changes. The second test resets the record store singleton and takes a record of overload
 * readings only. It then takes a record of one good reading and counts what the store holds, so an
 * overload span must neither make a record nor leak into the next one.
 */
package com.solrozo.app.mastech.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The 2225A check dialog (the 6252A and 6612D screens have no switch position that calls for one),
 * and its "0.L" readings, which only the 2225A's parser gives among the 32-byte screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrozo.app.mastech.main.fragment")
public class Main2225AFragmentTest {

    @Test
    public void aSwitchPositionThatCallsForItShowsTheCheckDialogWithItsPictureAndTheDing() {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener collects each player's shadow as it is created, so it must be set before
        // start(); players.get(0) is then the screen's ding player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 30 samples a minute is one frame every 2000 ms, the same gap Meter32Screen.reading
        // waits.
        CrashApplication.getSettingConfig().updateSmaplingRate(30);
        Meter32Screen m = Meter32Screen.MS2225A;
        m.start();

        m.reading(1, 0x0F, false); // the 90 degree position asks for no check
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The player is prepared but not played yet, since no dialog has been shown.
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());

        // Switch byte 0x07 is a position that calls for the check dialog.
        m.reading(2, 0x07, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_activity_check),
                shadowOf(dialog).getTitle().toString());
        // The dialog's custom view is an ImageView, and its drawable's resource id tells which
        // picture it shows.
        ImageView picture = (ImageView) shadowOf(dialog).getView();
        assertEquals(R.drawable.wran_ms2225a, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState()); // the ding has played
    }

    @Test
    public void aRecordOfOnlyOverloadsLeavesNothingInTheNextRecord() throws Exception {
        // Clearing the static instance makes getInstance build a new store for this test's
        // application.
        ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
        CrashApplication.getSettingConfig().updateSmaplingRate(30);
        Meter32Screen m = Meter32Screen.MS2225A;
        m.start();
        m.click(R.id.main_fragment_record);
        byte[] overload = m.frame(0, 0x0F, false);
        overload[9] = overload[10] = (byte) 0xFF;
        // One sampling interval passes first, so the frame is not dropped as too early.
        Meter32Screen.wait(2000);
        // The frame is sent directly because it was changed after being built, which reading()
        // would not allow.
        m.s.send(overload);
        assertEquals("0.L", m.text(R.id.textNumber1));
        m.click(R.id.main_fragment_record); // nothing to save

        // A second record, this time holding one normal reading.
        m.click(R.id.main_fragment_record);
        m.reading(1);
        m.click(R.id.main_fragment_record);
        MeterRecordCache cache = MeterRecordCache.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<MeterRecord> records = cache.queryAllRecords();
        // One record with one item shows the overload-only record saved nothing and passed nothing
        // on.
        assertEquals(1, records.size());
        assertEquals(1, cache.queryAllRecordItemsByRecordId(records.get(0).id).size());
        // Closing the store and clearing the singleton leaves a fresh store for the next test.
        cache.close();
        ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
    }
}
