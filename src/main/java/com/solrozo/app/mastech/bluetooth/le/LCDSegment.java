/*
 * Decodes one status packet from a Bluetooth LE multimeter into display strings and a numeric
 * reading. parseLCDData must run first: it copies header bytes and unpacks bytes 11 to 14 into the
 * flag fields and LargeNumber, then calls the number, function and unit parsers, which read only
 * that state. Results land in the public string fields and interLcdNumber, and are overwritten on
 * each call.
 */
package com.solrozo.app.mastech.bluetooth.le;

import android.util.Log;

public class LCDSegment {
	public String stringLcdNumber;
	public String stringLcdUnit;
	public String stringLcdFunction;

	public int buttonInfo;
	/**
	 * Reused for every packet; parseLCDData overwrites its digit bytes, sign and dot flags before
	 * they are read.
	 */
	LCDSegmentNumber	LargeNumber = new LCDSegmentNumber();

	public int hold;
	public int min;
	public int minmax;
	public int max;
	public int auto_range;
	int ncv_non_contact_voltage_detection;
	public int low_battery;
	int auto_power_off;

	public int speaker;
	public int diode;
	public int ble;
	int ac;
	int dc;

	int percent;
	int Hz;
	int res;
	public int F;
	public int A;
	public int u1;
	public int n;
	public int m1;
	int V;
	int C0 ;
	int F0;
	int REL;
	int usb;
	int k1;
	int M;

	int apo;
	public double interLcdNumber;
	int hFE;

	public int switchInfo;
	int mastech;
	int productId;
	int version;

	/**
	 * The argument may be a sign-extended byte; shifting by at most 7 and masking still yields
	 * that bit.
	 */
	private int GETBIT(int data, int pos) {
		return (data >> pos) & 0x01;
	}

	// Extracts the 4-bit digit at nibble position pos
	private int GETB4BIT(int bcb, int pos) {
		return ((bcb >> (pos << 2)) & 0xF);
	}

	private static final int SEG_NUMBER_INDEX_SIZE = 15;
	private static final int[] segNumberIndex = { 0x00, 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F,0x38, 0x79, 0x71, 0x40 };
	private static final char[] segNumberValue = { 0x00, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'L', 'E', 'F', '-' };

	// Maps the seven segment bits to the displayed character
	private char parseSegNumber(int[] seg) {
		int i, index = 0;
		for (i = 0; i < 7; i++) {
			index += (seg[i] << i);
		}
		for (i = 0; i < SEG_NUMBER_INDEX_SIZE; i++) {
			if (index == segNumberIndex[i]) {
				return segNumberValue[i];
			}
		}
		return 0x00;
	}

	/**
	 * Builds the reading from four BCD nibbles, high byte first, with the sign in front and dots
	 * placed after digits one to three. Example: BCB_H 0x12, BCB_L 0x34, dot[1] set gives "
	 * 12.34", and Double.valueOf ignores the leading space, so interLcdNumber becomes 12.34.
	 */
	private String parseLcdLabelNumber(LCDSegmentNumber segNumber) {
		String number = new String();
		int[] result = new int[4];
		Boolean isError = false;
		int dot= 0;
		result[0] = GETB4BIT(segNumber.BCB_H, 1);
		result[1] = GETB4BIT(segNumber.BCB_H, 0);
		result[2] = GETB4BIT(segNumber.BCB_L, 1);
		result[3] = GETB4BIT(segNumber.BCB_L, 0);

		number += (segNumber.negative == 0) ? ' ' : '-';

		// A byte of 0xFF arrives here as -1 and suppresses both of its digits.
		if (segNumber.BCB_H != -1) {
			if (result[0] <= 9 && result[0] >= 0)
				number += result[0];
			else
				number += '0';
		}
		if (segNumber.dot[0] != 0) {
			number += '.';
			dot = 1;
		}

		if (segNumber.BCB_H != -1) {
			if (result[1] <= 9 && result[1] >= 0)
				number += result[1];
			else
				number += '0';
		}

		if (segNumber.dot[1] != 0) {
			number += '.';
			dot++;
		}

		if (segNumber.BCB_L != -1) {
			if (result[2] <= 9 && result[2] >= 0)
				number += result[2];
			else
				number += '0';
		}

		if (segNumber.dot[2] != 0) {
			number += '.';
			dot++;
		}

		if (segNumber.BCB_L != -1) {
			if (result[3] <= 9 && result[3] >= 0)
				number += result[3];
			else
				number += '0';
		}

		// Both bytes -1 marks an overload and replaces any partly built text.
		if (segNumber.BCB_L == -1 && segNumber.BCB_H == -1) {
			number = "0.L";
			isError = true;
		}
		if(segNumber.BCB_L == 0x0 && segNumber.BCB_H == 0x0 ){
			if(ncv_non_contact_voltage_detection != 0) {
				number = "EF";
				isError = true;
			}

		}
		if (number.equals(".")) {
			number = "0.L";
			isError = true;
		}
		// More than one dot cannot be parsed as a number, so a fixed placeholder is shown instead.
		if(dot>1){
			number = "00.00";
			isError = true;
		}
		// On every error path the numeric value is reset to 0 rather than left from the previous
		// packet.
		if (isError) {
			interLcdNumber = 0;
		}
		else {
			interLcdNumber = Double.valueOf(number);
		}
		return number;
	}

	/**
	 * Earlier flags take priority, so speaker and V both set yield "Continuity". The AC or DC
	 * prefix is added afterwards, and hFE replaces the whole result.
	 */
	private String parseSegFunction() {
		String func = new String();
		if (speaker != 0) {
			func = "Continuity";
		} else if (diode != 0) {
			func = "Diode Test";
		} else if (V != 0) {
			func = "Voltage";
		} else if (A != 0) {
			func = "Current";
		} else if (res != 0) {
			func = "Resistance";
		} else if (F != 0) {
			func = "Capacitance";

		} else if (Hz != 0) {
			func = "Frequency";
		}

		else if ((C0 != 0) || (F0 != 0)) {
			func = "Temperature";

		} else if (percent != 0) {
			func = "Duty Cycle";
            
		}else if (ncv_non_contact_voltage_detection != 0) {
			func = "NCV";

		}

		if (ac != 0) {
			func = "AC " + func;
		} else if (dc != 0) {
			func = "DC " + func;
		}

		if (hFE != 0) {
			func = "hFE";
		}

		return func;
	}

	private String parseSegUnit() {
		String unit = new String();

		// This branch returns early, so k1 and M are never applied to volts or amps. If u1 and m1
		// are both set, "u" wins, so u1 with V gives "uV".
		if (V != 0 || A != 0) {
			if (u1 != 0) {
				unit = "u";
			} else if (m1 != 0) {
				unit = "m";
			}

			if (V != 0) {
				unit += "V";
			} else if (A != 0) {
				unit += "A";
			}
			return unit;
		}

		if (F != 0) { // F
			if (n != 0) {
				unit = "n";
			} else if (u1 != 0) {
				unit = "u";
			} else if (m1 != 0) {
				unit = "m";
			}
			unit += "F";

		} else if (res != 0 || Hz != 0) { //ohm, Hz
			if (M != 0) {
				unit = "M";
			} else if (k1 != 0) {
				unit = "k";
			}

			if (res != 0) {
				unit += "\u03A9";// ohm
			} else {
				unit += "Hz";
			}

		} else if (C0 != 0) { // celsius
			unit = "\u00B0C";

		} else if (F0 != 0) { //fahrenheit
			unit = "\u00B0F";

		} else if (percent != 0) {
			unit = "%";
            
		}
		return unit;
	}

	/**
	 * Needs at least 15 bytes. Every flag is set from bits before the parsers run, because they
	 * read these fields.
	 */
	public void parseLCDData(byte[] data) {
		byte head = data[0];
		mastech = data[3];

		// Bytes 4 and 5 are combined high byte first and masked to avoid sign extension.
		productId = ((data[4] & 0xff) << 8) + (data[5] & 0xff);
		version = data[6];

		switchInfo = data[7];
		buttonInfo = data[8];
		if(buttonInfo != -1)

			Log.v("meterdebug1","buttonInfo:"+buttonInfo);

		LargeNumber.BCB_L = (data[9]);
		LargeNumber.BCB_H =(data[10]);
		LargeNumber.negative =GETBIT(data[11],7);
		LargeNumber.dot[0] =GETBIT(data[11],6);
		LargeNumber.dot[1] =GETBIT(data[11],5);
		LargeNumber.dot[2] =GETBIT(data[11],4);

		max=GETBIT(data[11],3);
		min=GETBIT(data[11],2);
		minmax=GETBIT(data[11],1);
		auto_range=GETBIT(data[11],0);

		low_battery=GETBIT(data[12],7);
		diode=GETBIT(data[12],6);
		speaker=GETBIT(data[12],5);
		n=GETBIT(data[12],4);
		u1=GETBIT(data[12],3);
		m1=GETBIT(data[12],2);
		F=GETBIT(data[12],1);
		A=GETBIT(data[12],0);

		dc=GETBIT(data[13],7);
		ac=GETBIT(data[13],6);
		V=GETBIT(data[13],5);
		k1=GETBIT(data[13],4);
		M=GETBIT(data[13],3);
		res=GETBIT(data[13],2);
		Hz=GETBIT(data[13],1);
		percent=GETBIT(data[13],0);

		hold=GETBIT(data[14],7);
		ncv_non_contact_voltage_detection=GETBIT(data[14],6);
		C0=GETBIT(data[14],5);
		F0=GETBIT(data[14],4);
		usb=GETBIT(data[14],3);
		REL=GETBIT(data[14],2);
		apo=GETBIT(data[14],1);
		hFE=GETBIT(data[14],0);

		stringLcdNumber = parseLcdLabelNumber(LargeNumber);
		stringLcdFunction = parseSegFunction();
		stringLcdUnit = parseSegUnit();
		// A zero switch or button byte overrides the parsed function and unit, but the number is
		// still parsed above.
		if(switchInfo ==0||buttonInfo==0) {
			stringLcdUnit = "";
			stringLcdFunction = "poweroff";
		}
       
	}
}
