package com.solrozo.app.mastech;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.solrozo.app.mastech.main.crash.CrashApplication;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host (Robolectric) as the phone that the manifest asks for: it has Bluetooth LE, and it plays
 * raw sounds, so MediaPlayer.create gives a player for raw/ding. Otherwise it is the app's own
 * CrashApplication. robolectric.properties names it, so the start and every test run on it.
 */
public class PhoneApplication extends CrashApplication {
    /** The length of raw/ding.wav. */
    private static final int DING_MS = 200;

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DING_MS, 0));
        super.onCreate();
    }
}
