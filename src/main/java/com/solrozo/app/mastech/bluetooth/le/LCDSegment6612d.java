/*
 * Decodes the same fixed-layout meter record as LCDSegment6252a into number strings, labels and
 * 0/1 flags, with three extra bit flags from byte 16 and a digit suffix taken from byte 20.
 * parseLCDData pulls out all the flags and fills the three reused LCDSegmentNumber holders. Byte
 * 20 then decides how number 0 is formatted. A value of 0xFE (-2) selects parseLcdLabelNumber. Any
 * other value selects parseLcdLabelNumber2 and appends byte 20's digits to the result. Both label
 * builders read flags set earlier in the same call, so the flag extraction must stay ahead of
 * them.
 */
package com.solrozo.app.mastech.bluetooth.le;

import android.util.Log;

import com.solrozo.app.mastech.utils.Lg;

/**
 * Same record layout as LCDSegment6252a, plus light-unit flags in byte 16 and a two-digit suffix
 * in byte 20. Indices up to 29 are read, so the record must be at least 30 bytes.
 */
public class LCDSegment6612d {
    public String deviceName;
    public String stringLcdNumber0;
    public String stringLcdNumber1;
    public String stringLcdNumber2;
    public String stringLcdFunction;
    public String stringLcdUnit;
    public LCDSegmentNumber LargeNumber0;
    public LCDSegmentNumber LargeNumber1;
    public LCDSegmentNumber LargeNumber2;
    int mastech;
    int productId;
    int version;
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
     * Digits decoded from byte 20. Assigned only when that byte is not 0xFE.
     */
    public String cdNumber;
    /**
     * Raw signed copy of byte 26, which is the same byte used as LargeNumber2's BCB_H.
     */
    public int loNumber;
    /**
     * cd, fc and lux are bits 3, 4 and 5 of byte 16. Bits 6 and 7 of the same byte are ft2 and m2.
     */
    public int cd;
    public int fc;
    public int lux;

    /**
     * Allocates the three holders once, so every parse refills the same objects.
     */
    public LCDSegment6612d(String devName){
        deviceName = devName;
        LargeNumber0 = new LCDSegmentNumber();
        LargeNumber1 = new LCDSegmentNumber();
        LargeNumber2 = new LCDSegmentNumber();
    }

    public void parseLCDData(byte[] data){
        mastech = data[3];
        // Bytes 4 and 5 are masked and joined big-endian, so 0x01 and 0xF4 give 500.
        productId = ((data[4] & 0xff) << 8) + (data[5] & 0xff);
        version = data[6];
        switchInfo = data[7];//滑块状态
        buttonInfo = data[8];//按钮状态
        // Logs every record, with tag text that tells a zero button byte apart from a non-zero
        // one.
        if (buttonInfo != 0) {
            Log.v("segdebug1", "buttonInfo1111:" + buttonInfo);
        } else {
            Log.v("segdebug1", "buttonInfo0000:" + buttonInfo);
        }
        // BCB_L takes byte 9 and BCB_H takes byte 10. Byte 11 carries the sign and dot bits for
        // number 0.
        LargeNumber0.BCB_L = data[9];
        LargeNumber0.BCB_H = data[10];
        LargeNumber0.negative = getBit(data[11], 7);
        LargeNumber0.dot[0] = getBit(data[11], 6);
        LargeNumber0.dot[1] = getBit(data[11], 5);
        LargeNumber0.dot[2] = getBit(data[11], 4);

        LargeNumber1.BCB_L = data[19];
        // Byte 20 is also the suffix byte checked after formatting, so it ends up in LargeNumber1
        // as well.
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
        // Auto range uses bit 0 of byte 27, the byte that also holds number 2's sign and dots.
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
        cd = getBit(data[16], 3);
        fc = getBit(data[16], 4);
        lux = getBit(data[16], 5);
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
        // Stored as the signed byte, not as digits, so 0x12 gives 18 and 0x95 gives -107.
        loNumber = data[26];
        Lg.d("loNumber:" + loNumber);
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
        if(data[20] == -2){
            stringLcdNumber0 = parseLcdLabelNumber(LargeNumber0, true);
        }else {
            stringLcdNumber0 = parseLcdLabelNumber2(LargeNumber0, true);
        }
        // Neither formatter in this class writes interLcdNumber, so each holder keeps whatever
        // value it had before.
        stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2, false);
        stringLcdFunction = parseSegFunction();
        stringLcdUnit = parseSegUnit();
        // Each nibble of byte 20 is one digit, and a nibble of 0x0A blanks it. A blank high nibble
        // drops both digits, and a blank low nibble drops only the second. Examples: 0x12 gives
        // "12", 0x3A gives "3", and 0xA5 gives "".
        if (data[20] != -2) {
            int low = getB4bit(data[20], 0);
            int high = getB4bit(data[20], 1);
            stringLcdNumber1 = "";
            if (high != 0x0A) {
                stringLcdNumber1 = stringLcdNumber1 + high;
                if (low != 0x0A) stringLcdNumber1 += low;
            }
            // When byte 20 is 0xFE this block is skipped, so stringLcdNumber1 and cdNumber keep
            // whatever the previous call left in them.
            cdNumber = stringLcdNumber1;
            // The suffix is appended with no separator, so " 100" and "12" give " 10012".
            stringLcdNumber0 = stringLcdNumber0 + stringLcdNumber1;
        }
        // Blanks the unit only for this device name, and only when the slider byte or the button
        // byte is zero.
        if("ms6252a".equals(deviceName) || "ms6252a".equals(deviceName)){
            if (switchInfo == 0 || buttonInfo == 0) {
                // 无计量单位
                stringLcdUnit = "";
            }
        }
    }

    private String parseLcdLabelNumber(LCDSegmentNumber n , boolean needObtainNumber){
        // Suppresses leading zeros. A zero first digit prints only if dot[0] follows it. A zero
        // second digit prints if dot[1] follows it or the first digit printed. A zero third digit
        // prints if dot[2] follows it or either of the first two printed. intges records the
        // digits printed from BCB_H. A nibble above 9 prints nothing, except in the last place
        // where it prints "0". Examples: digits 0,1,0,5 give " 105", 0,0,0,5 give " 5", and
        // 0,0,0,5 with dot[2] give " 0.5".
        Boolean needToIgnore = false;
        String number = new String();
        int mDigits[] = new int[4];
        mDigits[0] = getB4bit(n.BCB_H, 1);
        mDigits[1] = getB4bit(n.BCB_H, 0);
        mDigits[2] = getB4bit(n.BCB_L, 1);
        mDigits[3] = getB4bit(n.BCB_L, 0);

        number = number + (n.negative != 0 ? '-' : ' ');
        String intges = "";
        if (n.BCB_H != -1) {
            if (mDigits[0] <= 9 && mDigits[0] > 0) {
                intges = intges + mDigits[0];
                number = number + mDigits[0];
            } else if (mDigits[0] == 0 && n.dot[0] != 0) {
                intges = intges + "0";
                number = number + "0";
            }
        }
        if (n.dot[0] != 0)
            number = number + ".";
        if (n.BCB_H != -1) {
            if (mDigits[1] <= 9 && mDigits[1] > 0) {
                intges = intges + mDigits[1];
                number = number + mDigits[1];
            } else if (mDigits[1] == 0 && (n.dot[1] != 0 || !intges.isEmpty())) {
                intges = intges + "0";
                number = number + "0";
            }
        }
        if (n.dot[1] != 0)
            number = number + ".";
        if (n.BCB_L != -1) {
            if (mDigits[2] <= 9 && mDigits[2] > 0) {
                number = number + mDigits[2];
            } else if (mDigits[2] == 0 && (n.dot[2] != 0 || !intges.isEmpty())) {
                number = number + "0";
            }
        }
        if (n.dot[2] != 0)
            number = number + ".";
        if (n.BCB_L != -1) {
            if (mDigits[3] <= 9 && mDigits[3] >= 0) {
                number = number + mDigits[3];
            } else {
                number = number + "0";
            }
        }
        // When both BCB bytes are -18, the digits are replaced with "ADJ".
        if(n.BCB_L == -18 && n.BCB_H == -18){
            number = "ADJ";
            needToIgnore = true;
        }
        // Checked last, so two 0xFF bytes always yield "OL".
        if(n.BCB_L == -1 && n.BCB_H == -1){
            number = "OL";
        }
        return number;
    }

    /**
     * Used when byte 20 carries a suffix. The first two digits use the same zero suppression,
     * except that a zero second digit also prints "0" whenever the first nibble is non-zero. The
     * third digit always prints. The last prints only if 1 to 9. Example: digits 0,1,0,0 give
     * " 100"; digits 1,2,3,0 give " 123".
     */
    private String parseLcdLabelNumber2(LCDSegmentNumber n , boolean needObtainNumber){
        Boolean needToIgnore = false;
        String number = new String();
        int mDigits[] = new int[4];
        mDigits[0] = getB4bit(n.BCB_H, 1);
        mDigits[1] = getB4bit(n.BCB_H, 0);
        mDigits[2] = getB4bit(n.BCB_L, 1);
        mDigits[3] = getB4bit(n.BCB_L, 0);

        number = number + (n.negative != 0 ? '-' : ' ');
        if (n.BCB_H != -1) {
            if (mDigits[0] <= 9 && mDigits[0] > 0) {
                number = number + mDigits[0];
            } else if (mDigits[0] == 0 && n.dot[0] != 0) {
                number = number + "0";
            }
        }
        if (n.dot[0] != 0)
            number = number + ".";
        if (n.BCB_H != -1) {
            if (mDigits[1] <= 9 && mDigits[1] > 0) {
                number = number + mDigits[1];
            } else if (mDigits[1] == 0 && (n.dot[1] != 0 || mDigits[0] != 0)) {
                number = number + "0";
            }
        }
        if (n.dot[1] != 0)
            number = number + ".";
        if (n.BCB_L != -1) {
            if (mDigits[2] <= 9 && mDigits[2] >= 0) {
                number = number + mDigits[2];
            } else {
                number = number + "0";
            }
        }
        if (n.dot[2] != 0)
            number = number + ".";
        if (n.BCB_L != -1) {
            if (mDigits[3] <= 9 && mDigits[3] > 0) {
                number = number + mDigits[3];
            }
        }
        // Adds back the trailing zero that the block above drops when the last digit is 0, but
        // only when the third digit is also 0. Digits 0,5,0,0 give " 500", while 0,1,2,0 give "
        // 12".
        if(mDigits[3] == 0 && mDigits[2] == 0)
            number = number + "0";
        // BCB values hold sign-extended bytes, so 0xEE reads as -18
        if(n.BCB_L == -18 && n.BCB_H == -18){
            number = "ADJ";
            needToIgnore = true;
        }
        return number;
    }

    /**
     * 解析屏下方功能
     */
    private String parseSegFunction(){
        // Picks the name in priority order V, res, Hz, percent, then adds an "AC " or "DC "
        // prefix. res and Hz together give "Resistance".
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
        // Ignores cd, fc and lux. Area flags win first, then Ω or Hz with an M or k prefix, then
        // %. Example: Hz and M set give "MHz".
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
     * Hi = 1 returns the upper nibble and Hi = 0 the lower one, even for sign-extended bytes.
     */
    private int getB4bit(int data, int Hi){
        return (data >> (Hi * 4)) & 0xf;
    }
    /**
     * Returns 0 or 1 for the given bit of the byte.
     */
    private int getBit(int data, int index){
        return (data >> index) & 1;
    }
}
