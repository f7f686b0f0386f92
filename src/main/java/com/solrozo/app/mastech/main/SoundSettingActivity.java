/*
 * Controls app sound settings and the system media volume. The on/off switch is read from and
 * written to the application's SettingConfig, and it decides whether the volume row is visible.
 * The volume seek bar works directly on the AudioManager music stream: it starts at the current
 * volume and, when released, sets the stream to the chosen level.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SettingConfig;
import com.solrozo.app.mastech.main.view.SwitchButton;

public class SoundSettingActivity extends Activity implements View.OnClickListener {
	
	private AudioManager am;
	private Context mContext;
	private TextView mTvTitle;
	private SwitchButton mSbSound;
	/**
	 * Mirrors the stored switch; updateUI reads it to show or hide the volume row.
	 */
	private Boolean mSoundSwitch;
	private View mSystemsound;
	private SeekBar mSbSystemSound;
	private int mSystemSound;
	private ImageView mReturnbtn;
	private SettingConfig settingConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sound_activity);
		mContext = this;
		initView();
		initSource();
	}

	private void initView() {
		mTvTitle = (TextView)findViewById(R.id.topTv);
		mTvTitle.setText(R.string.device_more_activity_sound);
		//system sound
		mSystemsound = findViewById(R.id.systemsound);
        settingConfig = CrashApplication.getApplication().getSettingConfig();
		mSoundSwitch = settingConfig.getSoundSwitch();
		mSbSound = (SwitchButton)findViewById(R.id.sb_sound);
		mSbSound.setChecked(mSoundSwitch);
		mSbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores a callback whose reported state no longer matches the button's current
                // state.
                if (isChecked != buttonView.isChecked()) return;

                mSoundSwitch = isChecked;
                // The new state is saved at once on each change, then the volume row's visibility
                // is updated.
                settingConfig.updateSoundSwitch(mSoundSwitch);

                updateUI();
            }
        });
		mSbSystemSound = (SeekBar)findViewById(R.id.seekBar);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The seek bar uses the stream's own range, so progress maps one to one to a volume index;
		// if the maximum is 15, progress 0..15 is volume 0..15.
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
		mSystemSound = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSbSystemSound.setMax(max);  
		mSbSystemSound.setProgress(mSystemSound);
		mSbSystemSound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is set only when the user lifts the finger; flags 0 means no system
                // volume panel and no sound are shown.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemSound, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only records the level while dragging; the stream is not changed until release.
                mSystemSound = progress;
            }
        });
		mReturnbtn = (ImageView)findViewById(R.id.module_a_3_return_btn);
		mReturnbtn.setOnClickListener(this);
	}

	private void initSource() {
		updateUI();
	}
	
	private void updateUI(){
		//system sound
		if (mSoundSwitch) {
			mSystemsound.setVisibility(View.VISIBLE);
		} else {
			mSystemsound.setVisibility(View.INVISIBLE);
		}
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
