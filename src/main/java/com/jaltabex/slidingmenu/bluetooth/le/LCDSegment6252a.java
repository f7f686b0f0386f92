/*
 * Decodes one raw Bluetooth LE display frame from a meter into decimal flags, three four-digit
 * readings and display strings. parseLCDData copies header bytes, digit bytes and indicator bits
 * into the public fields. It then derives the reading strings, the function label and the unit
 * label from those fields, so every value reflects only the most recent frame. The three
 * LCDSegmentNumber objects are allocated once and overwritten in place on every parse. getBit and
 * getNibble do all the bit extraction.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.util.Log;

public class LCDSegment6252a {

    public String deviceName;
    /**
     * Rendered with its leading sign character kept; the other two readings are re-rendered
     * through Double, which drops it.
     */
    public LCDSegmentNumber LargeNumber0;
    public LCDSegmentNumber LargeNumber1;
    public LCDSegmentNumber LargeNumber2;

    /**
     * Raw signed byte values; a received 0xFF is stored as -1.
     */
    public int buttonInfo;
    public int switchInfo;

    /**
     * Header values from bytes 3 to 6, set by each parse but not read anywhere in the shown code.
     */
    int mastech;
    int productId;
    int version;

    int auto_power_off;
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
    int k1; // kilo prefix
    int M; // mega prefix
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


    public int percent_tag;

    public int dp;
    public int td;
    public int wb;

    public int x10;//x10
    public int ft2;
    public int m2;
    public int rpm;
    public int m_min;
    public int m_s;
    public int km_h;
    public int ft_m;
    public int ft_s;
    public int in_min;
    public int in_s;

    public int knots;
    public int mil_h;
    public int cmm;
    public int fpm;
    public int cfm;
    public int cms;
    public int imp;
    public int ppm;

    /**
     * The _1 flags come from frame byte 23 and the _2 flags from byte 29, using the same bit
     * layout as the unsuffixed flags in byte 15.
     */
    public int percent_tag_1;

    public int dp_1;
    public int td_1;
    public int wb_1;
    public int x10_1;
    public int c_1;
    public int f_1;
    public int rh_1;
    public int percent_tag_2;
    public int dp_2;
    public int td_2;
    public int wb_2;
    public int x10_2;
    public int c_2;
    public int f_2;
    public int rh_2;

    public int c;
    public int f;
    public int rh;
    public int ble;


    /**
     * Recomputed at the end of every parseLCDData call; null until the first call.
     */
    public String stringLcdNumber0;
    public String stringLcdNumber1;
    public String stringLcdNumber2;
    public String stringLcdUnit;
    public String stringLcdFunction;

    /**
     * The name is kept because parseLCDData compares it when deciding whether to blank the unit.
     */
    public LCDSegment6252a(String name) {
        deviceName = name;
        LargeNumber0 = new LCDSegmentNumber();
        LargeNumber1 = new LCDSegmentNumber();
        LargeNumber2 = new LCDSegmentNumber();
    }

    // parse function
    public void parseLCDData(byte[] lcd) {
        // The frame must hold at least 30 bytes, since indices up to 29 are read. Bytes are
        // signed, so a raw 0xFF arrives here as -1.
        mastech = lcd[3];
        // The masks undo sign extension before the two bytes are combined high byte first, so
        // bytes 1 and 0x80 give 256 + 128 = 384 rather than 256 - 128.
        productId = (lcd[4] & 0xff) * 256 + (lcd[5] & 0xff);
        version = lcd[6];
        switchInfo = lcd[7];
        buttonInfo = lcd[8];
        // Logs only when the button byte is not 0xFF.
        if (buttonInfo != -1) {
            Log.v("hacktao1", "buttonInfo:" + buttonInfo);
        }

        // BCB_H holds the two high digits and BCB_L the two low digits, one per nibble. Bit 7 of
        // the flag byte is the sign and bits 6, 5 and 4 are the decimal points after digits one,
        // two and three.
        LargeNumber0.BCB_L = lcd[9];
        LargeNumber0.BCB_H = lcd[10];
        LargeNumber0.negative = getBit(lcd[11], 7);
        for (int Index = 0; Index < 3; Index++) {
            LargeNumber0.dot[Index] = getBit(lcd[11], 6 - Index);
        }
        LargeNumber1.BCB_L = lcd[19];
        LargeNumber1.BCB_H = lcd[20];
        LargeNumber1.negative = getBit(lcd[21], 7);
        for (int Index = 0; Index < 3; Index++) {
            LargeNumber1.dot[Index] = getBit(lcd[21], 6 - Index);
        }
        LargeNumber2.BCB_L = lcd[25];
        LargeNumber2.BCB_H = lcd[26];
        LargeNumber2.negative = getBit(lcd[27], 7);
        for (int Index = 0; Index < 3; Index++) {
            LargeNumber2.dot[Index] = getBit(lcd[27], 6 - Index);
        }
        // Shares byte 27 with LargeNumber2's sign and decimal-point bits, using its lowest bit.
        auto_range = getBit(lcd[27], 0);

        auto = getBit(lcd[12], 7);
        manu = getBit(lcd[12], 6);
        rel = getBit(lcd[12], 5);
        peak = getBit(lcd[12], 4);
        avg = getBit(lcd[12], 3);
        max = getBit(lcd[12], 2);
        min = getBit(lcd[12], 1);
        minmax = getBit(lcd[12], 0);

        hold = getBit(lcd[13], 7);
        ac = getBit(lcd[13], 6);
        V = getBit(lcd[13], 5);
        k1 = getBit(lcd[13], 4);
        M = getBit(lcd[13], 3);
        res = getBit(lcd[13], 2);
        Hz = getBit(lcd[13], 1);
        percent = getBit(lcd[13], 0);

        vel = getBit(lcd[14], 0);
        flow = getBit(lcd[14], 1);
        area = getBit(lcd[14], 2);
        slow = getBit(lcd[14], 3);
        fast = getBit(lcd[14], 4);
        spt = getBit(lcd[14], 5);
        sel = getBit(lcd[14], 6);
        leq = getBit(lcd[14], 7);

        c = getBit(lcd[15], 7);
        f = getBit(lcd[15], 6);
        rh = getBit(lcd[15], 5);
        percent_tag = getBit(lcd[15], 4);
        dp = getBit(lcd[15], 3);
        td = getBit(lcd[15], 2);
        wb = getBit(lcd[15], 1);
        x10 = getBit(lcd[15], 0);

        ft2 = getBit(lcd[16], 6);
        m2 = getBit(lcd[16], 7);

        rpm = getBit(lcd[17], 7);
        m_min = getBit(lcd[17], 6);
        m_s = getBit(lcd[17], 5);
        km_h = getBit(lcd[17], 4);
        ft_m = getBit(lcd[17], 3);
        ft_s = getBit(lcd[17], 2);
        in_min = getBit(lcd[17], 1);
        in_s = getBit(lcd[17], 0);

        knots = getBit(lcd[18], 7);
        mil_h = getBit(lcd[18], 6);
        cmm = getBit(lcd[18], 5);
        fpm = getBit(lcd[18], 4);
        cfm = getBit(lcd[18], 3);
        cms = getBit(lcd[18], 2);
        imp = getBit(lcd[18], 1);
        ppm = getBit(lcd[18], 0);

        c_1 = getBit(lcd[23], 7);
        f_1 = getBit(lcd[23], 6);
        rh_1 = getBit(lcd[23], 5);
        percent_tag_1 = getBit(lcd[23], 4);
        dp_1 = getBit(lcd[23], 3);
        td_1 = getBit(lcd[23], 2);
        wb_1 = getBit(lcd[23], 1);
        x10_1 = getBit(lcd[23], 0);

        c_2 = getBit(lcd[29], 7);
        f_2 = getBit(lcd[29], 6);
        rh_2 = getBit(lcd[29], 5);
        percent_tag_2 = getBit(lcd[29], 4);
        dp_2 = getBit(lcd[29], 3);
        td_2 = getBit(lcd[29], 2);
        wb_2 = getBit(lcd[29], 1);
        x10_2 = getBit(lcd[29], 0);

        // Must run after all the flag bits are extracted. The unit override below must follow
        // parseSegUnit or it would be overwritten.
        stringLcdNumber0 = parseLcdLabelNumber(LargeNumber0, true);
        stringLcdNumber1 = parseLcdLabelNumber(LargeNumber1, false);
        stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2, false);

        stringLcdFunction = parseSegFunction();
        stringLcdUnit = parseSegUnit();

        if ("ms6252a".equals(deviceName) || "ms6252a".equals(deviceName)) {
            // For that device name the unit is cleared whenever either the switch byte or the
            // button byte is zero.
            if (switchInfo == 0 || buttonInfo == 0) {
                stringLcdUnit = "";
            }
        }

    }

    /**
     * Builds a sign character followed by four digits with optional decimal points. It also stores
     * the numeric value in label.interLcdNumber, or 0.0 when the reading is invalid. For example,
     * BCB_H 0x12, BCB_L 0x34 and dot[1] give " 12.34", which becomes 12.34.
     */
    private String parseLcdLabelNumber(LCDSegmentNumber label, boolean isAdd0) {
        Boolean invalidStringlongValue = false;
        String stringValue = new String();
        int[] digit = new int[4];
        Double interDigit = 0.00d;
        digit[0] = getNibble(label.BCB_H, 1);
        digit[1] = getNibble(label.BCB_H, 0);
        digit[2] = getNibble(label.BCB_L, 1);
        digit[3] = getNibble(label.BCB_L, 0);
        // The sign slot is always present, so a positive reading starts with a space that
        // Double.valueOf tolerates.
        stringValue += label.negative == 0 ? ' ' : '-';
        // The else binds to the inner if. When BCB_H is -1 the high digit is skipped entirely
        // rather than replaced by "0", and the same holds for the other three digits.
        if (label.BCB_H != -1)
        if (digit[0] <= 9 && digit[0] >= 0) {
            stringValue += digit[0];
        } else {
            // Nibbles 10 to 15 are shown as 0.
            stringValue += "0";
        }
        int dots = 0;
        if (label.dot[0] != 0) {
            stringValue += ".";
            dots++;
        }
        if (label.BCB_H != -1)
        if (digit[1] <= 9 && digit[1] >= 0) {
            stringValue += digit[1];
        } else {
            stringValue += "0";
        }
        if (label.dot[1] != 0) {
            stringValue += ".";
            dots++;
        }
        if (label.BCB_L != -1)
        if (digit[2] <= 9 && digit[2] >= 0) {
            stringValue += digit[2];
        } else {
            stringValue += "0";
        }
        if (label.dot[2] != 0) {
            stringValue += ".";
            dots++;
        }
        if (label.BCB_L != -1)
        if (digit[3] <= 9 && digit[3] >= 0) {
            stringValue += digit[3];
        } else {
            stringValue += "0";
        }

        // 0xFF in both digit bytes marks the reading as "EF" with value 0.0.
        if (label.BCB_L == -1 && label.BCB_H == -1) {
            stringValue = "EF";
            invalidStringlongValue = true;
        }
        if (stringValue.equals(".")) {
            stringValue = "0.L";
            invalidStringlongValue = true;
        }
        // More than one decimal point cannot be parsed as a number, so the reading becomes "00.00"
        // with value 0.0.
        if (dots > 1)
        {
            invalidStringlongValue = true;
            stringValue = "00.00";
        }
        if (invalidStringlongValue) {
            interDigit = 0.0d;
        } else {
            interDigit = Double.valueOf(stringValue);
            // Readings other than the first are normalised through Double, so " 01.20" becomes
            // "1.2".
            if (!isAdd0) stringValue = "" + interDigit;
        }
        label.interLcdNumber = interDigit;
        return stringValue;
    }

    /**
     * The first flag set in the order voltage, resistance, frequency, duty cycle wins. An AC or DC
     * prefix is then added, with AC taking precedence.
     */
    private String parseSegFunction() {
        String functionStr = "";
        if (V != 0) {  //  voltage
            functionStr = "Voltage";
        } else if (res != 0) {  // resistance
            functionStr = "Resistance";
        } else if (Hz != 0) {  // frequency
            functionStr = "Frequency";
        } else if (percent != 0) {  // duty cycle
            functionStr = "Duty Cycle";
        }
        if (ac != 0) {  // AC
            functionStr = ("AC ") + functionStr;
        }
        else if (dc != 0) {  // DC
            functionStr = ("DC ") + functionStr;
        }
        return functionStr;
    }

    /**
     * Area units win over everything else, with ft² checked before m². Resistance and frequency
     * take an optional prefix where M beats k, so res with k1 gives "kΩ".
     */
    private String parseSegUnit() {
        String UnitStr = "";
        if (ft2 != 0) {  // ft square
            UnitStr = "ft²";
        } else if (m2 != 0) {  // m square
            UnitStr = "m²";
        } else if (res != 0 || Hz != 0) {
            if (M != 0) {  // M
                UnitStr = ("M");
            } else if (k1 != 0) {  // k
                UnitStr = ("k");
            }
            if (res != 0) {  // ohm
                UnitStr = (UnitStr + "Ω");
            } else {  // Hz
                UnitStr = (UnitStr + ("Hz"));
            }
        } else if (percent != 0) {  // %
            UnitStr = ("%");
        }
        return UnitStr;
    }

    // Utility function
    private int getNibble(int b, int nibbleIndex) {
        // Shifts the wanted nibble down and masks it, so nibble 1 of 0x34 is 3. Sign extension of
        // negative bytes is removed by the mask.
        return ((0x0F) & (b >> (4 * nibbleIndex)));
    }

    /**
     * Works for bits 0 to 7 of a signed byte, because sign extension affects only higher bits.
     */
    private int getBit(int b, int bitIndex) {
        return ((0x01) & (b >> (bitIndex)));
    }
}
