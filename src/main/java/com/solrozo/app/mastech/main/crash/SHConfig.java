/*
 * Keeps the list of remembered BLE devices in memory and mirrors it as one JSON string in a
 * private SharedPreferences file. The constructor loads the saved list once. addDevice and
 * udateDevice change the in-memory list, then rewrite the whole list through deviceToJson and
 * writeSharedPrefs. Each lookup scans only the in-memory list, so it sees changes at once even
 * though apply writes to disk asynchronously.
 */
package com.solrozo.app.mastech.main.crash;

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
    private static final String TAG = "SHConfig" ;
    private static final String ADDRESS = "address";
    private static final String DEVICE_NAME = "device_name";

    private static final String ALIAS_NAME = "alias_name";
    private static final String DEVICE_MODE = "device_mode";

    public static final String COMMON_SETTING = "common.setting";
    private Context mAppContext;
    
    private SharedPreferences mSharedPrefs;
    /**
     * In-memory copy of the saved devices, in insertion order; every save serialises this whole
     * list.
     */
    List<BLEDevice> mBluetoothDevices;

    public SHConfig (Context context) {
        mAppContext=context;
        mBluetoothDevices = new ArrayList<BLEDevice>();
        mSharedPrefs = mAppContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        try {
            readSharedPrefs();
        } catch (JSONException e) {
            // Malformed stored JSON leaves the list empty instead of failing construction.
            e.printStackTrace();
        }
    }

    public Boolean IsExistDevice(BLEDevice device){

        for (BLEDevice bleDevice : mBluetoothDevices)
        {
            // Requires both address and name to match, whereas IsExistDevicebyAds matches on
            // address alone.
            if(bleDevice.address.equals(device.address) && bleDevice.deviceName.equals(device.deviceName)){
                return true;
            }
        }

        return false;
    }

    public Boolean IsExistDevicebyAds(String bleAddress){

        for (BLEDevice bleDevice : mBluetoothDevices)
        {
            if(bleDevice.address.equals(bleAddress)){
                return true;
            }
        }

        return false;
    }

    public BLEDevice getCurrentDevice(String bleAddress){
        for (BLEDevice bleDevice : mBluetoothDevices)
        {
            // Calling equals on bleAddress means a null argument throws. The first entry with that
            // address is returned, or null when none matches.
            if(bleAddress.equals(bleDevice.address)){
                return bleDevice;
            }
        }
        return null;
    }

    public boolean udateDevice(BLEDevice device){
        for (BLEDevice bleDevice : mBluetoothDevices)
        {
            // Every entry with this address is updated, not just the first, and only aliasName and
            // deviceMode are copied. The list is still saved and true returned when nothing
            // matched.
            if(device.address.equals(bleDevice.address)){
                bleDevice.aliasName = device.aliasName;
                bleDevice.deviceMode = device.deviceMode;
            }
        }

        saveDevices();
        return true;
    }
    public Boolean addDevice(BLEDevice device) {
        // Nothing checks for duplicates here, so adding an address already present creates a
        // second entry.
        mBluetoothDevices.add(device);

        saveDevices();
        return true;
    }

    public void readSharedPrefs() throws JSONException {

        String commonFile = mSharedPrefs.getString(COMMON_SETTING,
                null);
        // With nothing saved, the list keeps its current contents. jsonToDevice always returns a
        // list, which is empty when the "setting" array is missing.
        if (commonFile != null) {
            Log.d(TAG, "readSharedPrefs reading :");
            List<BLEDevice> devices = jsonToDevice(new JSONObject(commonFile));
            if (devices != null) {
                mBluetoothDevices.clear();
                mBluetoothDevices.addAll(devices);
            }
        }    

    }

    private void saveDevices() {

        writeSharedPrefs(deviceToJson().toString());
    }
    
    public List<BLEDevice> jsonToDevice(JSONObject json) {
        
        List<BLEDevice> devices = new ArrayList<BLEDevice>();
        JSONArray array = json.optJSONArray("setting");
        JSONObject obj = null;
        BLEDevice device = null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                obj = array.optJSONObject(i);
                device = new BLEDevice();
                // optString yields an empty string for a missing key, so fields loaded here are
                // not null.
                device.address = obj.optString(ADDRESS);
                device.deviceName = obj.optString(DEVICE_NAME);
                device.aliasName = obj.optString(ALIAS_NAME);
                device.deviceMode = obj.optString(DEVICE_MODE);

                devices.add(device);
            }
        }
        return devices;
    }

    public JSONObject deviceToJson() {
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();

        try {
            for (BLEDevice device : mBluetoothDevices) {
                Log.d(TAG, "timerToJson:"+device.address+device.deviceName+device.aliasName+device.deviceMode);
                JSONObject obj = new JSONObject();

                obj.put(ADDRESS, device.address);
                obj.put(DEVICE_NAME, device.deviceName);
                obj.put(ALIAS_NAME, device.aliasName);
                obj.put(DEVICE_MODE, device.deviceMode);
                array.put(obj);
            }
            
            // Produces
            // {"setting":[{"address":..,"device_name":..,"alias_name":..,"device_mode":..}, ...]},
            // the shape jsonToDevice reads; with no devices it is {"setting":[]}.
            json.put("setting", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void writeSharedPrefs(String json) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // Removing first means a null argument clears the stored list; apply saves without
        // blocking the caller.
        editor.remove(COMMON_SETTING);
        if (json != null) editor.putString(COMMON_SETTING, json);
        editor.apply();
    }


}
