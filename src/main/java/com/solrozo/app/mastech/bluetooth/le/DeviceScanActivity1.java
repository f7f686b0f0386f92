package com.solrozo.app.mastech.bluetooth.le;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.MainActivity;
import com.solrozo.app.mastech.main.crash.ExitAppUtils;

/**
 * Device list: scans BLE devices and lists them with name (or saved alias), address and RSSI.
 * Every SWEEP_PERIOD the devices not seen since the last sweep drop out. A tap opens MainActivity
 * for that device.
 */
public class DeviceScanActivity1 extends Activity {
    // 清理未再扫描到的设备的周期
    private static final long SWEEP_PERIOD = 3000;

    private BluetoothAdapter mBluetoothAdapter;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_scan);
        ExitAppUtils.getInstance().addActivity(this);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.lv_device);
        listView.setAdapter(mLeDeviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = mLeDeviceListAdapter.getDevice(position).mDevice;
                scanLeDevice(false);
                // MainActivity saves the device, so the next start goes straight to it.
                Intent intent = new Intent(DeviceScanActivity1.this, MainActivity.class);
                intent.putExtra("DEVICE_NAME", device.getName());
                intent.putExtra("DEVICE_ADDRESS", device.getAddress());
                intent.putExtra("FIRST_USE", false);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
    }

    private void scanLeDevice(final boolean enable) {
        mHandler.removeCallbacks(mSweepRunnable);
        if (enable) {
            mHandler.postDelayed(mSweepRunnable, SWEEP_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // 周期清理：上次清理后未再扫描到的设备被移除
    private Runnable mSweepRunnable = new Runnable() {
        @Override
        public void run() {
            mLeDeviceListAdapter.clearDevicesFlag();
            mLeDeviceListAdapter.notifyDataSetChanged();
            // The legacy scan may report a device once per scan, so the scan restarts each round.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mHandler.postDelayed(this, SWEEP_PERIOD);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // addDevice matches the same object only, so a listed device is looked up by
                    // its address and marked again.
                    WDBleDevice wdevice = mLeDeviceListAdapter.getDeviceByMac(device.getAddress());
                    if (wdevice == null) {
                        wdevice = new WDBleDevice();
                    }
                    wdevice.SetDevice(device, rssi);
                    mLeDeviceListAdapter.addDevice(wdevice);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };
}
