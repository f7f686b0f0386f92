/*
 * Holds a scanned BluetoothDevice with its RSSI and address; SetDevice fills all three and marks
 * the device as seen for list pruning.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.bluetooth.BluetoothDevice;

public class WDBleDevice {

    BluetoothDevice mDevice;
    int mRssi;
    String mac;

    boolean isValid = false;

    WDBleDevice( ){
    }

    public void SetDevice( BluetoothDevice d , int rssi ){
        mDevice = d;
        mac = d.getAddress();
        mRssi = rssi;
        isValid = true;
    }
}
