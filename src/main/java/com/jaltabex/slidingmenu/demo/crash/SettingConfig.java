/*
 * Holds four app settings in fields backed by a private SharedPreferences file: sampling rate,
 * sound switch, data directory path and table display mode. The constructor loads them and fills
 * in defaults. Each setter changes its field and then rewrites all four keys through
 * writeSharedPrefs, so the file matches the fields after every change.
 */
package com.jaltabex.slidingmenu.demo.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.json.JSONException;

public class SettingConfig {
	public static final String CONFIG_SETTING = "config.setting";

	private static final String TAG = "SettingConfig";
	private static final String SAMPLING_RATE = "sampling.rate";
	private static final String SOUND_SWITCH="sound.switch";
	private static final String PATH_DIR="path.dir";
	private static final String DISPLAY_MODE="display.mode";



	private Context mAppContext;
	private SharedPreferences mSharedPrefs;

	private int mSamplingRate;
	private boolean mSoundSwitch;
	private boolean mTable;
	private String mDirPath;



	public SettingConfig(Context context) {
		mAppContext = context;
		mSharedPrefs = mAppContext.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		try {
			readSharedPrefs();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Saves right away and returns true unconditionally.
	 */
	public Boolean updateSmaplingRate(int  samplingrate) {
		mSamplingRate=samplingrate;
		writeSharedPrefs();
		return true;
	}

	public int getSmaplingRate(){
		return mSamplingRate;
	}

	public Boolean updateSoundSwitch(Boolean switchs) {
		mSoundSwitch=switchs;
		writeSharedPrefs();
		return true;
	}

	public Boolean getSoundSwitch(){
		return mSoundSwitch;
	}

	public Boolean updateDirPath(String PathDir){
		mDirPath=PathDir;
		writeSharedPrefs();
		return true;
	}
	public String getDirPath(){
		return mDirPath;
	}


	public void readSharedPrefs() throws JSONException {
		// The defaults are a rate of 200, sound off and table mode on.
		mSamplingRate = mSharedPrefs.getInt(SAMPLING_RATE, 200);
		mSoundSwitch = mSharedPrefs.getBoolean(SOUND_SWITCH, false);
		// InitPathDir runs before getString, so the default path is computed and logged even when
		// a stored path exists.
		mDirPath = mSharedPrefs.getString(PATH_DIR, InitPathDir());
		mTable=mSharedPrefs.getBoolean(DISPLAY_MODE, true);

	}


	/**
	 * Every call rewrites all four keys. The same editor is applied after each group, so each
	 * later apply repeats the earlier edits.
	 */
	public void writeSharedPrefs() {
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.remove(SAMPLING_RATE);
		editor.putInt(SAMPLING_RATE,mSamplingRate);

		editor.remove(SOUND_SWITCH);
		editor.putBoolean(SOUND_SWITCH,mSoundSwitch);
		editor.apply();

		editor.remove(PATH_DIR);
		editor.putString(PATH_DIR,mDirPath);
		editor.apply();



		editor.remove(DISPLAY_MODE);
		editor.putBoolean(DISPLAY_MODE, mTable);
		editor.apply();
	}

	public boolean isTableDisplayMode() {
		return mTable;
	}

	public void setDisplayMode(boolean table) {
		this.mTable = table;
		writeSharedPrefs();
	}



	/**
	 * Chooses a "mastech" folder on external storage when it is mounted, and otherwise one under
	 * the app's internal files directory. Only the path string is built; no folder is created.
	 */
	private String InitPathDir() {
		String fileDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mastech";
		}
		else
		{
			fileDir = mAppContext.getFilesDir().getAbsolutePath() + File.separator+"mastech";
		}
		Log.v("path", fileDir);
		return fileDir;
	}



}
