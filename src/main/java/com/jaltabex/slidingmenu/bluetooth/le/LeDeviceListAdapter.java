/*
 * Backs a ListView of Bluetooth LE scan results, drawing each row with a name, an address and an
 * RSSI. addDevice lists a device and marks it as seen. clearDevicesFlag drops every device not
 * marked since its previous call and then clears all marks, so calling it once per scan round
 * prunes devices that have gone quiet.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SHConfig;
import com.solrozo.app.mastech.R;

import java.util.ArrayList;
import java.util.Iterator;

// Adapter for holding devices found through scanning.
public class LeDeviceListAdapter extends BaseAdapter {
		public ArrayList<WDBleDevice> mLeDevices;
		private LayoutInflater mInflator;
		private Activity mContext;
		private SHConfig shConfig;

		public LeDeviceListAdapter(Activity c) {
			super();
			mContext = c;
			mLeDevices = new ArrayList<WDBleDevice>();
			mInflator = mContext.getLayoutInflater();
			CrashApplication.getApplication();
			shConfig = CrashApplication.getConfig();
		}

		/**
		 * contains relies on WDBleDevice's inherited equals, so duplicates are caught only by
		 * reference. Look up a known address with getDeviceByMac rather than building a new
		 * object. The mark is set even when the device is already listed.
		 */
		public void addDevice(WDBleDevice ad) {
			if (!mLeDevices.contains(ad)) {
				mLeDevices.add(ad);
			}
			ad.isValid = true;
		}
		public void removeDevice(WDBleDevice ad) {
			if (mLeDevices.contains(ad)) {
				mLeDevices.remove(ad);
			}
		}

		
		/**
		 * Removal must come before the reset loop, because resetting first would empty the list.
		 * Example: with A marked and B unmarked, only A remains, now unmarked.
		 */
		public void clearDevicesFlag() {
			for (Iterator<WDBleDevice> iterator = mLeDevices.iterator(); iterator.hasNext();) {
				WDBleDevice ad =  iterator.next();;
			    if(!ad.isValid){
			    	iterator.remove();
			    }
			}
			for(int i=0; i<mLeDevices.size();i++) {
				mLeDevices.get(i).isValid = false;
			}
		}
		
		public WDBleDevice getDevice(int position) {
			return mLeDevices.get(position);
		}
		/**
		 * A linear search by exact address string; returns null when no device matches.
		 */
		public WDBleDevice getDeviceByMac(String mac) {

			for (WDBleDevice d : mLeDevices) {
				if(d.mac.equals(mac)){
					return d;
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
			// The position serves as the id, so ids shift when earlier devices are removed.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(R.layout.listitem_devicetest, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				viewHolder.deviceRssi = (TextView) view.findViewById(R.id.device_rssi);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			WDBleDevice device = mLeDevices.get(i);
			final String deviceName = device.mDevice.getName();
			// A saved alias for the address wins, then the advertised name; a null or empty name
			// shows the unknown-device string.
			if (deviceName != null && deviceName.length() > 0){
				if(shConfig.IsExistDevicebyAds(device.mDevice.getAddress())) {
					final String aliasName = shConfig.getCurrentDevice(device.mDevice.getAddress()).aliasName;
					viewHolder.deviceName.setText(aliasName);
				} else {
					viewHolder.deviceName.setText(deviceName);
				}
			}	
			else
				viewHolder.deviceName.setText(R.string.unknown_device);
			viewHolder.deviceAddress.setText(device.mDevice.getAddress());
			viewHolder.deviceRssi.setText(String.valueOf(device.mRssi)+"dBm");

			return view;
		}

		class ViewHolder {
			TextView deviceName;
			TextView deviceAddress;
			TextView deviceRssi;
		}
	}
