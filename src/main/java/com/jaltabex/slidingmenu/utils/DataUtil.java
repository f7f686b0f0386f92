/*
 * Turns a hex string into bytes, two digits per byte, dropping any odd trailing digit; null or
 * blank input gives an empty array.
 */
package com.jaltabex.slidingmenu.utils;

public class DataUtil
{
	public static byte[] hexString2ByteArray(String data)
	{
		byte[] result = null;
		if(data == null || "".equals(data.trim()))
		{
			return new byte[0];
		}
		result = new byte[data.length() / 2];
		for (int i = 0; i < data.length() / 2; i++)
		{
			result[i] = (byte) Integer.parseInt(
					data.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
