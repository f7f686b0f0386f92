package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.DeviceScanActivity1;
import com.solrozo.app.mastech.main.fragment.LoginFragment;
import com.solrozo.app.mastech.meter.FakeMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** First use: Bluetooth on, nothing saved, MainActivity started with no extras; Search pressed. */
    private static ActivityController<MainActivity> searchOnFirstUse() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        c.get().findViewById(R.id.searchButton).performClick();
        return c;
    }

    @Test
    public void firstUseSearchFindsMeterByNameAndOpensDeviceList() {
        FakeMeter meter = new FakeMeter("MS6612D", MeterSession.ADDRESS);
        ActivityController<MainActivity> c = searchOnFirstUse();
        meter.answerScan(-60);
        assertEquals(DeviceScanActivity1.class.getName(), next(c.get()));
        c.pause().stop().destroy();
    }

    @Test
    public void firstUseWithNoMeterOpensAboutAfterScanPeriod() {
        MainActivity a = searchOnFirstUse().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AboutActivity.class.getName(), next(a));
    }

    @Test
    public void titleFollowsTheLinkAndADropIsReconnected() {
        MeterSession s = new MeterSession("bde spp dev");
        assertEquals("bde spp dev(connected)", s.title());
        s.meter.drop();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("bde spp dev(disconnected)", s.title());
        MeterSession.idle();
        assertEquals("bde spp dev(connected)", s.title());
    }

    @Test
    public void topButtonTogglesSideMenuWhoseRowsOpenScreensAndSettingsGetsTheDevice() {
        MeterSession s = new MeterSession("bde spp dev");
        View menu = s.activity.findViewById(R.id.tv_menu_record);
        assertFalse(menu.isShown());
        s.activity.findViewById(R.id.topButton).performClick();
        assertTrue(menu.isShown());
        int[] rows = {R.id.tv_menu_record, R.id.tv_menu_help, R.id.tv_menu_about};
        Class<?>[] opens = {FileManageActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            s.activity.findViewById(rows[i]).performClick();
            assertEquals(opens[i].getName(), next(s.activity));
        }
        s.activity.findViewById(R.id.topButton).performClick();
        assertFalse(menu.isShown());
        s.activity.findViewById(R.id.module_a_3_return_more_more_btn).performClick();
        Intent settings = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("bde spp dev", settings.getStringExtra("DEVICE_NAME"));
        assertEquals(MeterSession.ADDRESS, settings.getStringExtra("DEVICE_ADDRESS"));
        assertEquals("bde spp dev", settings.getStringExtra("OTHER_NAME"));
    }
}
