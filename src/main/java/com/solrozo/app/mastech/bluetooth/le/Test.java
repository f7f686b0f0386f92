/*
 * Standalone main that prints a byte cast and sample nibbles, then builds and prints a digit
 * string from the two nibbles of 0x82.
 */
package com.solrozo.app.mastech.bluetooth.le;

public class Test {
	public static void main(String[] args) {
		System.out.println((byte) 0xfe);
		System.out.println(getB4bit(0x8a, 0));
		System.out.println(getB4bit(0x8a, 1));
		int segCDLow = getB4bit(0x82, 0);
		int segCDHigh = getB4bit(0x82, 1);
		String s = "";
		if(segCDLow != 10) {
			s = s + segCDLow;
		}
		if(segCDHigh != 0 || segCDLow == 10) {
			s = s + segCDHigh;
		}
		if(segCDHigh != 10) {
			s = s + segCDHigh;
			if(segCDLow != 10) {
				s = s + segCDHigh + segCDLow;
			}
		}

		String s1 = "" + s;
		System.out.println(s1);
		System.out.println(s);
	}

	//取出第group组的4位
	private static int getB4bit(int data, int group) {
		// Shift binds tighter than the mask, so group 0 gives the low four bits and group 1 the
		// next four; 0x8a gives 10, then 8.
		return (data >> (group*4) & 0x0f);
	}
}
