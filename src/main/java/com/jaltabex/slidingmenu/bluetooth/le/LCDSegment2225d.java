/*
 * Turns one raw display frame from a multimeter into text and flag fields that callers read
 * straight from the public members. parseLCDData copies fixed byte offsets into three
 * LCDSegmentNumber digit groups and many 0/1 indicator fields, then builds number, function and
 * unit strings from them. The string builders read those indicator fields rather than the frame,
 * so they only give meaningful results after the bit extraction steps of the same call. Each call
 * overwrites the fields left by the previous frame, so an instance reflects only the latest frame
 * parsed.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import com.jaltabex.slidingmenu.utils.DataUtil;

import java.util.Arrays;

public class LCDSegment2225d {

    public String deviceName;
    /**
     * Main reading, decoded from bytes 9 to 11; LargeNumber1 and LargeNumber2 hold the secondary
     * readings from bytes 19 to 21 and 25 to 27.
     */
    LCDSegmentNumber LargeNumber;
    public LCDSegmentNumber LargeNumber1;
    public LCDSegmentNumber LargeNumber2;
    /**
     * Numeric value of stringLcdNumber, or 0.0 when that string does not parse as a number, such
     * as "----" or "EF".
     */
    public double interLcdNumber;
    public String stringLcdFunction;
    public String stringLcdNumber;
    public String stringLcdNumber1;
    public String stringLcdNumber2;
    public String stringLcdUnit;
    public String stringLcdUnit1;
    public String stringLcdUnit2;
    int mastech;
    int productId;
    int version;
    public int switchInfo;
    public int buttonInfo;
    /**
     * Each indicator field from here on holds 0 or 1, as returned by getBit for a single bit of
     * the frame.
     */
    public int low_battery;
    int dc, ac;
    int V;
    public int A;
    int res;
    public int F;
    int Hz;
    int percent;
    public int diode;
    int C0, F0;
    int ncv_non_contact_voltage_detection;
    public int rec;
    public int speaker;
    public int n;
    public int u1;
    public int m1;
    int M;
    int k1;
    public int max;
    public int min;
    public int minmax;
    public int auto_range;
    int auto_power_off;
    public int hold;
    public int REL;
    public int peak, phase, cos, thd, degree_ring;
    public int max1, min1;
    public int max2, min2;
    int usb, apo, hFE;
    public int ble, inrush;
    int w, kw, va;

    public int hrWava;
    public int hfWava;
    public int hWava;

    /**
     * deviceName is only consulted at the end of parseLCDData, to decide whether a zero switch or
     * button byte means power off.
     */
    public LCDSegment2225d(String deviceName) {
        this.deviceName = deviceName;

        LargeNumber = new LCDSegmentNumber();
        LargeNumber1 = new LCDSegmentNumber();
        LargeNumber2 = new LCDSegmentNumber();
    }

    /**
     * The frame must hold at least 30 bytes, since index 29 is read; a shorter array throws
     * ArrayIndexOutOfBoundsException partway through, leaving fields from this frame and the
     * previous one mixed. Bytes 0 to 2 are not read.
     */
    public void parseLCDData(byte[] LCD) {
        mastech = LCD[3];
        // Bytes are masked to unsigned before combining. For example, LCD[4]=0x22 and LCD[5]=0x25
        // give 0x2225 = 8741.
        productId = ((LCD[4] & 0xff) << 8) + (LCD[5] & 0xff);
        version = LCD[6];
        //0:power off
        switchInfo = LCD[7];
        buttonInfo = LCD[8];

        LargeNumber.BCB_L = LCD[9];
        LargeNumber.BCB_H = LCD[10];

        // Byte 11 holds the sign, the three decimal point flags and the max/min/auto-range flags
        // of the main reading; dot[i] places a point after digit i.
        Byte LCD11 = LCD[11];
        LargeNumber.negative = getBit(LCD11, 7);
        LargeNumber.dot[0] = getBit(LCD11, 6);
        LargeNumber.dot[1] = getBit(LCD11, 5);
        LargeNumber.dot[2] = getBit(LCD11, 4);
        max = getBit(LCD11, 3);
        min = getBit(LCD11, 2);
        minmax = getBit(LCD11, 1);
        auto_range = getBit(LCD11, 0);

        LargeNumber1.BCB_L = LCD[19];
        LargeNumber1.BCB_H = LCD[20];
        Byte LCD21 = LCD[21];
        LargeNumber1.negative = getBit(LCD21, 7);
        LargeNumber1.dot[0] = getBit(LCD21, 6);
        LargeNumber1.dot[1] = getBit(LCD21, 5);
        LargeNumber1.dot[2] = getBit(LCD21, 4);
        max1 = getBit(LCD21, 3);
        min1 = getBit(LCD21, 2);

        LargeNumber2.BCB_L = LCD[25];
        LargeNumber2.BCB_H = LCD[26];
        Byte LCD27 = LCD[27];
        LargeNumber2.negative = getBit(LCD27, 7);
        LargeNumber2.dot[0] = getBit(LCD27, 6);
        LargeNumber2.dot[1] = getBit(LCD27, 5);
        LargeNumber2.dot[2] = getBit(LCD27, 4);
        max2 = getBit(LCD27, 3);
        min2 = getBit(LCD27, 2);

        // The flags of bytes 12 to 16 and 24 must be set before the string builders run, because
        // parseLcdLabelNumberMain, parseSegFunction, parseSegUnit and subMeterData1 read these
        // fields instead of the frame.
        Byte LCD12 = LCD[12];
        low_battery = getBit(LCD12, 7);
        diode = getBit(LCD12, 6);
        speaker = getBit(LCD12, 5);
        rec = getBit(LCD12, 5);
        n = getBit(LCD12, 4);
        u1 = getBit(LCD12, 3);
        m1 = getBit(LCD12, 2);
        F = getBit(LCD12, 1);
        A = getBit(LCD12, 0);

        Byte LCD13 = LCD[13];
        dc = getBit(LCD13, 7);
        ac = getBit(LCD13, 6);
        V = getBit(LCD13, 5);
        k1 = getBit(LCD13, 4);
        M = getBit(LCD13, 3);
        res = getBit(LCD13, 2);
        Hz = getBit(LCD13, 1);
        percent = getBit(LCD13, 0);

        Byte LCD14 = LCD[14];
        hold = getBit(LCD14, 7);
        ncv_non_contact_voltage_detection = getBit(LCD14, 6);
        C0 = getBit(LCD14, 5);
        F0 = getBit(LCD14, 4);
        usb = getBit(LCD14, 3);
        REL = getBit(LCD14, 2);
        apo = getBit(LCD14, 1);
        hFE = getBit(LCD14, 0);

        Byte LCD15 = LCD[15];
        w = getBit(LCD15, 0);
        inrush = getBit(LCD15, 3);
        va = getBit(LCD15, 2);

        Byte LCD16 = LCD[16];
        phase = getBit(LCD16, 6);
        peak = getBit(LCD16, 7);
        cos = getBit(LCD16, 4);
        thd = getBit(LCD16, 1);
        degree_ring = getBit(LCD16, 0);

        // Only bits 7, 6 and 0 of byte 24 are used here; parseSetUnit3 later reads bits 5 to 1 of
        // the same byte for the secondary unit, so the two uses do not overlap.
        Byte LCD24 = LCD[24];
        hrWava = getBit(LCD24, 7);
        hfWava = getBit(LCD24, 6);
        hWava = getBit(LCD24, 0);

        stringLcdNumber = parseLcdLabelNumberMain(LargeNumber);
        stringLcdFunction = parseSegFunction();
        stringLcdUnit = parseSegUnit();

        //将读取到的数字转为double型
        try {
            // Double.valueOf ignores the leading space written for a positive sign, so " 01.23"
            // gives 1.23, and a leading '-' gives a negative value.
            interLcdNumber = Double.valueOf(stringLcdNumber);
        } catch (Exception e) {
            interLcdNumber = 0.0;
            // " ." (both digit bytes 0xFF and one dot lit) is shown as "0.L", as
            // parseLcdLabelNumberMain already returns it.
            if (stringLcdNumber.equals(" ."))
                stringLcdNumber = "0.L";
        }

        // The secondary reading goes through the same sentinel checks as the main one, then
        // subMeterData1 wraps it with the H, R or F markers.
        stringLcdNumber1 = parseLcdLabelNumberMain(LargeNumber1);
        stringLcdNumber1 = subMeterData1(stringLcdNumber1);
        stringLcdUnit1 = parseSegUnit1(LCD[22]) + parseSegUnit2(LCD[23]) + parseSetUnit3(LCD[24]);

        // The third reading uses parseLcdLabelNumber, which lacks the "----", "EF" and "SplashEF"
        // cases.
        stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2);
        // Byte 28 is tried first and byte 29 only when none of the checked bits of byte 28 is set,
        // so at most one of the two bytes names the unit.
        stringLcdUnit2 = parseSegUnit1(LCD[28]);
        if (stringLcdUnit2.length() == 0)
            stringLcdUnit2 = parseSegUnit2(LCD[29]);

        // Runs last so that, for these two device names, a zero switch or button byte overrides
        // the function and unit already built; the number strings are left as parsed.
        if ("ms2225d".equals(deviceName) || "ms2225a".equals(deviceName)) {
            if (switchInfo == 0 || buttonInfo == 0) {
                stringLcdUnit = "";
                stringLcdFunction = "poweroff";
            }
        }
    }

    /**
     * Builds up to four digits from the two digit bytes, high nibble of BCB_H first, with a sign
     * character in front and a '.' after each digit whose dot flag is set. For example BCB_H=0x01,
     * BCB_L=0x23, dot[1]=1 and a clear sign give " 01.23". A nibble above 9 prints as '0', and a
     * byte equal to -1 drops both of its digits.
     */
    private String parseLcdLabelNumberMain(LCDSegmentNumber segNumber) {
        // Both digit bytes equal to -18 return "----" at once, before any digit or dot is added.
        if (segNumber.BCB_H == -18 && segNumber.BCB_L == -18)
            return "----";

        int dotCount = 0;
        Boolean isError = false;
        int[] mDigit = new int[4];
        String rtn = new String();
        mDigit[0] = getB4bit(segNumber.BCB_H, 1);
        mDigit[1] = getB4bit(segNumber.BCB_H, 0);
        mDigit[2] = getB4bit(segNumber.BCB_L, 1);
        mDigit[3] = getB4bit(segNumber.BCB_L, 0);

        rtn = rtn + ((segNumber.negative != 0) ? '-' : ' ');

        if (segNumber.BCB_H != -1) {
            if (mDigit[0] <= 9 && mDigit[0] >= 0)
                rtn = rtn + mDigit[0];
            else
                rtn = rtn + '0';
        }
        if (segNumber.dot[0] != 0) {
            rtn = rtn + '.';
            dotCount++;
        }
        if (segNumber.BCB_H != -1) {
            if (mDigit[1] <= 9 && mDigit[1] >= 0)
                rtn = rtn + mDigit[1];
            else
                rtn = rtn + '0';
        }
        if (segNumber.dot[1] != 0) {
            rtn = rtn + '.';
            dotCount++;
        }
        if (segNumber.BCB_L != -1) {
            if (mDigit[2] <= 9 && mDigit[2] >= 0)
                rtn = rtn + mDigit[2];
            else
                rtn = rtn + '0';
        }
        if (segNumber.dot[2] != 0) {
            rtn = rtn + '.';
            dotCount++;
        }
        if (segNumber.BCB_L != -1) {
            if (mDigit[3] <= 9 && mDigit[3] >= 0)
                rtn = rtn + mDigit[3];
            else
                rtn = rtn + '0';
        }

        // These special readings replace the digits built above, and the first matching branch
        // wins. The NCV cases need the flag from byte 14; the last one prints one dash per unit of
        // BCB_H, so BCB_H=3 gives "---".
        if (segNumber.BCB_L == -1 && segNumber.BCB_H == -1 && ncv_non_contact_voltage_detection != 0) {
            isError = true;
            rtn = "EF";
        } else if (segNumber.BCB_L == 0x00 && segNumber.BCB_H == 0x00 && ncv_non_contact_voltage_detection != 0) {
            isError = true;
            rtn = "EF";
        } else if (segNumber.BCB_H == 0x00 && (segNumber.BCB_L == -1 || segNumber.BCB_L == 0xFF)) {
            isError = true;
            rtn = "SplashEF";
        } else if (segNumber.BCB_L == 0 && segNumber.BCB_H > 0 && ncv_non_contact_voltage_detection != 0) {
            rtn = "";
            for (int i = 0; i < segNumber.BCB_H; i++)
                rtn = rtn + "-";
            isError = true;
        }

        // Only the sign character and one dot remain when both bytes are -1, one dot is lit and
        // the NCV flag is clear.
        if (rtn.equals(" .")) {
            isError = true;
            rtn = "0.L";
        }

        // More than one lit dot overrides every earlier result here, including "EF" and
        // "SplashEF".
        if (dotCount > 1) {
            isError = true;
            rtn = "00.00";
        }
        return rtn;
    }


    /**
     * Same digit and dot assembly as parseLcdLabelNumberMain, without the sentinel byte patterns;
     * only the " ." and multiple-dot results are rewritten.
     */
    private String parseLcdLabelNumber(LCDSegmentNumber segNumber) {
        Boolean isError = false;
        int dotCount = 0;
        int[] mDigit = new int[4];
        String rtn = new String();
        mDigit[0] = getB4bit(segNumber.BCB_H, 1);
        mDigit[1] = getB4bit(segNumber.BCB_H, 0);
        mDigit[2] = getB4bit(segNumber.BCB_L, 1);
        mDigit[3] = getB4bit(segNumber.BCB_L, 0);

        rtn = rtn + ((segNumber.negative != 0) ? '-' : ' ');

        if (segNumber.BCB_H != -1) {
            if (mDigit[0] <= 9 && mDigit[0] >= 0)
                rtn = rtn + mDigit[0];
            else
                rtn = rtn + '0';
        }
        if (segNumber.dot[0] != 0) {
            rtn = rtn + '.';
            dotCount++;
        }
        if (segNumber.BCB_H != -1) {
            if (mDigit[1] <= 9 && mDigit[1] >= 0)
                rtn = rtn + mDigit[1];
            else
                rtn = rtn + '0';
        }
        if (segNumber.dot[1] != 0) {
            rtn = rtn + '.';
            dotCount++;
        }
        if (segNumber.BCB_L != -1) {
            if (mDigit[2] <= 9 && mDigit[2] >= 0)
                rtn = rtn + mDigit[2];
            else
                rtn = rtn + '0';
        }
        if (segNumber.dot[2] != 0) {
            rtn = rtn + '.';
            dotCount++;
        }
        if (segNumber.BCB_L != -1) {
            if (mDigit[3] <= 9 && mDigit[3] >= 0)
                rtn = rtn + mDigit[3];
            else
                rtn = rtn + '0';
        }

        if (rtn.equals(" ."))
            isError = true;

        if (isError == true)
            rtn = "0.L";

        if (dotCount > 1) {
            isError = true;
            rtn = "00.00";
        }
        return rtn;
    }

    /**
     * Takes the first set mode flag in a fixed priority, so continuity wins over diode and voltage
     * when several are set. AC or DC is then prefixed, for example ac=1 with V=1 gives "AC
     * Voltage"; with no mode flag but ac set, the result is "AC " with a trailing space.
     */
    private String parseSegFunction() {
        String rtn = "";

        if (speaker != 0)
            rtn = "Continuity";
        else if (diode != 0)
            rtn = "Diode Test";
        else if (V != 0)
            rtn = "Voltage";
        else if (A != 0)
            rtn = "Current";
        else if (res != 0)
            rtn = "Resistance";
        else if (F != 0)
            rtn = "Capacitance";
        else if (Hz != 0)
            rtn = "Frequency";
        else if (C0 != 0 || F0 != 0)
            rtn = "Temperature";
        else if (percent != 0)
            rtn = "Duty Cycle";
        else if (ncv_non_contact_voltage_detection != 0)
            rtn = "NCV";

        if (ac != 0)
            rtn = "AC " + rtn;
        else if (dc != 0)
            rtn = "DC " + rtn;

        // hFE replaces whatever was built, including the AC/DC prefix.
        if (hFE != 0)
            rtn = "hFE";

        return rtn;
    }

    /**
     * Checks bits from high to low and returns the first set one, so a byte yields one label at
     * most; bits 6 and 5 are not checked. Returns "" when none of the checked bits is set.
     */
    private String parseSegUnit1(byte value) {
        if (getBit(value, 7) == 1) return "Low batt";
        if (getBit(value, 4) == 1) return "n";
        if (getBit(value, 3) == 1) return "u";
        if (getBit(value, 2) == 1) return "mA";
        if (getBit(value, 1) == 1) return "F";
        if (getBit(value, 0) == 1) return "A";
        return "";
    }

    /**
     * Same first-set-bit rule as parseSegUnit1, over all eight bits, highest first.
     */
    private String parseSegUnit2(byte value) {
        if (getBit(value, 7) == 1) return "DC";
        if (getBit(value, 6) == 1) return "AC";
        if (getBit(value, 5) == 1) return "V";
        if (getBit(value, 4) == 1) return "K";
        if (getBit(value, 3) == 1) return "M";
        if (getBit(value, 2) == 1) return "Ω";
        if (getBit(value, 1) == 1) return "Hz";
        if (getBit(value, 0) == 1) return "%";
        return "";
    }

    /**
     * Only bits 5 to 1 are checked, which leaves bits 7, 6 and 0 of byte 24 to the waveform flags.
     */
    private String parseSetUnit3(byte value) {
        if (getBit(value, 5) == 1) return "°C";
        if (getBit(value, 4) == 1) return "°F";
        if (getBit(value, 3) == 1) return "VA";
        if (getBit(value, 2) == 1) return "VAr";
        if (getBit(value, 1) == 1) return "Wh";
        return "";
    }

    /**
     * Marks the reading only when exactly one of the three waveform flags is set: hrWava alone
     * turns " 1.23" into "H 1.23R", hfWava alone gives "H 1.23F", and hWava alone gives "H 1.23".
     * Any other combination returns the string unchanged.
     */
    private String subMeterData1(String original) {
        String showDataHFR = original;
        if (hrWava == 1 && hfWava == 0 && hWava == 0) {
            showDataHFR = "H" + original;
            showDataHFR = showDataHFR + "R";
        } else if (hrWava == 0 && hfWava == 1 && hWava == 0) {
            showDataHFR = "H" + original;
            showDataHFR = showDataHFR + "F";
        } else if (hrWava == 0 && hfWava == 0 && hWava == 1) {
            showDataHFR = "H" + original;
        }
        return showDataHFR;
    }

    /**
     * Builds the main unit in priority order: VA, watts, volt or ampere, farad, ohm or hertz, then
     * °C, °F, percent and a bare k. Within a group the prefix comes first, so V=1 with m1=1 gives
     * "mV", and F=1 with n=1 gives "nF".
     */
    private String parseSegUnit() {
        String rtn = "";
        if (va != 0) {
            rtn = "VA";
            if (k1 != 0)
                rtn = "K" + rtn;
        } else if (w != 0) {
            if (switchInfo == 35 || k1 == 1)
                rtn = "KW";
            else
                rtn = "W";
        } else if (V != 0 || A != 0) {
            if (u1 != 0)
                rtn = "u" + rtn;
            else if (m1 != 0)
                rtn = "m" + rtn;
            if (V != 0)
                rtn = rtn + "V";
            else
                rtn = rtn + "A";
        } else if (F != 0) {
            if (n != 0)
                rtn = "n" + rtn;
            else if (u1 != 0)
                rtn = "u" + rtn;
            else if (m1 != 0)
                rtn = "m" + rtn;
            rtn = rtn + "F";
        } else if (res != 0 || Hz != 0) {
            // M wins when both M and k1 are set; resistance and frequency use a lowercase k, while
            // VA uses an uppercase K.
            if (M != 0)
                rtn = "M" + rtn;
            else if (k1 != 0)
                rtn = "k" + rtn;
            if (res != 0)
                rtn = rtn + "Ω";
            else
                rtn = rtn + "Hz";
        } else if (C0 != 0)
            rtn = "°C";
        else if (F0 != 0)
            rtn = "°F";
        else if (percent != 0)
            rtn = "%";
        else if (k1 != 0)
            rtn = "k";

        return rtn;
    }

    /**
     * Returns the high nibble when high is 1 and the low nibble when it is 0, so 0x23 gives 2 and
     * 3. The 0x0f mask removes the sign extension of a negative byte, so -1 still yields 15 and
     * 15.
     */
    private int getB4bit(int bit8, int high) {
        return (0x0f & (bit8 >> high * 4));
    }

    /**
     * Shifts before masking, so bits 0 to 7 of a sign-extended negative byte still read correctly;
     * for 0x40 only bit 6 returns 1.
     */
    private static int getBit(int value, int bit) {
        return ((value >> bit) & 0x1);
    }

    //功能测试
    public static void main(String argv[]) {
        // 0x40 has only bit 6 set, so these three lines print 0, 1 and 0.
        System.out.println("hrWava:" + getBit(0x40, 7));
        System.out.println("hfWava:" + getBit(0x40, 6));
        System.out.println("hWava:" + getBit(0x40, 0));

        // Runs a sample frame through parseLCDData and prints the main number followed by its
        // unit.
        byte[] b = DataUtil.hexString2ByteArray("5520027722250115ff00004000a00600000000feff00000000feff000000001b");
        System.out.println(Arrays.toString(b));
        LCDSegment2225d ls = new LCDSegment2225d("");
        ls.parseLCDData(b);
        System.out.println("--stringLcdUnit---" + ls.stringLcdNumber + ls.stringLcdUnit);
    }
}
