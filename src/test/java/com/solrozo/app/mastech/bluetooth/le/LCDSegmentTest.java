/*
 * Checks how the LCD parsers turn raw meter frames into display text, numbers, functions and
 * units, for the 18-byte frame and for the 32-byte frames of three models. Each case builds its
 * frame with frame: the frame starts at zero, the switch and button bytes are set, and then the
 * listed index, value pairs are written. A later pair therefore overrides an earlier one and can
 * clear byte 7 or 8 again. One parse helper per parser feeds the frame to a new instance and
 * returns it so the assertions can read its public fields. The activity tests also call frame to
 * build the frames their meter sends.
 */
package com.solrozo.app.mastech.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Frames built byte by byte: 7 switch, 8 button, 9/10 the low/high BCD digit pairs, 11 sign and
 * points, 12-18 flag bytes, 19-29 the secondary readings of the 32-byte frames.
 */
@RunWith(RobolectricTestRunner.class)
public class LCDSegmentTest {

    /** A frame of the given length with switch and button on and the given index, value pairs. */
    public static byte[] frame(int length, int... indexValue) {
        // Every byte not listed stays zero. The length must be at least 9, or the write to byte 8
        // throws.
        byte[] b = new byte[length];
        // Switch and button are set before the pairs are written, so a pair such as 7, 0 can turn
        // one off again, as the power-off cases do.
        b[7] = 1;
        b[8] = 1;
        // Arguments are read two at a time. With an odd count, the last index has no value, and
        // reading it goes past the array and throws.
        for (int i = 0; i < indexValue.length; i += 2) {
            // The cast keeps only the low eight bits, so values such as 0xA0 or 0xFF can be passed
            // as plain ints.
            b[indexValue[i]] = (byte) indexValue[i + 1];
        }
        return b;
    }

    /**
     * A new LCDSegment is made per call, so each assertion sees only the fields set by parsing its
     * own frame.
     */
    private static LCDSegment parse18(int... indexValue) {
        LCDSegment s = new LCDSegment();
        s.parseLCDData(frame(18, indexValue));
        return s;
    }

    @Test
    public void frame18GivesReadingUnitAndFunction() {
        // negative, point after the second digit, milli, DC volts
        LCDSegment s = parse18(9, 0x34, 10, 0x12, 11, 0xA0, 12, 0x04, 13, 0xA0);
        // Byte 10 holds the high pair 0x12 and byte 9 the low pair 0x34, giving the digits 1 2 3
        // 4. The flags in byte 11 add the minus sign and the point, so the text is -12.34 and the
        // number matches it.
        assertEquals("-12.34", s.stringLcdNumber);
        assertEquals(-12.34, s.interLcdNumber, 1e-9);
        assertEquals("DC Voltage", s.stringLcdFunction);
        assertEquals("mV", s.stringLcdUnit);
        // point after the third digit, kilo ohm
        s = parse18(9, 0x15, 11, 0x10, 13, 0x14);
        // Only the low pair 0x15 is set, so the high pair reads 00. The text keeps its leading
        // zeros as 001.5 behind a blank sign position, while the number is 1.5.
        assertEquals(" 001.5", s.stringLcdNumber);
        assertEquals(1.5, s.interLcdNumber, 1e-9);
        assertEquals("Resistance", s.stringLcdFunction);
        assertEquals("k\u03A9", s.stringLcdUnit);
        // A flag in byte 12 alone, with no function byte set, still selects the unit nF.
        assertEquals("nF", parse18(12, 0x12).stringLcdUnit);
    }

    @Test
    public void frame18ErrorDisplays() {
        // Both digit pairs at 0xFF make the text read 0.L and the number 0.
        LCDSegment s = parse18(9, 0xFF, 10, 0xFF);
        assertEquals("0.L", s.stringLcdNumber);
        assertEquals(0, s.interLcdNumber, 0);
        // A flag in byte 14 with zero digits gives the text EF and the function NCV.
        s = parse18(14, 0x40);
        assertEquals("EF", s.stringLcdNumber);
        assertEquals("NCV", s.stringLcdFunction);
        // With byte 11 at 0x60, digits that would read 12.34 are expected to show 00.00.
        assertEquals("00.00", parse18(9, 0x34, 10, 0x12, 11, 0x60).stringLcdNumber);
        // The function hFE comes from flags in bytes 13 and 14 together.
        assertEquals("hFE", parse18(13, 0x80, 14, 0x01).stringLcdFunction);
        // Byte 7 is cleared after frame has set it. With the switch off, the function reads
        // poweroff and the unit is empty, even though digits and a function flag are present.
        s = parse18(7, 0, 9, 0x34, 10, 0x12, 13, 0x20);
        assertEquals("poweroff", s.stringLcdFunction);
        assertEquals("", s.stringLcdUnit);
    }

    private static LCDSegment2225d parse2225(int... indexValue) {
        // The mode string given to each 32-byte parser is the same one RecognitionTest expects to
        // be stored for that model.
        LCDSegment2225d s = new LCDSegment2225d("ms2225d");
        s.parseLCDData(frame(32, indexValue));
        return s;
    }

    @Test
    public void frame2225GivesMainAndSecondaryReadings() {
        LCDSegment2225d s = parse2225(9, 0x50, 10, 0x02, 11, 0x40, 12, 0x01, 13, 0x40,
                20, 0x50, 21, 0x20, 23, 0x02, 24, 0x01, 25, 0x30, 26, 0x02, 29, 0x20);
        // The high pair 0x02 and the low pair 0x50 give the digits 0250. The flags in byte 11
        // place the point after the first digit, so the text is " 0.250", with a leading blank in
        // the sign position.
        assertEquals(" 0.250", s.stringLcdNumber);
        assertEquals(0.25, s.interLcdNumber, 1e-9);
        assertEquals("AC Current", s.stringLcdFunction);
        assertEquals("A", s.stringLcdUnit);
        // Each secondary reading has its own text and unit fields, suffixed 1 and 2, filled from
        // bytes 20 to 29.
        assertEquals("H 50.00", s.stringLcdNumber1);
        assertEquals("Hz", s.stringLcdUnit1);
        assertEquals(" 0230", s.stringLcdNumber2);
        assertEquals("V", s.stringLcdUnit2);
        // watt flag on the switch position 0x23 reads kilowatt
        assertEquals("KW", parse2225(7, 0x23, 9, 0x05, 15, 0x01).stringLcdUnit);
    }

    @Test
    public void frame2225ErrorDisplays() {
        // On the 2225 parser, both pairs at 0xEE read as four dashes, with the number 0.
        LCDSegment2225d s = parse2225(9, 0xEE, 10, 0xEE);
        assertEquals("----", s.stringLcdNumber);
        assertEquals(0, s.interLcdNumber, 0);
        // The pairs 0xFF over 0x00 give SplashEF, which differs from 0xFF over 0xFF, so both pairs
        // decide which message is shown.
        assertEquals("SplashEF", parse2225(9, 0xFF, 10, 0x00).stringLcdNumber);
        // The digits 0300 with the byte 14 flag read as three dashes and NCV. Two lines below, the
        // same flag with both pairs at 0xFF gives EF instead.
        s = parse2225(9, 0x00, 10, 0x03, 14, 0x40);
        assertEquals("---", s.stringLcdNumber);
        assertEquals("NCV", s.stringLcdFunction);
        assertEquals("EF", parse2225(9, 0xFF, 10, 0xFF, 14, 0x40).stringLcdNumber);
        // With both pairs at 0xFF, setting byte 11 to 0x40 selects 0.L instead of EF.
        assertEquals("0.L", parse2225(9, 0xFF, 10, 0xFF, 11, 0x40).stringLcdNumber);
        assertEquals("00.00", parse2225(11, 0x50).stringLcdNumber);
        // Here the button byte 8 is cleared, where the 18-byte case clears byte 7. The function
        // still reads poweroff and the unit is empty.
        s = parse2225(8, 0, 13, 0x20);
        assertEquals("poweroff", s.stringLcdFunction);
        assertEquals("", s.stringLcdUnit);
    }

    private static LCDSegment6252a parse6252(int... indexValue) {
        LCDSegment6252a s = new LCDSegment6252a("ms6252a");
        s.parseLCDData(frame(32, indexValue));
        return s;
    }

    @Test
    public void frame6252GivesReadings() {
        // The digits 2345, with the point from byte 11, give 23.45 kΩ. Bytes 19 to 27 feed the
        // second and third readouts, which are expected to read 5.0 and 0.15.
        LCDSegment6252a s = parse6252(9, 0x45, 10, 0x23, 11, 0x20, 13, 0x14,
                19, 0x05, 25, 0x50, 26, 0x01, 27, 0x40);
        assertEquals(" 23.45", s.stringLcdNumber0);
        // This parser keeps the numeric value on LargeNumber0 rather than in a field of its own.
        assertEquals(23.45, s.LargeNumber0.interLcdNumber, 1e-9);
        assertEquals("Resistance", s.stringLcdFunction);
        assertEquals("k\u03A9", s.stringLcdUnit);
        assertEquals("5.0", s.stringLcdNumber1);
        assertEquals("0.15", s.stringLcdNumber2);
        // Byte 13 at 0x60 gives AC Voltage, and the flag in byte 16 selects square feet as the
        // unit.
        s = parse6252(13, 0x60, 16, 0x40);
        assertEquals("AC Voltage", s.stringLcdFunction);
        assertEquals("ft\u00B2", s.stringLcdUnit);
    }

    @Test
    public void frame6252ErrorDisplays() {
        // On this parser, 0xFF over 0xFF reads EF, where LCDSegment reads 0.L.
        LCDSegment6252a s = parse6252(9, 0xFF, 10, 0xFF);
        assertEquals("EF", s.stringLcdNumber0);
        assertEquals(0, s.LargeNumber0.interLcdNumber, 0);
        assertEquals("00.00", parse6252(11, 0x60).stringLcdNumber0);
        // With the switch byte cleared, the function still reads Resistance and only the unit goes
        // empty, where the other two parsers report poweroff.
        s = parse6252(7, 0, 13, 0x14);
        assertEquals("Resistance", s.stringLcdFunction);
        assertEquals("", s.stringLcdUnit);
    }

    @Test
    public void frame6252ThirdReadoutFlagsComeFromItsOwnByte() {
        // byte 23: second readout in C; byte 29: third readout in F
        com.jaltabex.slidingmenu.bluetooth.le.LCDSegment6252a j =
                new com.jaltabex.slidingmenu.bluetooth.le.LCDSegment6252a("ms6252a");
        // Byte 23 has one flag set and byte 29 another. The same-named class from the slidingmenu
        // package reports c_1 and f_2, while this package's parser is expected to keep c_2 clear
        // and set f_2 from byte 29.
        j.parseLCDData(frame(32, 23, 0x80, 29, 0x40));
        assertEquals(1, j.c_1);
        assertEquals(0, j.c_2);
        assertEquals(1, j.f_2);
        LCDSegment6252a s = parse6252(23, 0x80, 29, 0x40);
        assertEquals(0, s.c_2);
        assertEquals(1, s.f_2);
    }

    private static LCDSegment6612d parse6612(int... indexValue) {
        LCDSegment6612d s = new LCDSegment6612d("ms6612d");
        s.parseLCDData(frame(32, indexValue));
        return s;
    }

    @Test
    public void frame6612GivesReadingWithOrWithoutItsTwoDigitSuffix() {
        // byte 20 = 0xFE: no suffix, leading zeros dropped
        LCDSegment6612d s = parse6612(9, 0x07, 11, 0x10, 13, 0x12, 20, 0xFE);
        // Digit 7 with a point flag, plus the byte 20 value 0xFE, gives " 0.7" kHz under Frequency
        // and leaves stringLcdNumber1 null.
        assertEquals(" 0.7", s.stringLcdNumber0);
        assertEquals("Frequency", s.stringLcdFunction);
        assertEquals("kHz", s.stringLcdUnit);
        assertNull(s.stringLcdNumber1);
        // any other byte 20 is a two-digit suffix
        s = parse6612(9, 0x00, 10, 0x01, 20, 0x35);
        // The high pair 0x01 and the low pair 0x00 give 0100. The leading zero is dropped to leave
        // 100, and the suffix 35 from byte 20 is appended, giving 10035; cdNumber holds the suffix
        // alone.
        assertEquals(" 10035", s.stringLcdNumber0);
        assertEquals("35", s.cdNumber);
        // A suffix byte whose low nibble is above 9 adds only its first digit, so 0x3A adds 3. A
        // high nibble above 9, as in 0xA5, adds nothing.
        assertEquals(" 1003", parse6612(10, 0x01, 20, 0x3A).stringLcdNumber0);
        assertEquals(" 100", parse6612(10, 0x01, 20, 0xA5).stringLcdNumber0);
    }

    @Test
    public void frame6612BlankSecondDigitAddsNoZero() {
        // high byte 0xAA: both leading digits blank, then 12 and the suffix 35
        com.jaltabex.slidingmenu.bluetooth.le.LCDSegment6612d j =
                new com.jaltabex.slidingmenu.bluetooth.le.LCDSegment6612d("ms6612d");
        // The high pair 0xAA shows two blank digits, so the number starts at the low pair 12 and
        // the suffix follows, giving 1235 with no zero added for the blanks. Both parsers are
        // expected to agree.
        j.parseLCDData(frame(32, 9, 0x12, 10, 0xAA, 20, 0x35));
        assertEquals(" 1235", j.stringLcdNumber0);
        assertEquals(" 1235", parse6612(9, 0x12, 10, 0xAA, 20, 0x35).stringLcdNumber0);
    }

    @Test
    public void frame6612ErrorDisplays() {
        // When the frame has no suffix, pairs at 0xEE read ADJ and pairs at 0xFF read OL on this
        // model.
        assertEquals("ADJ", parse6612(9, 0xEE, 10, 0xEE, 20, 0xFE).stringLcdNumber0);
        assertEquals("OL", parse6612(9, 0xFF, 10, 0xFF, 20, 0xFE).stringLcdNumber0);
    }
}
