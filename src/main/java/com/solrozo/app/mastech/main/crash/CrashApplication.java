/*
 * Application object that installs the custom crash handler, then keeps itself and the two config
 * stores in static fields for global access. Every static getter returns null until onCreate has
 * run.
 */
package com.solrozo.app.mastech.main.crash;

import android.app.Application;

public class CrashApplication extends Application {
    private static CrashApplication sInstance;
    public static SHConfig shConfig;
    public static SettingConfig settingConfig;
	    
    @Override
    public void onCreate() {
	super.onCreate();
	//　注册crashHandler
	CustomCrashHandler.getInstance().setCustomCrashHanler(getApplicationContext());
	sInstance = this;
        shConfig = new SHConfig(this);
        settingConfig = new SettingConfig(this);
    }
	
    //单例模式中获取唯一的CrashApplication实例  
    public static CrashApplication getApplication() {  
        return sInstance;   
    }  
    
    public static SHConfig getConfig() {
        return shConfig;
    }
    
    public static SettingConfig getSettingConfig() {
        return settingConfig;
    }

}
