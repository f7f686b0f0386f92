/*
 * Backs a list view of scanned Bluetooth LE devices, kept as WDBleDevice entries in an ArrayList
 * that the rows read by position. Callers add devices with addDevice, which also marks each one
 * valid. clearDevicesFlag drops any device not marked again since its previous call. getView shows
 * the alias saved in the shared SHConfig for that address, or else the advertised name, along with
 * the address and the signal strength.
 */
package com.solrozo.app.mastech.bluetooth.le;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SHConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class LeDeviceListAdapter extends BaseAdapter {
    /**
     * Public and changed in place, and none of these methods call notifyDataSetChanged, so callers
     * refresh the list after changing it.
     */
    public ArrayList<WDBleDevice> mLeDevices;
    private LayoutInflater mInflator;
    private Activity mContext;
    private SHConfig shConfig;// 保存的设备对象

    public LeDeviceListAdapter(Activity c) {
        super();
        mContext = c;
        mLeDevices = new ArrayList<WDBleDevice>();
        mInflator = mContext.getLayoutInflater();
        CrashApplication.getApplication();
        shConfig = CrashApplication.getConfig();
    }

    /**
     * contains relies on WDBleDevice equality, and WDBleDevice does not override equals, so only
     * the same object counts as already listed. The valid flag is set whether or not the device is
     * new, so it survives the next clearDevicesFlag.
     */
    public void addDevice(WDBleDevice device) {
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
        }
        device.isValid = true;
    }

    public void removeDevice(WDBleDevice device) {
        if (mLeDevices.contains(device)) {
            mLeDevices.remove(device);
        }

    }

    // 清理标志位
    public void clearDevicesFlag() {
        // Two-pass sweep: the first pass drops every device whose flag is still false, and the
        // second resets the survivors to false. If A was re-added between two calls and B was not,
        // the second call leaves only A.
        for (Iterator<WDBleDevice> it = mLeDevices.iterator(); it.hasNext(); ) {
            WDBleDevice dev = it.next();

            if (dev.isValid == false) {
                it.remove();
            }

        }

        for (int i = 0; i < mLeDevices.size(); i++) {
            mLeDevices.get(i).isValid = false;
        }
    }


    public WDBleDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    /**
     * Linear scan by MAC string that returns the first match, or null when no listed device has
     * that address.
     */
    public WDBleDevice getDeviceByMac(String mac) {
        for (WDBleDevice dev : mLeDevices) {
            if (dev.mac.equals(mac)) {
                return dev;
            }
        }
        return null;
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when devices are removed.
        return i;
    }

    /**
     * Reuses a recycled row and its ViewHolder when one is given, and inflates listitem_devicetest
     * only for new rows.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            view = mInflator.inflate(R.layout.listitem_devicetest, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceAddress = (TextView) view
                    .findViewById(R.id.device_address);
            viewHolder.deviceName = (TextView) view
                    .findViewById(R.id.device_name);


            viewHolder.deviceRssi = (TextView) view.findViewById((R.id.device_rssi));

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        WDBleDevice wdevice = mLeDevices.get(i);
        String deviceName = wdevice.mDevice.getName();
        // A null or empty advertised name shows the unknown_device string. Only a named device is
        // looked up in the saved configuration for an alias.
        if (deviceName != null && deviceName.length() > 0) {
            if (shConfig.IsExistDevicebyAds(wdevice.mDevice.getAddress())) {
                String name = shConfig.getCurrentDevice(wdevice.mDevice.getAddress()).aliasName;
                viewHolder.deviceName.setText(name);
            } else {
                viewHolder.deviceName.setText(deviceName);
            }
        } else
            viewHolder.deviceName.setText(R.string.unknown_device);
        viewHolder.deviceAddress.setText(wdevice.mDevice.getAddress());

        // For example, an mRssi of -60 is shown as -60dBm.
        viewHolder.deviceRssi.setText(String.valueOf(wdevice.mRssi) + "dBm");


        return view;
    }

    class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
    }
}
