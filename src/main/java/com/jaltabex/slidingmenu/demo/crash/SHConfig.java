/*
 * Keeps a list of BLEDevice records in memory and mirrors it into a private SharedPreferences file
 * as a single JSON string. The constructor loads the stored list. addDevice and udateDevice change
 * the list and then rewrite the whole JSON through saveDevices, deviceToJson and writeSharedPrefs.
 * Lookups scan the list linearly, either by address or by address and device name together. The
 * stored form is an object whose "setting" array holds one object per device, with address,
 * device_name, alias_name and device_mode strings.
 */
package com.jaltabex.slidingmenu.demo.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrozo.app.mastech.main.data.BLEDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SHConfig {
	/**
	 * Preference key that holds the whole serialized device list.
	 */
	public static final String COMMON_SETTING = "common.setting";

	private static final String TAG = "SHConfig";
	private static final String DEVICE_NAME = "device_name";
	private static final String ALIAS_NAME = "alias_name";
	private static final String DEVICE_MODE = "device_mode";
	private static final String ADDRESS = "address";


	private Context mAppContext;
	private SharedPreferences mSharedPrefs;


	/**
	 * In-memory copy of the stored devices, in the order they were added; it has package access.
	 */
	List<BLEDevice> mBluetoothDevices;



	public SHConfig(Context context) {
		mAppContext = context;
		mBluetoothDevices = new ArrayList<BLEDevice>();
		// The preferences file is named after TAG, so it is "SHConfig".
		mSharedPrefs = mAppContext.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		// A malformed stored string makes new JSONObject throw before the list is touched, so the
		// instance then starts with an empty list.
		try {
			readSharedPrefs();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Both the address and the device name must match, so a record with the same address but
	 * another name gives false.
	 */
	public Boolean IsExistDevice(BLEDevice bdev){
		for (BLEDevice bluetoothDevice : mBluetoothDevices) {

			if(bluetoothDevice.address.equals(bdev.address)&&bluetoothDevice.deviceName.equals(bdev.deviceName)){
				return true;
			}

		}
		return false;
	}

	public Boolean IsExistDevicebyAds(String address){

			for (BLEDevice bluetoothDevice : mBluetoothDevices) {

				if(bluetoothDevice.address.equals(address)){
					return true;
				}
			}
				return false;
	}


	public BLEDevice getCurrentDevice(String deviceaddress){

		for (BLEDevice bluetoothDevice : mBluetoothDevices) {
			// Returns the first record with this address, or null when none matches.
			if(deviceaddress.equals(bluetoothDevice.address)){
				return bluetoothDevice;
			}

		}
		return null;
	}

	/**
	 * Copies the alias and mode onto every record with the same address and leaves name and
	 * address as they were. It saves and returns true even when nothing matched.
	 */
	public boolean udateDevice(BLEDevice device){
		for (BLEDevice bluetoothDevice : mBluetoothDevices) {
			if(device.address.equals(bluetoothDevice.address)){
				bluetoothDevice.aliasName=device.aliasName;
				bluetoothDevice.deviceMode=device.deviceMode;
			}
		}
		saveDevices();

		return true;
	}

	/**
	 * Appends without checking for an existing entry, so the same device can be stored twice.
	 */
	public Boolean addDevice(BLEDevice bdev){
		mBluetoothDevices.add(bdev);
		saveDevices();

		return true;
	}

	public void readSharedPrefs() throws JSONException {
		String setting = mSharedPrefs.getString(COMMON_SETTING, null);
		if(setting!=null){
			Log.d(TAG, "readSharedPrefs reading :");

			List<BLEDevice> values = jsonToDevice(new JSONObject(setting));
			if(values!=null){
				// Replaces the list instead of appending to it, so calling this again does not
				// duplicate entries.
				mBluetoothDevices.clear();
				mBluetoothDevices.addAll(values);
			}
		}

	}
	private void saveDevices(){
		writeSharedPrefs(deviceToJson().toString());
	}


	public List<BLEDevice> jsonToDevice(JSONObject json){
		List<BLEDevice> devices = new ArrayList<BLEDevice>();
		// A missing "setting" array yields an empty list.
		JSONArray array = json.optJSONArray("setting");
		if(array!=null){
			for(int i=0;i<array.length();i++){
				JSONObject value = array.optJSONObject(i);
				BLEDevice bleDevice = new BLEDevice();
				// optString returns "" for absent keys, so stored records missing a field load
				// with empty strings, not null.
				bleDevice.address = value.optString(ADDRESS);
				bleDevice.deviceName=value.optString(DEVICE_NAME);
				bleDevice.aliasName =value.optString(ALIAS_NAME);
				bleDevice.deviceMode = value.optString(DEVICE_MODE);

				devices.add(bleDevice);
			}
		}
		return devices;
	}

	public JSONObject deviceToJson(){
		JSONArray array = new JSONArray();
		JSONObject values = new JSONObject();
		try {
			for(BLEDevice device: mBluetoothDevices){
				Log.d(TAG, "timerToJson:"+device.address+device.deviceName+device.aliasName+device.deviceMode);
				JSONObject item = new JSONObject();
				item.put(ADDRESS, device.address);
				item.put(DEVICE_NAME, device.deviceName);
				item.put(ALIAS_NAME, device.aliasName);
				item.put(DEVICE_MODE, device.deviceMode);
				array.put(item);
			}

			values.put("setting",array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	public void writeSharedPrefs(String setting) {
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		// The remove and the put go into one editor. A null argument simply deletes the key. apply
		// writes to disk asynchronously.
		editor.remove(COMMON_SETTING);
		if (setting != null) {
			editor.putString(COMMON_SETTING, setting);
		}
		editor.apply();
	}
}
