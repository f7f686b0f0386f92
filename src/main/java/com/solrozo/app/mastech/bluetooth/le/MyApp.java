/*
 * Application subclass holding one DeviceScanActivity1 reference, set and read through its
 * accessors so other components can reach that activity through the application object.
 */
package com.solrozo.app.mastech.bluetooth.le;

import android.app.Application;

/**
 * <p> Filename: MyApp.java </p>
 * <p> description: application </p>
 */
public class MyApp extends Application {


    public DeviceScanActivity1 mDeviceScanActivity;


    public DeviceScanActivity1 getDeviceScanActivity() {
        return mDeviceScanActivity;
    }

    public void setDeviceScanActivity(DeviceScanActivity1 deviceScanActivity) {
        this.mDeviceScanActivity = deviceScanActivity;
    }


}
