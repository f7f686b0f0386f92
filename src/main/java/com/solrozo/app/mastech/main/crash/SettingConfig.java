/*
 * Holds four settings in fields backed by a private SharedPreferences file: sampling rate, sound
 * switch, directory path and table display mode. The constructor loads them once with defaults of
 * 200, false, InitPathDir() and true. Each setter changes one field, then writeSharedPrefs stores
 * all four. Getters therefore read memory, not preferences.
 */
package com.solrozo.app.mastech.main.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.json.JSONException;

public class SettingConfig {
    private static final String TAG = "SettingConfig" ;
    private static final String SAMPLING_RATE="sampling.rate";
    private static final String SOUND_SWITCH="sound.switch";
    private static final String PATH_DIR="path.dir";
    private static final String DISPLAY_MODE="display.mode";
    public static final String CONFIG_SETTING = "config.setting";
    private Context mAppContext;
    
    private SharedPreferences mSharedPrefs;
    private int mSamplingRate;
    private boolean mSoundSwitch;
    private String mDirPath;
    private boolean mTable;


    public SettingConfig (Context context) {
        mAppContext=context;

        mSharedPrefs = mAppContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        try {
            readSharedPrefs();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean updateSmaplingRate( int rate) {
        mSamplingRate = rate;
        writeSharedPrefs();
        return true;
    }
    public int getSmaplingRate( ) {
        return mSamplingRate;
    }
    /**
     * Unboxes its argument, so a null Boolean throws before anything is saved.
     */
    public Boolean updateSoundSwitch(Boolean sound){
        mSoundSwitch = sound.booleanValue();
        writeSharedPrefs();
        return true;
    }
    public Boolean getSoundSwitch(){
        return mSoundSwitch;
    }
    public Boolean updateDirPath(String dirPath){
        mDirPath = dirPath;
        writeSharedPrefs();
        return true;
    }
    public String getDirPath( ) {
        return mDirPath;
    }

    public void readSharedPrefs() throws JSONException {

        mSamplingRate= mSharedPrefs.getInt(SAMPLING_RATE, 200);
        mSoundSwitch = mSharedPrefs.getBoolean(SOUND_SWITCH, false);
        // InitPathDir runs on every read because Java evaluates the default argument even when a
        // path is already stored.
        mDirPath = mSharedPrefs.getString(PATH_DIR,InitPathDir());
        mTable = mSharedPrefs.getBoolean(DISPLAY_MODE,true);

    }

    /**
     * Writes every field, not only the one a setter changed; each apply saves the pending edits
     * asynchronously.
     */
    public void writeSharedPrefs() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.remove(SAMPLING_RATE);
        editor.putInt(SAMPLING_RATE, mSamplingRate);

        editor.remove(SOUND_SWITCH);
        editor.putBoolean(SOUND_SWITCH, mSoundSwitch);

        editor.apply();
        editor.remove(PATH_DIR);
        editor.putString(PATH_DIR, mDirPath);

        editor.apply();

        editor.remove(DISPLAY_MODE);
        editor.putBoolean(DISPLAY_MODE, mTable);

        editor.apply();
    }

    public boolean isTableDisplayMode(){
        return mTable;
    }
    public void setDisplayMode(boolean isTable){
        mTable = isTable;
        writeSharedPrefs();
    }
    //初始化文件目录
    private String InitPathDir() {
        // With external storage mounted the path is the external storage root plus /mastech,
        // otherwise the app's private files directory plus /mastech. Only the path string is
        // built; the directory itself is not created here.
        String pathDir;
        // 检查SD是否存在
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            /*
             * 获得根目录
             */
                pathDir = Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + File.separator + "mastech";

        } else {
            pathDir =  mAppContext.getFilesDir().getAbsolutePath()
                    + File.separator + "mastech";

        }
        Log.v("path", pathDir);
        return pathDir;
    }

}
