/*
 * Maps unit and meter-mode abbreviations to string resource ids and turns an abbreviation into its
 * resource text. It also defines shared string keys for passing device and record details.
 * getEnglishUnit looks the abbreviation up in EnglishRes and resolves the id through the given
 * Context. An unknown abbreviation is returned unchanged.
 */
package com.solrozo.app.mastech.main.data;

import android.content.Context;

import com.solrozo.app.mastech.R;

import java.util.HashMap;

public class DataCenterUtil {

    /**
     * Keys for device details. DEVICE_NAME and DEVICE_ADDRESS have the same values as
     * EXTRAS_DEVICE_NAME and EXTRAS_DEVICE_ADDRESS, so each pair is interchangeable.
     */
    static public  final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    static public  final String DEVICE_NAME = "DEVICE_NAME";
    static public  final String FIRST = "FIRST";
    static public  final String FIRST_LOGIN_SETTING = "FIRST_LOGIN_SETTING";

    /**
     * Keys for extras that carry a device, record or file.
     */
    static public final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    static public final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    static public final String EXTRAS_FIRST_USE = "FIRST_USE";
    static public final String EXTRAS_RECORD_ID="RECORD_ID";
    static public final String EXTRAS_FILE_NAME="FILE_NAME"; //文件名字
    static public final String EXTRAS_FILE_DATE="FILE_DATE";
    static public final String EXTRAS_OTHER_NAME="OTHER_NAME";



    /**
     * Public, static and mutable; the static block fills it once when the class loads.
     */
    public static HashMap<String,Integer> EnglishRes = new HashMap<String, Integer>();

    static {
            EnglishRes.put("KV",R.string.Kilovolt);
            EnglishRes.put("V",R.string.Volt);
            // Lookups are case-sensitive, so lowercase "v" needs its own entry beside "V".
            EnglishRes.put("v",R.string.Volt);
            EnglishRes.put("mV",R.string.Millivolt);
            EnglishRes.put("uV",R.string.Microvolt);
            EnglishRes.put("KA",R.string.Kiloampere);
            EnglishRes.put("A",R.string.Ampere);
            EnglishRes.put("mA",R.string.Milliampere);
            EnglishRes.put("uA",R.string.Microampere);
            EnglishRes.put("MHz",R.string.Megahertz);
            EnglishRes.put("KHz",R.string.Kilohertz);
            // "HZ" and "Hz" both point to Hertz for the same reason; "hz" would not match.
            EnglishRes.put("HZ",R.string.Hertz);
            EnglishRes.put("Hz",R.string.Hertz);
            EnglishRes.put("°F",R.string.Fahrenheit);
            EnglishRes.put("°C",R.string.Centigrade);
            EnglishRes.put("TΩ",R.string.Teraohm);
            EnglishRes.put("MΩ",R.string.Megohm);
            EnglishRes.put("kΩ",R.string.Kilohm);
            EnglishRes.put("Ω",R.string.Ohm);
            EnglishRes.put("%",R.string.Percent);
            // The keys are compared as exact strings, so "F" (farads) and "°F" (Fahrenheit) are
            // separate entries.
            EnglishRes.put("F",R.string.Fards);
            EnglishRes.put("mF",R.string.Millifarads);
            EnglishRes.put("uF",R.string.Microfarads);
            EnglishRes.put("nF",R.string.Nanofarads);
            EnglishRes.put("pF",R.string.Picofarads);
            EnglishRes.put("Fc",R.string.Footcandle);
            EnglishRes.put("Lux",R.string.Lux);
            EnglishRes.put("CD",R.string.Candela);
            EnglishRes.put("m2",R.string.Squaremeters);
            EnglishRes.put("ft2",R.string.Squarefoots);
            EnglishRes.put("X10",R.string.Timesten);
            EnglishRes.put("m/s",R.string.Meterspersecond);
            EnglishRes.put("Km/s",R.string.Kilometerpersecond);
            EnglishRes.put("ft/s",R.string.Squarefootspersecond);
            EnglishRes.put("ft/m",R.string.Squarefootsperminute);
            EnglishRes.put("knots",R.string.Knots);
            EnglishRes.put("mil/h",R.string.Milesperhour);
            EnglishRes.put("CMM",R.string.Cubicmetersperminute);
            EnglishRes.put("FPM",R.string.FootPerMinute);
            EnglishRes.put("CFM",R.string.Cubicfootsperminute);
            EnglishRes.put("CMS",R.string.Cubicmeterspersecond);
            EnglishRes.put("nH",R.string.Nanohenry);
            EnglishRes.put("uH",R.string.Microhenry);
            EnglishRes.put("mH",R.string.Millihenry);
            EnglishRes.put("H",R.string.Henry);
            EnglishRes.put("KW",R.string.Kilowatts);
            EnglishRes.put("W",R.string.Watts);
            EnglishRes.put("mW",R.string.Milliwatts);
            EnglishRes.put("uW",R.string.Microwatts);
            // The entries from here to the end are meter modes and indicators rather than units,
            // but they are looked up the same way.
            EnglishRes.put("NCV",R.string.Noncontactvoltage);
            EnglishRes.put("hFE",R.string.hFE);
            EnglishRes.put("REL",R.string.Relative);
            EnglishRes.put("MAX",R.string.Maxmum);
            EnglishRes.put("MIN",R.string.Minmum);
            EnglishRes.put("REC",R.string.Record);
            EnglishRes.put("AUTO",R.string.Auto);
            EnglishRes.put("MANU",R.string.Manual);
            EnglishRes.put("HOLD",R.string.Hold);
            EnglishRes.put("A-HOLD",R.string.AutoHold);

    }

    /**
     * For example, "mV" returns the Millivolt resource text in the context's resources. "dB" is
     * not a key, so it comes back as "dB". A null unit makes HashMap.get return null, so null is
     * returned.
     */
    public static String getEnglishUnit(String unit,Context context){
        if(EnglishRes.get(unit)==null){
            return unit;
        }

        // The map is read a second time here to get the id. The null check above guarantees it is
        // present.
        return context.getString(EnglishRes.get(unit));
    }
}
