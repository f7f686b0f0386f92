/*
 * Turns a meter's binary display frame into text for three number fields, a function name and a
 * unit, and unpacks its indicator bits into public 0/1 fields. parseLCDData is the only public
 * entry point. It copies the header bytes, fills the three LCDSegmentNumber holders, unpacks the
 * indicator bytes and then calls the private formatters. The formatters read only fields set
 * earlier in that same call, so the bits must be unpacked before the text is built. Results stay
 * in public fields until the next frame overwrites them.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.util.Log;

import com.solrozo.app.mastech.utils.Lg;

public class LCDSegment6612d {

    /**
     * Display numbers come from frame bytes 9-11, 19-21 and 25-27. Each triple is the low digit
     * byte, then the high digit byte, then a byte holding the sign and dot bits.
     */
    public LCDSegmentNumber LargeNumber0;
    public LCDSegmentNumber LargeNumber1;
    public LCDSegmentNumber LargeNumber2;

    /**
     * Package-private flags read by parseSegFunction and parseSegUnit; each is 0 or 1 once
     * parseLCDData has run.
     */
    int ac,dc,k1,M;
    int V,Hz,percent;
    public int c,cd,dp,f,rh,x10,td,wb;

    public int auto,manu,rel,peak,avg,max,min,minmax;
    public int loNumber,hold,vel,fc;
    int res;
    public int flow,area,slow,fast,spt,sel,leq,auto_range;
    int auto_power_off;
    public int ble;

    /**
     * Copied from bytes 3 and 6-8 as signed bytes, so values 0x80-0xFF read as negative; productId
     * alone is unsigned.
     */
    int mastech,productId,version;
    public int switchInfo,buttonInfo;


    /**
     * The _1 and _2 sets repeat the byte-15 indicator layout (c in bit 7 down to x10 in bit 0) for
     * bytes 23 and 29.
     */
    public int percent_tag,c_1,f_1,rh_1,dp_1,td_1,wb_1,x10_1;
    public int percent_tag_1,percent_tag_2;
    public int c_2,f_2,rh_2,dp_2,td_2,wb_2,x10_2;
    public int imp,ppm,cms,cfm,fpm,cmm,mil_h,knots,in_s,in_min,ft_s,ft_m,km_h,m_s,m_min,rpm,m2,ft2,lux;
    /**
     * Set only when byte 20 is not 0xFE; otherwise it keeps the previous frame's digits.
     */
    public String cdNumber;
    public String deviceName;

    public String stringLcdNumber0;
    public String stringLcdNumber1;
    public String stringLcdNumber2;
    public String stringLcdFunction;
    public String stringLcdUnit;

    /**
     * deviceName is only compared against a model name at the end of parseLCDData, where it can
     * blank the unit.
     */
    public LCDSegment6612d(String d){
        deviceName = d;
        LargeNumber0 = new LCDSegmentNumber();
        LargeNumber1 = new LCDSegmentNumber();
        LargeNumber2 = new LCDSegmentNumber();
    }

    /**
     * Renders four nibbles as a signed decimal: d[0] is the high nibble of BCB_H, and d[3] is the
     * low nibble of BCB_L. A digit of 1-9 always shows. A 0 shows if a dot follows it or if an
     * earlier digit was printed. A nibble above 9 shows nothing, except in d[3], where it prints
     * 0. Example: BCB_H 0x01, BCB_L 0x23 and dot[1] set give " 1.23".
     */
    private String parseLcdLabelNumber(LCDSegmentNumber sn, boolean bUnit){
        Boolean bADJ = false;
        int d[] = new int[4];
        String temp = new String();

        d[0] = getB4bit(sn.BCB_H, 1);
        d[1] = getB4bit(sn.BCB_H, 0);
        d[2] = getB4bit(sn.BCB_L, 1);
        d[3] = getB4bit(sn.BCB_L, 0);

        temp += ((sn.negative != 0) ? '-' : ' ');

        String leadingDigits = "";
        // BCB_H holds a sign-extended byte, so 0xFF is stored as -1. The literal cast to byte is
        // also -1, so the all-blank test matches, and a 0xFF byte prints neither of its digits.
        if(sn.BCB_H != (byte) 0xFF){//不全灭时
            if (d[0] <= 9 && d[0] > 0){
                leadingDigits += d[0];
                temp += d[0];
            }else if (d[0] == 0 && sn.dot[0] != 0){
                leadingDigits += "0";
                temp += "0";
            }
        }

        //如果是小数点的话
        if (sn.dot[0] != 0){
            temp += '.';
        }

        if(sn.BCB_H != (byte) 0xFF){//不全灭时
            if (d[1] <= 9 && d[1] > 0){
                leadingDigits += d[1];
                temp += d[1];
            }else if (d[1] == 0 && (sn.dot[1] != 0 || !leadingDigits.isEmpty())){
                leadingDigits += "0";
                temp += "0";
            }
        }
        if (sn.dot[1] != 0){
            temp += '.';
        }

        if(sn.BCB_L != (byte) 0xFF){//不全灭时
            if (d[2] <= 9 && d[2] > 0){
                temp += d[2];
            }else if (d[2] == 0 && (sn.dot[2] != 0 || !leadingDigits.isEmpty())){
                temp += "0";
            }
        }

        if (sn.dot[2] != 0){
            temp += '.';
        }
        // The last digit prints whenever its byte is lit, so an all-zero value becomes " 0" rather
        // than a bare sign.
        if(sn.BCB_L != (byte) 0xFF){//不全灭时
            if (d[3] <= 9 && d[3] >= 0){
                temp += d[3];
            }else{
                temp +="0";
            }
        }

        // These checks run last and replace any digits built above: both bytes 0xEE give "ADJ",
        // and both 0xFF give "OL".
        if (sn.BCB_L == (byte) 0xEE && sn.BCB_H == (byte) 0xEE){
            bADJ = true;
            temp = "ADJ";
        }

        if(sn.BCB_L == (byte) 0xFF && sn.BCB_H == (byte) 0xFF){
            temp = "OL";
        }

        return temp;
    }

    /**
     * Used when frame byte 20 is not 0xFE. It prints d[2] whenever BCB_L is lit, printing nibbles
     * above 9 as 0. It prints d[3] only for 1-9, adds a 0 when d[2] and d[3] are both 0, and has
     * no "OL" case. With 0x12, 0x34 and dot[2] set it returns " 123.4".
     */
    private String parseLcdLabelNumber2(LCDSegmentNumber sn, boolean bUnit){
        Boolean bADJ = false;
        int d[] = new int[4];
        String temp = new String();

        d[0] = getB4bit(sn.BCB_H, 1);
        d[1] = getB4bit(sn.BCB_H, 0);
        d[2] = getB4bit(sn.BCB_L, 1);
        d[3] = getB4bit(sn.BCB_L, 0);

        temp += ((sn.negative != 0) ? '-' : ' ');

        if(sn.BCB_H != (byte) 0xFF){
            if (d[0] <= 9 && d[0] > 0){
                temp += d[0];
            }else if (d[0] == 0 && sn.dot[0] != 0){
                temp += "0";
            }
        }

        //如果是小数点的话
        if (sn.dot[0] != 0){
            temp += '.';
        }
        if(sn.BCB_H != (byte) 0xFF){//不全灭时
            if (d[1] <= 9 && d[1] > 0){
                temp += d[1];
            }else if (d[1] == 0 && (sn.dot[1] != 0 || d[0] != 0)){
                temp += "0";
            }
        }
        if (sn.dot[1] != 0){
            temp += '.';
        }
        if(sn.BCB_L != (byte) 0xFF){//不全灭时
            if (d[2] <= 9 && d[2] >= 0){
                temp += d[2];
            }else{
                temp += "0";
            }
        }
        if (sn.dot[2] != 0){
            temp += '.';
        }
        if(sn.BCB_L != (byte) 0xFF){//不全灭时
            if (d[3] <= 9 && d[3] > 0){
                temp += d[3];
            }
        }
        if (d[3] == 0 && d[2] == 0){
            temp += "0";
        }
        if (sn.BCB_L == (byte) 0xEE && sn.BCB_H == (byte) 0xEE){
            bADJ = true;
            temp = "ADJ";
        }
        return temp;
    }

    /**
     * The function is chosen in the order voltage, resistance, frequency, duty cycle. "AC " is
     * then prefixed when ac is set, otherwise "DC " when dc is set, so V plus ac gives "AC
     * Voltage". With no function bit the result is empty, or just "AC " when only ac is set.
     */
    private String parseSegFunction(){
        String ss = new String();
        if (V != 0)
            ss = "Voltage";
        else if (res != 0)
            ss = "Resistance";
        else if (Hz != 0)
            ss = "Frequency";
        else if (percent != 0)
            ss = "Duty Cycle";
        if (ac != 0){
            ss = "AC " + ss;
        }else if (dc != 0){
            ss = "DC " + ss;
        }
        return ss;
    }

    /**
     * Area units take priority, then resistance or frequency with an optional "M" or "k" prefix (M
     * wins if both are set), then "%". Examples: res with k1 gives "kΩ", and Hz with M gives
     * "MHz". If res and Hz are both set, the Ω unit is used.
     */
    private String parseSegUnit(){
        String ss = "";
        if (ft2 != 0){
            ss = "ft\u00b2";
        }else if (m2 != 0){
            ss = "m\u00b2";
        }else if (res != 0 || Hz != 0){
            if (M != 0){
                ss = "M";
            }else if (k1 != 0){
                ss = "k";
            }
            if (res != 0){
                ss += "\u03a9";
            }else{
                ss += "Hz";
            }
        } else if (percent != 0){
            ss = "%";
        }
        return ss;
    }
    /**
     * Returns nibble nibbleIndex, 0 for low and 1 for high. Example: 138 is 0x8A, so nibble 0 is 10
     * and nibble 1 is 8. Bytes arrive sign-extended, but the mask keeps only four bits.
     */
    private int getB4bit(int value, int nibbleIndex){
        return (value >> nibbleIndex*4) & 0x0F;
    }
    /**
     * Returns 0 or 1. Bits 0-7 of a sign-extended byte match the original byte, so bit 7 of 0x80
     * reads 1.
     */
    private int getBit(int value, int bitIndex){
        return (value >> bitIndex) & 0x01;
    }

    /**
     * The frame must hold at least 30 bytes, since indices up to 29 are read; a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public void parseLCDData(byte[] b){
        mastech = b[3];
        // Masking stops sign extension: 0x12 0x34 gives 4660, and 0x80 0x00 gives 32768 rather
        // than a negative value.
        productId = ((b[4] & 0xff) << 8) + (b[5] & 0xff);
        version = b[6];
        switchInfo = b[7];
        buttonInfo = b[8];
        if(buttonInfo != 0) {
            Log.v("hacktao1", "buttonInfo1111:" + buttonInfo);
        }else {
            Log.v("hacktao1", "buttonInfo0000:" + buttonInfo);
        }

        // The flag byte holds the sign in bit 7 and the dots after d[0], d[1] and d[2] in bits 6,
        // 5 and 4.
        LargeNumber0.BCB_L = b[9];
        LargeNumber0.BCB_H = b[10];
        LargeNumber0.negative = getBit(b[11], 7);
        LargeNumber0.dot[0] = getBit(b[11], 6);
        LargeNumber0.dot[1] = getBit(b[11], 5);
        LargeNumber0.dot[2] = getBit(b[11], 4);

        // stringLcdNumber1 is built directly from byte 20 further down, not from these fields.
        LargeNumber1.BCB_L = b[19];
        LargeNumber1.BCB_H = b[20];
        LargeNumber1.negative = getBit(b[21], 7);
        LargeNumber1.dot[0] = getBit(b[21], 6);
        LargeNumber1.dot[1] = getBit(b[21], 5);
        LargeNumber1.dot[2] = getBit(b[21], 4);

        LargeNumber2.BCB_L = b[25];
        LargeNumber2.BCB_H = b[26];
        LargeNumber2.negative = getBit(b[27], 7);
        LargeNumber2.dot[0] = getBit(b[27], 6);
        LargeNumber2.dot[1] = getBit(b[27], 5);
        LargeNumber2.dot[2] = getBit(b[27], 4);

        // This shares byte 27 with LargeNumber2's sign and dot bits in bits 7-4.
        auto_range = getBit(b[27], 0);

        auto = getBit(b[12], 7);
        manu = getBit(b[12], 6);
        rel = getBit(b[12], 5);
        peak = getBit(b[12], 4);
        avg = getBit(b[12], 3);
        max = getBit(b[12], 2);
        min = getBit(b[12], 1);
        minmax = getBit(b[12], 0);

        hold = getBit(b[13], 7);
        ac = getBit(b[13], 6);
        V = getBit(b[13], 5);
        k1 = getBit(b[13], 4);
        M = getBit(b[13], 3);
        res = getBit(b[13], 2);
        Hz = getBit(b[13], 1);
        percent = getBit(b[13], 0);

        vel = getBit(b[14], 0);
        flow = getBit(b[14], 1);
        area = getBit(b[14], 2);
        slow = getBit(b[14], 3);
        fast = getBit(b[14], 4);
        spt = getBit(b[14], 5);
        sel = getBit(b[14], 6);
        leq = getBit(b[14], 7);

        c = getBit(b[15], 7);
        f = getBit(b[15], 6);
        rh = getBit(b[15], 5);
        percent_tag = getBit(b[15], 4);
        dp = getBit(b[15], 3);
        td = getBit(b[15], 2);
        wb = getBit(b[15], 1);
        x10 = getBit(b[15], 0);

        cd = getBit(b[16], 3);
        fc = getBit(b[16], 4);
        lux = getBit(b[16], 5);
        ft2 = getBit(b[16], 6);
        m2 = getBit(b[16], 7);

        rpm = getBit(b[17], 7);
        m_min = getBit(b[17], 6);
        m_s = getBit(b[17], 5);
        km_h = getBit(b[17], 4);
        ft_m = getBit(b[17], 3);
        ft_s = getBit(b[17], 2);
        in_min = getBit(b[17], 1);
        in_s = getBit(b[17], 0);

        knots = getBit(b[18], 7);
        mil_h = getBit(b[18], 6);
        cmm = getBit(b[18], 5);
        fpm = getBit(b[18], 4);
        cfm = getBit(b[18], 3);
        cms = getBit(b[18], 2);
        imp = getBit(b[18], 1);
        ppm = getBit(b[18], 0);

        c_1 = getBit(b[23], 7);
        f_1 = getBit(b[23], 6);
        rh_1 = getBit(b[23], 5);
        percent_tag_1 = getBit(b[23], 4);
        dp_1 = getBit(b[23], 3);
        td_1 = getBit(b[23], 2);
        wb_1 = getBit(b[23], 1);
        x10_1 = getBit(b[23], 0);
        // This is the same byte as LargeNumber2.BCB_H, stored sign-extended.
        loNumber = b[26];
        Lg.d("loNumber:" + loNumber);

        c_2 = getBit(b[29], 7);
        f_2 = getBit(b[29], 6);
        rh_2 = getBit(b[29], 5);
        percent_tag_2 = getBit(b[29], 4);
        dp_2 = getBit(b[29], 3);
        td_2 = getBit(b[29], 2);
        wb_2 = getBit(b[29], 1);
        x10_2 = getBit(b[29], 0);

        // Byte 20 is LargeNumber1's high digit byte. The value 0xFE selects the leading-zero
        // parser; any other value selects parseLcdLabelNumber2 and the extra digits appended
        // below.
        if (b[20] == (byte)0xFE){
            stringLcdNumber0 = parseLcdLabelNumber(LargeNumber0, true);
        }else {
            stringLcdNumber0 = parseLcdLabelNumber2(LargeNumber0, true);
        }

        stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2, false);

        // These calls must follow the unpacking above, since both formatters read those fields.
        stringLcdFunction = parseSegFunction();
        stringLcdUnit = parseSegUnit();

        if(b[20] !=(byte)0xFE){
            // A nibble of 0x0A means blank: 0x12 gives "12" and 0x3A gives "3". A high nibble of
            // 0x0A blanks both digits, so 0xA5 gives "".
            int segCDLow = getB4bit(b[20], 0);
            int segCDHigh = getB4bit(b[20], 1);
            if(segCDHigh != 0x0a){
                stringLcdNumber1 ="";
                stringLcdNumber1 += segCDHigh;
                if(segCDLow != 0x0a){
                    stringLcdNumber1 += segCDLow;
                }
            }else{
                stringLcdNumber1 = "";
            }
            cdNumber = stringLcdNumber1;
            // This appends to the parseLcdLabelNumber2 result, so " 5" with byte 20 set to 0x12
            // becomes " 512".
            stringLcdNumber0 += stringLcdNumber1;
        }

        // This runs after parseSegUnit so that it overrides it: for this model the unit is empty
        // whenever either info byte is 0.
        if (("ms6252a".equals(deviceName) || "ms6252a".equals(deviceName)) && (switchInfo == 0 || buttonInfo == 0)) {
            stringLcdUnit = "";
        }

    }

}
