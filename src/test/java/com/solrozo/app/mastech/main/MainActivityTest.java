/*
 * Drives MainActivity through Robolectric from the first launch to a connected meter. The cases
 * cover the first-use scan and its timeout, the Bluetooth enable request, a pick in the device
 * list, model screens chosen by frames, the link title and the side menu. searchOnFirstUse and
 * pickFromTheLauncher follow the intents as a user would, from StartActivity through MainActivity
 * to DeviceScanActivity1. MeterSession binds the service, and FakeMeter answers scans and sends
 * frames. Time advances only when the main looper is idled, so each timeout is checked just before
 * its deadline and again at it.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.DeviceScanActivity1;
import com.solrozo.app.mastech.bluetooth.le.LCDSegmentTest;
import com.solrozo.app.mastech.main.fragment.LoginFragment;
import com.solrozo.app.mastech.main.fragment.Main2225AFragment;
import com.solrozo.app.mastech.main.fragment.MainFragment;
import com.solrozo.app.mastech.meter.FakeMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reads and removes the next started intent from the queue. It throws if no activity was
     * started.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The app with its permissions granted and Bluetooth on or off. */
    private static Application phone(boolean bluetooth) {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow adapter's enabled state decides whether MainActivity asks for Bluetooth to be
        // turned on.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(bluetooth);
        // Location, storage and Bluetooth permissions are granted up front, so no permission
        // prompt interrupts the flows under test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH);
        return app;
    }

    /** First use: Bluetooth on, nothing saved, the launcher opens MainActivity; Search pressed. */
    private static ActivityController<MainActivity> searchOnFirstUse() {
        phone(true);
        // StartActivity is the launcher. MainActivity starts with the intent StartActivity
        // launched, not one built here, so it carries the extras of first use.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        // With nothing saved, the content frame holds LoginFragment, which has the Search button.
        assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        assertFalse(c.get().isFinishing());
        c.get().findViewById(R.id.searchButton).performClick();
        assertFalse(c.get().isFinishing());
        return c;
    }

    @Test
    public void firstUseSearchFindsMeterByNameAndOpensDeviceList() {
        // The meter exists before the scan starts, so it is in range when answerScan reports it
        // with a signal of -60.
        FakeMeter meter = new FakeMeter("MS6612D", MeterSession.ADDRESS);
        ActivityController<MainActivity> c = searchOnFirstUse();
        meter.answerScan(-60);
        // A meter found by its name moves straight on to the device list instead of waiting out
        // the scan.
        assertEquals(DeviceScanActivity1.class.getName(), next(c.get()));
        c.pause().stop().destroy();
    }

    @Test
    public void firstUseWithNoMeterOpensAboutAfterScanPeriod() {
        MainActivity a = searchOnFirstUse().get();
        // The scan lasts ten seconds: at 9.9 s nothing has started, and at 10 s About opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AboutActivity.class.getName(), next(a));
    }

    @Test
    public void leavingDuringAScanStopsItsTimeoutAndComingBackScansAgain() {
        ActivityController<MainActivity> c = searchOnFirstUse();
        // The activity stops five seconds into the scan. Ten more seconds then pass, beyond the
        // first deadline, with nothing started. Resuming begins a new ten-second scan, which is
        // checked at 9.9 s and at 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AboutActivity.class.getName(), next(c.get()));
    }

    @Test
    public void firstUseWithBluetoothDeclinedAsksAgainOnlyLaterOrOnSearch() {
        // With Bluetooth off and no extras, MainActivity asks on start for Bluetooth to be
        // enabled.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(phone(false), MainActivity.class)).setup();
        ShadowActivity shadow = shadowOf(c.get());
        Intent ask = shadow.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // The refusal arrives while the activity is paused, and the resume straight after it does
        // not ask again.
        c.pause();
        shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
        c.resume();
        assertNull(shadow.getNextStartedActivity());
        // A later pause and resume asks once more, and a press on Search asks as well.
        c.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivity().getAction());
        c.get().findViewById(R.id.searchButton).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivity().getAction());
    }

    /** As a user goes: the launcher, Search, the device list, a pick; then the meter's frames. */
    private static MeterSession pickFromTheLauncher() {
        // A 2225 model is picked here. The session starts MainActivity with the intent the device
        // list launched, which carries the extras of the pick.
        FakeMeter meter = new FakeMeter("MS2225A", MeterSession.ADDRESS);
        MainActivity main = searchOnFirstUse().get();
        meter.answerScan(-60);
        DeviceScanActivity1 devices = Robolectric.buildActivity(DeviceScanActivity1.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The device list runs its own scan, so the meter answers again before the first row is
        // clicked.
        meter.answerScan(-60);
        ListView rows = devices.findViewById(R.id.lv_device);
        // Clicking row 0, the meter found above, makes the list start MainActivity with that
        // device's extras.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return new MeterSession("MS2225A", shadowOf(devices).getNextStartedActivity());
    }

    /** The screens' package, instrumented so that their System.currentTimeMillis follows Robolectric's clock. */
    private static final String SCREENS = "com.solrozo.app.mastech.main.fragment";

    /**
     * The first frame picks the model's screen; the next, a sampling interval on, is its first
     * reading, at a switch position that asks for the check dialog and its ding.
     */
    private static String firstReading(MeterSession s, Class<?> screen, byte[] first, byte[] frame) {
        // The first frame carries only a model code in bytes 4 and 5 and switches the content
        // frame to that model's screen.
        s.send(first);
        assertTrue(screen.isInstance(s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        // Two seconds pass so the next frame arrives a sampling interval after the first and
        // counts as a reading. The instrumented screens see this time through
        // System.currentTimeMillis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        s.send(frame);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The text is trimmed because the number keeps a leading position for the sign.
        return ((TextView) s.activity.findViewById(R.id.textNumber1)).getText().toString().trim();
    }

    @Test
    @Config(instrumentedPackages = SCREENS)
    public void fromTheLauncherA453BShowsItsFirstReading() {
        // The model code 0x45 0x3B selects MainFragment, and the pairs 0x12 over 0x34 read 12.34.
        assertEquals("12.34", firstReading(pickFromTheLauncher(), MainFragment.class,
                LCDSegmentTest.frame(18, 4, 0x45, 5, 0x3B), LCDSegmentTest.frame(18, 4, 0x45, 5, 0x3B, 7, 5, 9, 0x34, 10, 0x12, 11, 0x28, 12, 0x80, 13, 0xA0)));
    }

    @Test
    @Config(instrumentedPackages = SCREENS)
    public void fromTheLauncherA2225AShowsItsFirstReading() {
        // The model code 0x22 0x25 selects Main2225AFragment, and the pairs 0x12 over 0x01 read
        // 12.01.
        assertEquals("12.01", firstReading(pickFromTheLauncher(), Main2225AFragment.class,
                LCDSegmentTest.frame(32, 4, 0x22, 5, 0x25), LCDSegmentTest.frame(32, 4, 0x22, 5, 0x25, 7, 0x07, 9, 0x01, 10, 0x12, 11, 0x20, 13, 0xA0)));
    }

    @Test
    public void aModelFrameWhileStoppedShowsThatScreenOnReturn() {
        MeterSession s = new MeterSession("bde spp dev");
        // The frame arrives while the activity is stopped. The screen switch appears after the
        // restart, once the looper runs the posted work.
        s.controller.pause().stop();
        s.send(LCDSegmentTest.frame(18, 4, 0x45, 5, 0x3B));
        s.controller.restart().start().resume();
        MeterSession.idle();
        assertTrue(s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
    }

    @Test
    public void titleFollowsTheLinkAndADropIsReconnected() {
        MeterSession s = new MeterSession("bde spp dev");
        // The title is the device name followed by the link state in brackets.
        assertEquals("bde spp dev(connected)", s.title());
        s.meter.drop();
        // Running one task is enough to show the drop. Idling further lets the reconnect finish,
        // so the title reads connected again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("bde spp dev(disconnected)", s.title());
        MeterSession.idle();
        assertEquals("bde spp dev(connected)", s.title());
    }

    @Test
    public void topButtonTogglesSideMenuWhoseRowsOpenScreensAndSettingsGetsTheDevice() {
        MeterSession s = new MeterSession("bde spp dev");
        View menu = s.activity.findViewById(R.id.tv_menu_record);
        // The side menu starts hidden, and the top button shows and hides it.
        assertFalse(menu.isShown());
        s.activity.findViewById(R.id.topButton).performClick();
        assertTrue(menu.isShown());
        int[] rows = {R.id.tv_menu_record, R.id.tv_menu_help, R.id.tv_menu_about};
        Class<?>[] opens = {FileManageActivity.class, HelpActivity.class, AboutActivity.class};
        // Each row's click starts its own screen. next removes each intent, so the following check
        // reads the next one.
        for (int i = 0; i < rows.length; i++) {
            s.activity.findViewById(rows[i]).performClick();
            assertEquals(opens[i].getName(), next(s.activity));
        }
        s.activity.findViewById(R.id.topButton).performClick();
        assertFalse(menu.isShown());
        // The settings button passes the device name and address. OTHER_NAME is expected to equal
        // the device name in this session.
        s.activity.findViewById(R.id.module_a_3_return_more_more_btn).performClick();
        Intent settings = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("bde spp dev", settings.getStringExtra("DEVICE_NAME"));
        assertEquals(MeterSession.ADDRESS, settings.getStringExtra("DEVICE_ADDRESS"));
        assertEquals("bde spp dev", settings.getStringExtra("OTHER_NAME"));
    }
}
