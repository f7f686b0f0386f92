/*
 * Launch screen that makes sure Bluetooth is on before opening MainActivity. onCreate shows the
 * tip layout, wires its search button and immediately runs initSource. If an adapter exists but is
 * switched off, initSource shows the system enable-Bluetooth dialog; otherwise it starts
 * MainActivity and finishes this activity. onActivityResult moves on unless the user cancelled
 * that dialog. After a cancel the tip screen stays up, and the button repeats the same check.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrozo.app.mastech.R;

@SuppressWarnings("deprecation")
public class StartActivity extends Activity {
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the reply from the enable-Bluetooth dialog.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	private Button mButton;
	private RelativeLayout phoneRe;
	private TextView tvLeft;
	private RelativeLayout updateRe;
	/***********************************************************************
	 *	程序入口
	 * 
	 * **********************************************************************
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tip_activity);
		mContext = this;
		initView();
		initSource();
	}
	private void initView() {
		mButton = (Button)this.findViewById(R.id.tip_search);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initSource();
			}
		});
	}
	private void initSource() {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		Log.v("MainActivity", "start bluetooth"+(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())+"");
		// If Bluetooth is present but disabled, displays a dialog
		// requesting user permission to enable Bluetooth.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			Log.v("MainActivity", "enble");
		}else{
			// Reached when there is no adapter (null) or it is already enabled, so a phone without
			// Bluetooth still continues to MainActivity.
			startActivity(new Intent(this, MainActivity.class));
			this.finish();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		Log.v("StartActivity", "onActivityResult:requestCode"+requestCode+"resultCode:"+resultCode);
		
		// Only a cancel of this request stops here; any other outcome, including RESULT_OK or a
		// different request code, proceeds to MainActivity and finishes.
		if (requestCode == REQUEST_ENABLE_BT&& resultCode == Activity.RESULT_CANCELED) {
			return;
		}else{
			startActivity(new Intent(this, MainActivity.class));
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
