/*
 * Turns one fixed-layout meter record into three number strings, a function label, a unit label
 * and many 0/1 flag fields, all left in public fields for the caller to read after parseLCDData
 * returns. The constructor allocates three LCDSegmentNumber holders, and every parse reuses and
 * overwrites them. parseLCDData first copies the header bytes and pulls out every flag bit, then
 * fills each number holder. Only after that does it call the number formatter and the two label
 * builders, which read the flag fields it has just set. Each call overwrites every string and flag
 * that it assigns.
 */
package com.solrozo.app.mastech.bluetooth.le;

import android.util.Log;

/**
 * Decodes one raw record into display strings and 0/1 flags. Indices up to 29 are read, so a
 * record shorter than 30 bytes throws ArrayIndexOutOfBoundsException.
 */
public class LCDSegment6252a {
    /**
     * Compared with "ms6252a" at the end of parseLCDData to decide whether the unit label is
     * blanked.
     */
    public String deviceName;
    /**
     * Number 0 keeps its digit layout, such as " 01.25". Numbers 1 and 2 are stored as the text of
     * their parsed double, such as "1.25".
     */
    public String stringLcdNumber0;
    public String stringLcdNumber1;
    public String stringLcdNumber2;
    public String stringLcdFunction;
    public String stringLcdUnit;
    /**
     * Reused by every parse. parseLcdLabelNumber also writes the parsed value back into each
     * holder's interLcdNumber.
     */
    public LCDSegmentNumber LargeNumber0;
    public LCDSegmentNumber LargeNumber1;
    public LCDSegmentNumber LargeNumber2;
    int mastech;
    int productId;
    int version;
    /**
     * Raw signed bytes 7 and 8. A zero in either one blanks stringLcdUnit when the device name is
     * "ms6252a".
     */
    public int switchInfo;
    public int buttonInfo;

    int auto_power_off;
    public int ble;
    public int auto_range;
    public int auto;
    public int manu;

    public int rel;
    public int peak;
    public int avg;
    public int max;
    public int min;
    public int minmax;
    public int hold;
    int ac;
    int dc;
    int V;
    int k1;
    int M;
    int res;
    int Hz;
    int percent;

    public int vel;
    public int flow;
    public int area;
    public int slow;
    public int fast;
    public int spt;
    public int sel;
    public int leq;

    public int c;
    public int f;
    public int rh;
    public int percent_tag;
    public int dp;
    public int td;
    public int wb;
    public int x10;

    public int rpm;
    public int m_min;
    public int m_s;
    public int km_h;
    public int ft_m;
    public int ft_s;
    public int in_min;
    public int in_s;

    public int ft2;
    public int m2;

    public int knots;
    public int mil_h;
    public int cmm;
    public int fpm;
    public int cfm;
    public int cms;
    public int imp;
    public int ppm;

    public int c_1;
    public int f_1;
    public int rh_1;
    public int percent_tag_1;
    public int dp_1;
    public int td_1;
    public int wb_1;
    public int x10_1;



    public int c_2;
    public int f_2;
    public int rh_2;
    public int percent_tag_2;
    public int dp_2;
    public int td_2;
    public int wb_2;
    public int x10_2;

    /**
     * Allocates the three holders once, so that parseLCDData can refill them on every call without
     * creating new objects.
     */
    public LCDSegment6252a(String devName){
        deviceName = devName;
        LargeNumber0 = new LCDSegmentNumber();
        LargeNumber1 = new LCDSegmentNumber();
        LargeNumber2 = new LCDSegmentNumber();
    }

    /**
     * Byte layout: 3-8 header plus switch and button state, 9-11 main number, 12-18 flag bytes,
     * 19-21 and 25-27 the other two numbers, 23 and 29 their unit flags. Bytes are signed and
     * widened to int, so 0xFF arrives as -1.
     */
    public void parseLCDData(byte[] data){
        mastech = data[3];
        // Big-endian id from bytes 4 and 5. Masking with 0xff stops sign extension, so 0x01 and
        // 0xF4 give 256 + 244 = 500 rather than a negative sum.
        productId = ((data[4] & 0xff) << 8) + (data[5] & 0xff);
        version = data[6];
        switchInfo = data[7];//滑块状态
        buttonInfo = data[8];//按钮状态
        // Logs only when byte 8 is not 0xFF, which arrives here as -1.
        if (buttonInfo != -1) {
            Log.v("segdebug1", "buttonInfo:"+buttonInfo);
        }
        // Each BCB byte packs two BCD digits. BCB_H holds the first two digits shown and BCB_L
        // holds the last two.
        LargeNumber0.BCB_L = data[9];
        LargeNumber0.BCB_H = data[10];
        // Byte 11 holds the sign in bit 7. Bits 6 to 4 each put a decimal point after the first,
        // second or third digit.
        LargeNumber0.negative = getBit(data[11], 7);
        LargeNumber0.dot[0] = getBit(data[11], 6);
        LargeNumber0.dot[1] = getBit(data[11], 5);
        LargeNumber0.dot[2] = getBit(data[11], 4);

        LargeNumber1.BCB_L = data[19];
        LargeNumber1.BCB_H = data[20];
        LargeNumber1.negative = getBit(data[21], 7);
        LargeNumber1.dot[0] = getBit(data[21], 6);
        LargeNumber1.dot[1] = getBit(data[21], 5);
        LargeNumber1.dot[2] = getBit(data[21], 4);

        LargeNumber2.BCB_L = data[25];
        LargeNumber2.BCB_H = data[26];
        LargeNumber2.negative = getBit(data[27], 7);
        LargeNumber2.dot[0] = getBit(data[27], 6);
        LargeNumber2.dot[1] = getBit(data[27], 5);
        LargeNumber2.dot[2] = getBit(data[27], 4);
        // Auto range shares byte 27 with the third number's sign and dot bits, and uses its bit 0.
        auto_range = getBit(data[27], 0);
        /*模式*/
        auto = getBit(data[12], 7);
        manu = getBit(data[12], 6);
        rel = getBit(data[12], 5);
        peak = getBit(data[12], 4);
        avg = getBit(data[12], 3);
        max = getBit(data[12], 2);
        min = getBit(data[12], 1);
        minmax = getBit(data[12], 0);
        /*功能*/
        hold = getBit(data[13], 7);
        ac = getBit(data[13], 6);
        V = getBit(data[13], 5);
        k1 = getBit(data[13], 4);
        M = getBit(data[13], 3);
        res = getBit(data[13], 2);
        Hz = getBit(data[13], 1);
        percent = getBit(data[13], 0);
        /*速度*/
        vel = getBit(data[14], 0);
        flow = getBit(data[14], 1);
        area = getBit(data[14], 2);
        slow = getBit(data[14], 3);
        fast = getBit(data[14], 4);
        spt = getBit(data[14], 5);
        sel = getBit(data[14], 6);
        leq = getBit(data[14], 7);
        /*温度*/
        c = getBit(data[15], 7);
        f = getBit(data[15], 6);
        rh = getBit(data[15], 5);
        percent_tag = getBit(data[15], 4);
        dp = getBit(data[15], 3);
        td = getBit(data[15], 2);
        wb = getBit(data[15], 1);
        x10 = getBit(data[15], 0);
        /*面积*/
        ft2 = getBit(data[16], 6);
        m2 = getBit(data[16], 7);
        /*风速*/
        rpm = getBit(data[17], 7);
        m_min = getBit(data[17], 6);
        m_s = getBit(data[17], 5);
        km_h = getBit(data[17], 4);
        ft_m = getBit(data[17], 3);
        ft_s = getBit(data[17], 2);
        in_min = getBit(data[17], 1);
        in_s = getBit(data[17], 0);
        /*流量*/
        knots = getBit(data[18], 7);
        mil_h = getBit(data[18], 6);
        cmm = getBit(data[18], 5);
        fpm = getBit(data[18], 4);
        cfm = getBit(data[18], 3);
        cms = getBit(data[18], 2);
        imp = getBit(data[18], 1);
        ppm = getBit(data[18], 0);
        /*次显示 */
        c_1 = getBit(data[23], 7);
        f_1 = getBit(data[23], 6);
        rh_1 = getBit(data[23], 5);
        percent_tag_1 = getBit(data[23], 4);
        dp_1 = getBit(data[23], 3);
        td_1 = getBit(data[23], 2);
        wb_1 = getBit(data[23], 1);
        x10_1 = getBit(data[23], 0);
        /*次显示 */
        c_2 = getBit(data[29], 7);
        f_2 = getBit(data[29], 6);
        rh_2 = getBit(data[29], 5);
        percent_tag_2 = getBit(data[29], 4);
        dp_2 = getBit(data[29], 3);
        td_2 = getBit(data[29], 2);
        wb_2 = getBit(data[29], 1);
        x10_2 = getBit(data[29], 0);
        //AnalysisRecord
        stringLcdNumber0 = parseLcdLabelNumber(LargeNumber0, true);
        stringLcdNumber1 = parseLcdLabelNumber(LargeNumber1, false);
        stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2, false);
        stringLcdFunction = parseSegFunction();
        stringLcdUnit = parseSegUnit();

        // Blanks the unit only for this device name, and only when the slider byte or the button
        // byte is zero.
        if("ms6252a".equals(deviceName) || "ms6252a".equals(deviceName)){
            if (switchInfo == 0 || buttonInfo == 0) {
                // 无计量单位
                stringLcdUnit = "";
            }
        }
    }

    /**
     * 解析当前屏
     */
    private String parseLcdLabelNumber(LCDSegmentNumber n , boolean needObtainNumber){
        // Builds a sign character followed by up to four digits, most significant first, and puts
        // a dot after digit 1, 2 or 3 when that digit's flag is set. A nibble above 9 prints as
        // "0". A BCB byte equal to -1 drops both of its digits. Example: BCB_H 0x01, BCB_L 0x25
        // and dot[1] set give " 01.25", which parses to 1.25.
        Boolean needToIgnore = false;
        String number = new String();
        int mDigits[] = new int[4];
        // Sign extension does not disturb the nibbles: byte 0x95 arrives as -107, and (-107 >> 4)
        // & 0xf is still 9.
        mDigits[0] = getB4bit(n.BCB_H, 1);
        mDigits[1] = getB4bit(n.BCB_H, 0);
        mDigits[2] = getB4bit(n.BCB_L, 1);
        mDigits[3] = getB4bit(n.BCB_L, 0);

        int decimals = 0;
        // The first character is always '-' or a space. Double.valueOf accepts the space because
        // it ignores surrounding whitespace.
        number = number + (n.negative != 0 ? '-' : ' ');
        if (n.BCB_H != -1){
            if (mDigits[0] <= 9 && mDigits[0] >= 0)
                number = number + mDigits[0];
            else
                number = number + "0";
        }
        if (n.dot[0] != 0){
            number = number + ".";
            decimals++;
                }
        if (n.BCB_H != -1){
            if (mDigits[1] <= 9 && mDigits[1] >= 0)
                number = number + mDigits[1];
            else
                number = number + "0";
            }
        if (n.dot[1] != 0){
            number = number + ".";
            decimals++;
        }
        if (n.BCB_L != -1){
            if (mDigits[2] <= 9 && mDigits[2] >= 0) {
                number = number + mDigits[2];
            }else{
                number = number + "0";
                    }
        }
        if (n.dot[2] != 0){
            number = number + ".";
            decimals++;
        }
        if (n.BCB_L != -1) {
            if (mDigits[3] <= 9 && mDigits[3] >= 0){
                number = number + mDigits[3];
            }else{
                number = number + "0";
            }
        }
        // When both BCB bytes are 0xFF, the text becomes "EF" and parsing is skipped.
        if (n.BCB_L == -1 && n.BCB_H == -1) {
            number = "EF";
            needToIgnore = true;
        }
        if(number.equals(".")){
            number = "0.L";
            needToIgnore = true;
        }
        // More than one dot would make Double.valueOf throw NumberFormatException, so the text
        // becomes "00.00" and the value becomes 0.
        if(decimals > 1){
            number = "00.00";
            needToIgnore = true;
        }

        // Skipped cases store 0, so interLcdNumber never keeps a value from an earlier record.
        if(needToIgnore){
            n.interLcdNumber = 0;
        }else{
            n.interLcdNumber = Double.valueOf(number);
            // For numbers 1 and 2 the string is rebuilt from the double, so " 0050" becomes
            // "50.0".
            if(!needObtainNumber){
                number = n.interLcdNumber + "";
            }
        }
        return number;
    }

    /**
     * 解析屏下方功能
     */
    private String parseSegFunction(){
        // Picks one measurement name in priority order V, res, Hz, percent, then prefixes "AC " or
        // "DC ". Example: ac and V set give "AC Voltage", while ac alone gives "AC " followed by
        // an empty name.
        String tag = "";
        if (V != 0)
            tag = "Voltage";
        else if(res != 0)
            tag = "Resistance";
        else if(Hz != 0)
            tag = "Frequency";
        else if(percent != 0)
            tag = "Duty Cycle";

        if (ac != 0)
            tag = "AC " + tag;
        else if(dc != 0)
            tag = "DC " + tag;

        return tag;
    }

    /**
     * 解析屏右方单位
     */
    private String parseSegUnit(){
        // Area flags win first. Next comes resistance or frequency with an "M" or "k" prefix,
        // where M wins if both are set, and then percent. Example: res and k1 give "kΩ", Hz alone
        // gives "Hz", and res and Hz together give "Ω".
        String unit = "";
        if (ft2 != 0)
            unit = "ft\u00B2";
        else if(m2 != 0)
            unit = "m\u00B2";
        else if(res != 0 || Hz != 0){
            if (M != 0)
                unit = "M";
            else if(k1 != 0)
                unit = "k";
            unit = res != 0 ? unit + "\u03A9" : unit + "Hz";
        }
        else if(percent != 0)
            unit = "%";
        return unit;
    }

    /**
     * Hi = 1 returns bits 7 to 4, and Hi = 0 returns bits 3 to 0.
     */
    private int getB4bit(int data, int Hi){
        return (data >> (Hi * 4)) & 0xf;
    }
    /**
     * Returns 0 or 1. For indices 0 to 7 the result matches the original byte's bit, even when the
     * byte was negative.
     */
    private int getBit(int data, int index){
        return (data >> index) & 1;
    }
}
