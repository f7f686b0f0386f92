/*
 * Settings menu for one device. It receives the device's name, address and alias as extras and
 * shows the alias. Each entry opens a sub-screen and then finishes this one.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrozo.app.mastech.R;

public class SettingActivity extends Activity implements View.OnClickListener {
	
	private Context mContext;
	private ImageView mReturnbtn;
	private View mRename;
	private View mSound;
	private View mSampling;
	private View mDisplay;
	
	private String mDeviceName;
	private String mDeviceAddress;
	private String mAliasName;
	private TextView mtvName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_more_activity);
		mContext = this;

		Intent i = getIntent();
		mDeviceName = i.getStringExtra("DEVICE_NAME");
		mDeviceAddress = i.getStringExtra("DEVICE_ADDRESS");
		mAliasName = i.getStringExtra("OTHER_NAME");
		
		initView();
		initSource();
	}

	private void initView() {
		//Rename
		mRename = findViewById(R.id.rename);
		mRename.setOnClickListener(this);
		mtvName = (TextView)findViewById(R.id.name);
		// Shows the alias received in OTHER_NAME, not the device name.
		mtvName.setText(mAliasName);
		//Back
		mReturnbtn = (ImageView)findViewById(R.id.module_a_3_return_btn);
		mReturnbtn.setOnClickListener(this);
		
		mSound = findViewById(R.id.sound_rate);
		mSound.setOnClickListener(this);
		mSampling = findViewById(R.id.sampling_rate);
		mSampling.setOnClickListener(this);
		mDisplay = findViewById(R.id.display);
		mDisplay.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.module_a_3_return_btn:
			finish();
			break;
		case R.id.change_device:
			startActivity(new Intent(this, AboutActivity.class));
			finish();
			break;
		// Every branch finishes this screen after starting the next one, so Back from a sub-screen
		// does not return here.
		case R.id.sound_rate:
			startActivity(new Intent(this, SoundSettingActivity.class));
			finish();
			break;
		case R.id.sampling_rate:
			startActivity(new Intent(this, SamplingRateSettingActivity.class));
			finish();
			break;
		case R.id.display:
			startActivity(new Intent(this, DisplayActivity.class));
			finish();
			break;
		case R.id.rename:
			// The three extras are passed on unchanged so RenameActivity can rebuild the device
			// record and find it in the config.
			Intent i = new Intent(this, RenameActivity.class);
			i.putExtra("DEVICE_NAME", mDeviceName);
			i.putExtra("DEVICE_ADDRESS", mDeviceAddress);
			i.putExtra("OTHER_NAME", mAliasName);
			startActivity(i);
			finish();
			break;
		default:
			break;
		}
	}
	private void initSource() {
		
	}

}
