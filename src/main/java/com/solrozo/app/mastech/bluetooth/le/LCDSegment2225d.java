/*
 * Decodes one binary display frame from a multimeter into int flag fields and display strings for
 * a main reading and two sub readings. parseLCDData is the only entry point. It first copies
 * header bytes and indicator bits into the fields, then builds the number, function and unit
 * strings from those fields. The string builders read the shared fields, so the bit extraction has
 * to come first. Each reading is two bytes holding four 4-bit digits plus a flag byte for sign and
 * dots, kept in an LCDSegmentNumber. Results stay in the fields until the next call overwrites
 * them.
 */
package com.solrozo.app.mastech.bluetooth.le;

import com.solrozo.app.mastech.utils.DataUtil;

import java.util.Arrays;

public class LCDSegment2225d {

    /**
     * Byte 3 of the frame, sign-extended from byte to int, so a byte of 0x80 or above is stored as
     * a negative number.
     */
    int mastech;//厂商
    int productId;//产品Id
    int version;//版本号
    /**
     * Byte 7, sign-extended. A value of 0 triggers the power-off override for the named devices,
     * and 0x23 forces the kilowatt unit in parseSegUnit.
     */
    public int switchInfo;
    public int buttonInfo;
//---------主表显示--------

    LCDSegmentNumber LargeNumber;

    /**
     * Bits 3 to 0 of byte 11, each 0 or 1. Bits 7 to 4 of the same byte become the sign and the
     * three dots of LargeNumber.
     */
    public int max;
    public int min;
    public int minmax;
    public int auto_range;


//---------副表1-------

    public LCDSegmentNumber LargeNumber1;

    /**
     * Bits 3 and 2 of byte 21, the flag byte of the first sub reading.
     */
    public int max1;
    public int min1;

//----------副表2--------

    public LCDSegmentNumber LargeNumber2;

    /**
     * Bits 3 and 2 of byte 27, the flag byte of the second sub reading.
     */
    public int max2;
    public int min2;

//----------------低电量------
    public int low_battery;
    public int diode;
    public int speaker;
    public int rec;//录制

    //---------单位--------
    public int n;//nano
    /**
     * Byte 12 bits 4 to 0 fill n, u1, m1, F and A in that order. parseSegUnit uses them to pick
     * the prefix and the base unit.
     */
    public int u1;//micro
    public int m1;//milli
    public int F;  //capacitance
    public int A; // current

    //---------单位1---------
    int M;//mega
    /**
     * Byte 13, from bit 7 down to bit 0, fills dc, ac, V, k1, M, res, Hz and percent.
     */
    int res;//Ω
    int Hz;//frequency
    int percent; // %
    int dc;  //DC
    int ac; // AC
    int V; // voltage
    int k1;//kilo
    //---------函数功能---------
    public int hold;//hold保持
    /**
     * Bit 6 of byte 14. It changes how parseLcdLabelNumberMain reads all-0xFF, all-0x00 and dash
     * patterns, so it is set before any number string is built.
     */
    int ncv_non_contact_voltage_detection;
    int C0;//度C
    int F0;//度F
    int usb;
    public int REL;
    int apo;//auto power off
    int hFE;//transistor
    public int ble;

    //--------------display模式----
    public int inrush;//浪涌

    /**
     * Byte 16 fills peak from bit 7, phase from bit 6, cos from bit 4, thd from bit 1 and
     * degree_ring from bit 0.
     */
    public int phase;
    public int peak;
    public int cos;
    public int thd;
    public int degree_ring;

    /**
     * Byte 24 fills hrWava from bit 7, hfWava from bit 6 and hWava from bit 0. subMeterData1
     * decorates the first sub reading only when exactly one of them is set.
     */
    public int hWava;
    public int hfWava;
    public int hrWava;
    /**
     * Compared with "ms2225d" and "ms2225a" to decide whether the power-off override applies.
     */
    public String deviceName;

    /**
     * Numeric value of stringLcdNumber, or 0 when that string does not parse as a double.
     */
    public double interLcdNumber;

    /**
     * Bit 0 of byte 15. va is bit 2 and inrush is bit 3 of the same byte.
     */
    int w;  //W
    int va;   //VA
    int kw;
    int auto_power_off;
    /**
     * Text results of the last parseLCDData call: number, function and unit for the main reading,
     * then number and unit for each sub reading.
     */
    public String stringLcdNumber;
    public String stringLcdFunction;
    public String stringLcdUnit;
    public String stringLcdNumber1;
    public String stringLcdUnit1;
    public String stringLcdNumber2;
    public String stringLcdUnit2;


    /**
     * Creates the three digit holders once. Every later parse overwrites their fields in place, so
     * one instance can decode a stream of frames.
     */
    public LCDSegment2225d(String deviceName) {
        this.deviceName = deviceName;
        LargeNumber = new LCDSegmentNumber();
        LargeNumber1 = new LCDSegmentNumber();
        LargeNumber2 = new LCDSegmentNumber();
    }

    /**
     * The frame must hold at least 30 bytes, because index 29 is read. A shorter array throws
     * ArrayIndexOutOfBoundsException and leaves the fields partly updated.
     */
    public void parseLCDData(byte[] paramData) {
        mastech = paramData[3];
        // Big-endian 16-bit value with both bytes masked, so it is never negative; for example
        // 0x12 and 0x34 give 0x1234 = 4660.
        productId = ((paramData[4] & 0xff) << 8) + (paramData[5] & 0xff);
        version = paramData[6];

        switchInfo = paramData[7];
        buttonInfo = paramData[8];

        //主表
        LargeNumber.BCB_L = paramData[9];
        LargeNumber.BCB_H = paramData[10];
        // Byte 11 layout: bit 7 is the sign, bits 6 to 4 are the dots after the first, second and
        // third digit, and bits 3 to 0 are max, min, minmax and auto_range.
        LargeNumber.negative = getBit(paramData[11], 7);
        LargeNumber.dot[0] = getBit(paramData[11], 6);
        LargeNumber.dot[1] = getBit(paramData[11], 5);
        LargeNumber.dot[2] = getBit(paramData[11], 4);
        max = getBit(paramData[11], 3);
        min = getBit(paramData[11], 2);
        minmax = getBit(paramData[11], 1);
        auto_range = getBit(paramData[11], 0);

        //副表1
        LargeNumber1.BCB_L = paramData[19];
        LargeNumber1.BCB_H = paramData[20];
        LargeNumber1.negative = getBit(paramData[21], 7);
        LargeNumber1.dot[0] = getBit(paramData[21], 6);
        LargeNumber1.dot[1] = getBit(paramData[21], 5);
        LargeNumber1.dot[2] = getBit(paramData[21], 4);
        max1 = getBit(paramData[21], 3);
        min1 = getBit(paramData[21], 2);


        //副表2
        LargeNumber2.BCB_L = paramData[25];
        LargeNumber2.BCB_H = paramData[26];
        LargeNumber2.negative = getBit(paramData[27], 7);
        LargeNumber2.dot[0] = getBit(paramData[27], 6);
        LargeNumber2.dot[1] = getBit(paramData[27], 5);
        LargeNumber2.dot[2] = getBit(paramData[27], 4);
        max2 = getBit(paramData[27], 3);
        min2 = getBit(paramData[27], 2);

        low_battery = getBit(paramData[12], 7);
        diode = getBit(paramData[12], 6);
        speaker = getBit(paramData[12], 5);
        rec = getBit(paramData[12], 5);
        n = getBit(paramData[12], 4);
        u1 = getBit(paramData[12], 3);
        m1 = getBit(paramData[12], 2);
        F = getBit(paramData[12], 1);
        A = getBit(paramData[12], 0);
        // Byte 13 holds the coupling, base unit and prefix flags used by parseSegFunction and
        // parseSegUnit.
        dc = getBit(paramData[13], 7);
        ac = getBit(paramData[13], 6);
        V = getBit(paramData[13], 5);
        k1 = getBit(paramData[13], 4);
        M = getBit(paramData[13], 3);
        res = getBit(paramData[13], 2);
        Hz = getBit(paramData[13], 1);
        percent = getBit(paramData[13], 0);

        // Byte 14 holds the hold, NCV, temperature, USB, relative, auto-power-off and transistor
        // flags.
        hold = getBit(paramData[14], 7);
        ncv_non_contact_voltage_detection = getBit(paramData[14], 6);
        C0 = getBit(paramData[14], 5);
        F0 = getBit(paramData[14], 4);
        usb = getBit(paramData[14], 3);
        REL = getBit(paramData[14], 2);
        apo = getBit(paramData[14], 1);
        hFE = getBit(paramData[14], 0);


        w = getBit(paramData[15], 0);
        inrush = getBit(paramData[15], 3);
        va = getBit(paramData[15], 2);


        phase = getBit(paramData[16], 6);
        peak = getBit(paramData[16], 7);
        cos = getBit(paramData[16], 4);
        thd = getBit(paramData[16], 1);
        degree_ring = getBit(paramData[16], 0);

        // Byte 24 also feeds parseSetUnit3 through bits 5 to 1.
        hrWava = getBit(paramData[24], 7);
        hfWava = getBit(paramData[24], 6);
        hWava = getBit(paramData[24], 0);


        // These three calls depend on the flags set above, including the NCV flag, so they must
        // stay below all the getBit assignments.
        stringLcdNumber = parseLcdLabelNumberMain(LargeNumber);
        stringLcdFunction = parseSegFunction();
        stringLcdUnit = parseSegUnit();

        try {
            // Double.valueOf trims surrounding spaces, so " 12.34" gives 12.34. Strings such as
            // "----", "EF", "SplashEF" or a run of dashes throw NumberFormatException and land in
            // the catch.
            interLcdNumber = Double.valueOf(stringLcdNumber).doubleValue();
        } catch (Exception e) {
            interLcdNumber = 0;
            // If both digit bytes are 0xFF, only the sign and a dot remain; that " ." is shown as
            // "0.L", as parseLcdLabelNumberMain already returns it. Other text such as "----" or
            // "EF" keeps its string and reads as 0.
            if (" .".equals(stringLcdNumber)) {
                stringLcdNumber = "0.L";
            }
        }



        // The first sub reading goes through the same error checks as the main reading and is then
        // wrapped with the waveform marks.
        stringLcdNumber1 = parseLcdLabelNumberMain(LargeNumber1);
        stringLcdNumber1 = subMeterData1(stringLcdNumber1);//显示副表
        // The unit text is the concatenation of at most one label from each of bytes 22, 23 and
        // 24. For example, micro in byte 22 plus volt in byte 23 gives "uV".
        stringLcdUnit1 = parseSegUnit1(paramData[22]);
        stringLcdUnit1 += parseSegUnit2(paramData[23]);
        stringLcdUnit1 += parseSetUnit3(paramData[24]);

        // The second sub reading uses the plain parser, so 0xEE or 0xFF patterns come out as
        // digits or blanks, never as "----" or "EF".
        stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2);
        // Byte 29 is consulted only when byte 28 gives no label, so this unit is never a
        // concatenation of both.
        stringLcdUnit2 = parseSegUnit1(paramData[28]);
        if (stringLcdUnit2.length() == 0) {
            stringLcdUnit2 = parseSegUnit2(paramData[29]);
        }

        // Runs last so it overrides the function and unit built above. The number string is left
        // as it was.
        if ("ms2225d".equals(deviceName) || "ms2225a".equals(deviceName)) {
            if (switchInfo == 0 || buttonInfo == 0) {
                stringLcdFunction = "poweroff";
                stringLcdUnit = "";
            }
        }
    }


    /**
     * Builds the reading as sign, digit, optional dot, digit, optional dot, digit, optional dot,
     * digit. For example, BCB_H 0x12, BCB_L 0x34, only dot[1] set and positive gives " 12.34".
     * Special byte patterns then replace that text.
     */
    private String parseLcdLabelNumberMain(LCDSegmentNumber lcdSegmentNumber) {
        String strLcdNumber = "";
        Boolean isError = false;
        int nSegNumArray[] = new int[4];
        int dot_number = 0;
        strLcdNumber = new String();

        // Both bytes 0xEE short-circuit to a fixed "----" before any sign or dot is added.
        if (lcdSegmentNumber.BCB_H == (byte) 0xee && lcdSegmentNumber.BCB_L == (byte) 0xee) {
            return "----";
        }

        // Digit order is BCB_H high nibble, BCB_H low nibble, BCB_L high nibble, BCB_L low nibble.
        nSegNumArray[0] = getB4bit(lcdSegmentNumber.BCB_H, 1);
        nSegNumArray[1] = getB4bit(lcdSegmentNumber.BCB_H, 0);
        nSegNumArray[2] = getB4bit(lcdSegmentNumber.BCB_L, 1);
        nSegNumArray[3] = getB4bit(lcdSegmentNumber.BCB_L, 0);

        strLcdNumber += (lcdSegmentNumber.negative == 0) ? ' ' : '-';

        // A byte of 0xFF blanks both of its digits. A nibble from 10 to 15 in any other byte is
        // shown as "0".
        if (lcdSegmentNumber.BCB_H != (byte) 0xff) {
            if (nSegNumArray[0] <= 9 && nSegNumArray[0] >= 0) {
                strLcdNumber += nSegNumArray[0];
            } else {
                strLcdNumber += "0";
            }
        }

        if (lcdSegmentNumber.dot[0] != 0) {
            strLcdNumber += ".";
            dot_number++;
        }

        if (lcdSegmentNumber.BCB_H != (byte) 0xff) {
            if (nSegNumArray[1] <= 9 && nSegNumArray[1] >= 0) {
                strLcdNumber += nSegNumArray[1];
            } else {
                strLcdNumber += "0";
            }

        }
        if (lcdSegmentNumber.dot[1] != 0) {
            strLcdNumber += ".";
            dot_number++;
        }

        if (lcdSegmentNumber.BCB_L != (byte) 0xff) {
            if (nSegNumArray[2] <= 9 && nSegNumArray[2] >= 0) {
                strLcdNumber += nSegNumArray[2];
            } else {
                strLcdNumber += "0";
            }

        }
        if (lcdSegmentNumber.dot[2] != 0) {
            strLcdNumber += ".";
            dot_number++;
        }

        if (lcdSegmentNumber.BCB_L != (byte) 0xff) {
            if (nSegNumArray[3] <= 9 && nSegNumArray[3] >= 0) {
                strLcdNumber += nSegNumArray[3];
            } else {
                strLcdNumber += "0";
            }

        }

        // With NCV on, both bytes 0xFF or both 0x00 mean "EF". Both 0xFF without NCV falls through
        // with only the sign and any dots left.
        if ((lcdSegmentNumber.BCB_L == (byte) 0xff) && (lcdSegmentNumber.BCB_H == (byte) 0xff) && ncv_non_contact_voltage_detection != 0) {
            isError = true;// FLAG_IS_ERROR
            strLcdNumber = "EF";
        } else if ((lcdSegmentNumber.BCB_L == 0x00) && (lcdSegmentNumber.BCB_H == 0x00) && ncv_non_contact_voltage_detection != 0) {
            isError = true;
            strLcdNumber = "EF";
        } else if (lcdSegmentNumber.BCB_H == 0x00 && (lcdSegmentNumber.BCB_L == (byte) 0xff || lcdSegmentNumber.BCB_L == 0xff)) {
            isError = true;
            strLcdNumber = "SplashEF";
        } else {
            // With NCV on and BCB_L 0x00, BCB_H is a count of dashes; for example, 0x03 gives
            // "---". A byte of 0x80 or above is negative as a byte, so it gives no dashes and
            // keeps the digit text.
            if (lcdSegmentNumber.BCB_L == 0x00 && (lcdSegmentNumber.BCB_H > 0) && ncv_non_contact_voltage_detection != 0) {
                strLcdNumber = "";
                for (int i = 0; i < lcdSegmentNumber.BCB_H; i++) {
                    strLcdNumber += "-";
                }
                isError = true;
            }
        }

        // Only reachable when both bytes are 0xFF, the sign is positive and exactly one dot is
        // set.
        if (strLcdNumber.equals(" .")) {
            isError = true;
            strLcdNumber = "0.L";
        }
        // Two or more dots replace any earlier result, even "EF" or "----"-free digit text, with
        // "00.00"; for example, dot[0] and dot[2] both set.
        if (dot_number > 1) {
            isError = true;
            strLcdNumber = "00.00";
        }


        return strLcdNumber;
    }


    //不处理EF等状态显示
    private String parseLcdLabelNumber(LCDSegmentNumber lcdSegmentNumber) {
        // Same sign, digit and dot assembly as parseLcdLabelNumberMain, without the 0xEE, EF,
        // SplashEF or dash handling. For example, both bytes 0xEE give " 0000", because each
        // nibble 14 becomes "0".
        Boolean isError = false;
        int nSegNumArray[] = new int[4];

        int dot_number = 0;
        String strLcdNumber = "";
        strLcdNumber = new String();

        nSegNumArray[0] = getB4bit(lcdSegmentNumber.BCB_H, 1);
        nSegNumArray[1] = getB4bit(lcdSegmentNumber.BCB_H, 0);
        nSegNumArray[2] = getB4bit(lcdSegmentNumber.BCB_L, 1);
        nSegNumArray[3] = getB4bit(lcdSegmentNumber.BCB_L, 0);

        strLcdNumber += (lcdSegmentNumber.negative == 0) ? ' ' : '-';

        if (lcdSegmentNumber.BCB_H != (byte) 0xff) {
            if (nSegNumArray[0] <= 9 && nSegNumArray[0] >= 0) {
                strLcdNumber += nSegNumArray[0];
            } else {
                strLcdNumber += "0";
            }
        }

        if (lcdSegmentNumber.dot[0] != 0) {
            strLcdNumber += ".";
            dot_number++;
        }

        if (lcdSegmentNumber.BCB_H != (byte) 0xff) {
            if (nSegNumArray[1] <= 9 && nSegNumArray[1] >= 0) {
                strLcdNumber += nSegNumArray[1];
            } else {
                strLcdNumber += "0";
            }

        }
        if (lcdSegmentNumber.dot[1] != 0) {
            strLcdNumber += ".";
            dot_number++;
        }

        if (lcdSegmentNumber.BCB_L != (byte) 0xff) {
            if (nSegNumArray[2] <= 9 && nSegNumArray[2] >= 0) {
                strLcdNumber += nSegNumArray[2];
            } else {
                strLcdNumber += "0";
            }

        }
        if (lcdSegmentNumber.dot[2] != 0) {
            strLcdNumber += ".";
            dot_number++;
        }

        if (lcdSegmentNumber.BCB_L != (byte) 0xff) {
            if (nSegNumArray[3] <= 9 && nSegNumArray[3] >= 0) {
                strLcdNumber += nSegNumArray[3];
            } else {
                strLcdNumber += "0";
            }

        }

        if (strLcdNumber.equals(" .")) {
            isError = true;
            strLcdNumber = "0.L";
        }
        if (dot_number > 1) {
            isError = true;
            strLcdNumber = "00.00";
        }
        return strLcdNumber;
    }


    /**
     * Picks one measurement name by a fixed priority, so continuity wins over diode, and diode
     * wins over voltage, even if several flags are set.
     */
    private String parseSegFunction() {
        String funStr = "";

        //speaker电阻蜂鸣
        if (speaker != 0) {
            funStr = "Continuity";
        } else if (diode != 0) {//二极管测试
            funStr = "Diode Test";
        } else if (V != 0) {//电压
            funStr = "Voltage";
        } else if (A != 0) {//电流
            funStr = "Current";
        } else if (res != 0) {//电阻
            funStr = "Resistance";
        } else if (F != 0) {//电容
            funStr = "Capacitance";
        } else if (Hz != 0) {//频率
            funStr = "Frequency";
        } else if (C0 != 0 || F0 != 0) {//温度
            funStr = "Temperature";
        } else if (percent != 0) {//百分比
            funStr = "Duty Cycle";
        } else if (ncv_non_contact_voltage_detection != 0) {
            funStr = "NCV";
        }

        // AC takes precedence over DC. With no function flag set, the result is "AC " or "DC "
        // with a trailing space, or "".
        if (ac != 0) {
            funStr = "AC " + funStr;
        } else if (dc != 0) {
            funStr = "DC " + funStr;
        }

        // hFE replaces everything chosen above, including the AC or DC prefix.
        if (hFE != 0) {
            funStr = "hFE";
        }
        return funStr;
    }


    /**
     * Returns at most one label, taking the highest set bit among 7 and 4 to 0. Bits 6 and 5 are
     * never checked, and bit 2 alone yields "mA".
     */
    private String parseSegUnit1(byte paramSegment) {
        String segUnitStr = "";
        //#define LCD_SEG_UNIT0_BAT_LOW   0x80
        //#define LCD_SEG_UNIT0_REC       0x40
        //0x20没有用的
        //#define LCD_SEG_UNIT0_NANO      0x10
        //#define LCD_SEG_UNIT0_MICRO 0x08
        //#define LCD_SEG_UNIT0_MILL      0x04
        //#define LCD_SEG_UNIT0_F         0x02
        //#define LCD_SEG_UNIT0_A         0x01
        if (getBit(paramSegment, 7) == 1) {
            segUnitStr = "Low batt";
        } else if (getBit(paramSegment, 4) == 1) {
            segUnitStr = "n";
        } else if (getBit(paramSegment, 3) == 1) {
            segUnitStr = "u";
        } else if (getBit(paramSegment, 2) == 1) {
            segUnitStr = "mA";
        } else if (getBit(paramSegment, 1) == 1) {
            segUnitStr = "F";
        } else if (getBit(paramSegment, 0) == 1) {
            segUnitStr = "A";
        }
        return segUnitStr;

    }

    /**
     * Same rule as parseSegUnit1: the highest set bit wins. For example, 0xA0 (DC and volt) gives
     * only "DC".
     */
    private String parseSegUnit2(byte paramSegment) {
        String segUnitStr2 = "";
        //#define LCD_SEG_UNIT1_DC    0x80
        //#define LCD_SEG_UNIT1_AC    0x40
        //#define LCD_SEG_UNIT1_VOLT  0x20
        //#define LCD_SEG_UNIT1_K     0x10
        //#define LCD_SEG_UNIT1_MEG   0x08
        //#define LCD_SEG_UNIT1_OHM   0x04
        //#define LCD_SEG_UNIT1_HZ    0x02
        //#define LCD_SEG_UNIT1_PER   0x01
        if (getBit(paramSegment, 7) == 1) {
            segUnitStr2 = "DC";
        } else if (getBit(paramSegment, 6) == 1) {
            segUnitStr2 = "AC";
        } else if (getBit(paramSegment, 5) == 1) {
            segUnitStr2 = "V";
        } else if (getBit(paramSegment, 4) == 1) {
            segUnitStr2 = "K";
        } else if (getBit(paramSegment, 3) == 1) {
            segUnitStr2 = "M";
        } else if (getBit(paramSegment, 2) == 1) {
            segUnitStr2 = "Ω";
        } else if (getBit(paramSegment, 1) == 1) {
            segUnitStr2 = "Hz";
        } else if (getBit(paramSegment, 0) == 1) {
            segUnitStr2 = "%";
        }
        return segUnitStr2;

    }

    /**
     * Looks only at bits 5 to 1. Bits 7, 6 and 0 of the same byte are the waveform flags handled
     * in subMeterData1.
     */
    private String parseSetUnit3(byte paramSegment) {
        String segUnitStr = "";
        if (getBit(paramSegment, 5) == 1) {
            segUnitStr = "°C";
        } else if (getBit(paramSegment, 4) == 1) {
            segUnitStr = "°F";
        } else if (getBit(paramSegment, 3) == 1) {
            segUnitStr = "VA";
        } else if (getBit(paramSegment, 2) == 1) {
            segUnitStr = "VAr";
        } else if (getBit(paramSegment, 1) == 1) {
            segUnitStr = "Wh";
        }
        return segUnitStr;
    }

    /**
     * For example, "12.34" with only hrWava set becomes "H12.34R". With none of the three flags
     * set, or more than one, the text is returned unchanged.
     */
    private String subMeterData1(String number) {
        String result = "";
        if (hrWava == 1 && hfWava == 0 && hWava == 0) {
            result = "H" + number + "R";
        } else if (hrWava == 0 && hfWava == 1 && hWava == 0) {
            result = "H" + number + "F";
        } else if (hrWava == 0 && hfWava == 0 && hWava == 1) {
            result = "H" + number;
        } else {

            result = number;
        }
        return result;
    }

    /**
     * Builds the main unit from the flag fields. VA wins over W, and both win over every other
     * unit. k1 adds a kilo prefix to either of them.
     */
    private String parseSegUnit() {
        String segUnitStr2 = "";

        if (va != 0) {
            if (k1 != 0) {
                segUnitStr2 = "KVA";
            } else {
                segUnitStr2 = "VA";
            }
        } else if (w != 0) {
            // switchInfo 0x23 forces "KW" even when the kilo flag is off.
            if (switchInfo == 0x23 || k1 == 1) {
                segUnitStr2 = "KW";
            } else {
                segUnitStr2 = "W";
            }
        } else {
            String str = "";

            //Voltage or Current
            if (V != 0 || A != 0) {
                //          #define LCD_SEG_UNIT0_MICRO 0x08
                //#define LCD_SEG_UNIT0_MILL      0x04

                if (u1 != 0) {
                    str = "u";
                } else if (m1 != 0) {
                    str = "m";
                }

                if (V != 0) {
                    segUnitStr2 = str + "V";
                } else {
                    segUnitStr2 = str + "A";
                }


            } else if (F != 0) {
                // Capacitance prefixes are checked in the order nano, micro, milli; for example, n
                // and F give "nF".
                if (n != 0) {
                    str = "n";
                } else if (u1 != 0) {
                    str = "u";
                } else if (m1 != 0) {
                    str = "m";
                }
                segUnitStr2 = str + "F";

            } else {
                String str2 = "";
                // Mega is checked before kilo and is applied only to ohm and hertz. Temperature
                // and percent never take a prefix.
                if (M != 0) {
                    str2 = "M";
                } else if (k1 != 0) {
                    str2 = "k";
                }
                if (res != 0) {
                    segUnitStr2 = str2 + "Ω";
                } else if (Hz != 0) {
                    segUnitStr2 = str2 + "Hz";
                } else if (C0 != 0) {
                    segUnitStr2 = "°C";
                } else if (F0 != 0) {
                    segUnitStr2 = "°F";
                } else if (percent != 0) {
                    segUnitStr2 = "%";
                } else if (k1 != 0) {
                    segUnitStr2 = "k";
                }
            }

        }
        return segUnitStr2;
    }


    /**
     * Shift binds tighter than &, so the nibble is cut after the shift and the byte's sign
     * extension is dropped. For example, (byte) 0xA5 is -91, and -91 >> 4 & 0xF gives 10.
     */
    private int getB4bit(int segNumber, int bit) {
        return segNumber >> (bit * 4) & 0xF;
    }


    /**
     * Same masking as getB4bit for a single bit; for example, (byte) 0x80 shifted right by 7 gives
     * -1, and & 1 gives 1.
     */
    private static int getBit(int segNumber, int bit) {
        return segNumber >> bit & 0x1;
    }


    /**
     * Demonstration entry. It prints the three waveform bits of 0x40, which come out as 0, 1 and
     * 0, then parses a sample frame and prints the main number and unit.
     */
    public static void main(String[] args) {
        int hrWavaBit = getBit(0x40, 7);
        int hfWavaBit = getBit(0x40, 6);
        int hWavaBit = getBit(0x40, 0);

        System.out.println("hrWava:" + hrWavaBit);
        System.out.println("hfWava:" + hfWavaBit);
        System.out.println("hWava:" + hWavaBit);
        LCDSegment2225d lcd = new LCDSegment2225d("");
        byte[] bytes = DataUtil.hexString2ByteArray("5520027722250115ff00004000a00600000000feff00000000feff000000001b");
        System.out.println(Arrays.toString(bytes));
        lcd.parseLCDData(bytes);
        System.out.println("--stringLcdUnit---" + lcd.stringLcdNumber + lcd.stringLcdUnit);
    }


}
