/*
 * Holds one scanned Bluetooth LE device together with its MAC, its signal strength and the valid
 * flag that the device list sweep reads.
 */
package com.solrozo.app.mastech.bluetooth.le;

import android.bluetooth.BluetoothDevice;

public class WDBleDevice
{
	String mac;
	BluetoothDevice mDevice;
	int mRssi;
	boolean isValid = false;
	
	WDBleDevice()
	{
		
	}
	
	public void SetDevice(BluetoothDevice dev, int rssi)
	{
		this.mDevice = dev;
		this.mac = dev.getAddress();
		this.mRssi = rssi;
		this.isValid = true;
	}
}
