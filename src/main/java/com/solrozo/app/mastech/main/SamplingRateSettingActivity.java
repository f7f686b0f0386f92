/*
 * Lets the user choose a sampling rate from 1 to 180 with a seek bar and stores it in the
 * application's SettingConfig. The stored rate is read once when the view is built. Each movement
 * of the thumb updates the label, and the new value is written back only when the user lifts the
 * finger.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SettingConfig;

public class SamplingRateSettingActivity extends Activity implements View.OnClickListener {
	
	private Context mContext;
	private TextView mTvTitle;
	private TextView mTvProgress;
	private SeekBar mSbSamplingRate;
	private ImageView mReturnbtn;
	private int mSamplingRate;
    private SettingConfig settingConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sampling_rate_activity);
		mContext = this;
		initView();
		initSource();
	}

	private void initView() {
		mTvTitle = (TextView)findViewById(R.id.topTv);
		mTvTitle.setText(R.string.device_more_activity_scample);
		//progress
		mTvProgress = (TextView)findViewById(R.id.tv_progress);
		//seekbar
		mSbSamplingRate = (SeekBar)findViewById(R.id.seekBar);
        settingConfig = CrashApplication.getApplication().getSettingConfig();
		// A stored rate outside 1..180 is clamped by the SeekBar to its range, but the label shows
		// the stored value until the thumb moves.
		mSamplingRate = settingConfig.getSmaplingRate();
		mSbSamplingRate.setMax(179);
		// progress 0..179 maps to a rate of 1..180
		mSbSamplingRate.setProgress(mSamplingRate - 1);
		mSbSamplingRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves once per drag, with the last value reached, rather than at every step.
                settingConfig.updateSmaplingRate(mSamplingRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 59 gives a rate of 60.
                mSamplingRate = progress + 1;
                updateUI();
            }
        });
		mReturnbtn = (ImageView)findViewById(R.id.module_a_3_return_btn);
		mReturnbtn.setOnClickListener(this);
	}

	private void initSource() {
		// The listener is attached after the initial setProgress, so it does not fire for it; this
		// call draws the first label.
		updateUI();
	}

	private void updateUI() {
		mTvProgress.setText(String.format(getResources().getString(R.string.scampling_timing), mSamplingRate));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.module_a_3_return_btn:
			finish();
			break;

		default:
			break;
		}
	}

}
