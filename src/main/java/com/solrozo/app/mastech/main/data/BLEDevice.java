/*
 * Mutable record of a Bluetooth LE device, with public fields for address, reported name, user
 * alias and mode.
 */
package com.solrozo.app.mastech.main.data;

public class BLEDevice{
    public String address;
    public String deviceName;
    public String aliasName;
    public String deviceMode;

    /**
     * Leaves every field null; SHConfig.jsonToDevice fills them in afterwards.
     */
    public BLEDevice(){}
    public BLEDevice(String address,String deviceName ,String aliasName){
        this.address =address;
        this.deviceName = deviceName;
        this.aliasName=aliasName;
        // A device built this way has an empty mode string rather than null.
        this.deviceMode="";
    }
    public BLEDevice(String address,String deviceName ,String aliasName,String deviceMode){
        this.address =address;
        this.deviceName = deviceName;
        this.aliasName=aliasName;
        this.deviceMode=deviceMode;
    }

}
