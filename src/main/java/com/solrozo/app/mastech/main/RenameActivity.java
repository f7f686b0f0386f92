/*
 * Edits the alias of one Bluetooth device whose name, address and current alias arrive as
 * DEVICE_NAME, DEVICE_ADDRESS and OTHER_NAME extras. The text field starts with the current alias.
 * Tapping the completion label rebuilds the device from the address, the name and the new alias,
 * stores it in the application's shared config and closes the screen.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SHConfig;
import com.solrozo.app.mastech.main.data.BLEDevice;

public class RenameActivity extends Activity implements View.OnClickListener {
	
	private Context mContext;
	private TextView mTvTitle;
	private EditText mRename;
	private TextView mTvEdit;
	private String mDeviceName;
	private String mDeviceAddress;
	private String mAliasName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rename_activity);
		mContext = this;
		Intent i = getIntent();
		mDeviceName = i.getStringExtra("DEVICE_NAME");
		mDeviceAddress = i.getStringExtra("DEVICE_ADDRESS");
		mAliasName = i.getStringExtra("OTHER_NAME");
		initView();
		initSource();
	}

	private void initView() {
		mTvTitle = (TextView)findViewById(R.id.topTv);
		mTvTitle.setText(R.string.rename_activity_rename);
		mTvEdit = (TextView)findViewById(R.id.tv_edit);
		mTvEdit.setText(R.string.file_compelete);
		mTvEdit.setOnClickListener(this);
		//EditText
		mRename = (EditText)findViewById(R.id.et_rename);
		mRename.setText(mAliasName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tip_search:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.tv_edit:
			//Save the data
			mAliasName = mRename.getText().toString();
			SHConfig config = CrashApplication.getApplication().getConfig();
			BLEDevice device = new BLEDevice(mDeviceAddress, mDeviceName, mAliasName);
			// Only a device that the config already holds is updated; for any other device the
			// screen closes without saving.
			if(config.IsExistDevice(device)){
				config.udateDevice(device);
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	
	private void initSource() {
		
	}

}
