package com.daldeno.dsmlink.data;

import java.text.DecimalFormat;

/** 
 * Provides formatting for number types.
 * None of the functions which return String objects add a carriage
 * return "\n" characters to the end.
 */
public class Formatter 
{
	/**
	 * prec must be 0..MAXPREC (6), or formatters throws ArrayIndexOutOfBoundsException.
	 * format(3.14159f, 2) gives "3.14".
	 */
	public static String format(float val, int prec) {
		return formatters[prec].format(val);
	}

	/**
	 * Convert an int to a 2 character Hex equivalent String,
	 * 'truncating' to the lowest 8 bits.
	 * @param val the value to be converted.
	 * 
	 * @return String representation of the value passed in, with no
	 * number formatting
	 */
	public static String toHex2(int val) 
	{
		// Only the low 8 bits are used: toHex2(0x1A5) gives "A5".
		return "" + hexDigits[(val & 0xf0) >> 4] + hexDigits[(val & 0xf)];
	}

	public static String toHex4(int val)
	{
		// toHex4(0x12345) gives "2345".
		return toHex2((val & 0xff00) >> 8) + toHex2((val & 0xff));
	}

	/**
	 * Upper-cases first, so "0x1f" gives 31. Characters outside 0-9 and A-F count as 0, so "1G"
	 * gives 16.
	 */
	public static int fromHex(String value) {
		value = value.toUpperCase();
		if (value.length() > 2 && value.charAt(1) == 'X')
			value = value.substring(2);
		int fact = 1, retval = 0;
		for (int i = 0, len = value.length(); i < len; i++, fact *= 16)
			retval += fact * fromHex(value.charAt(value.length()-i-1));
		return retval;
	}

	public static int fromHex(char digit) {
		if (digit >= '0' && digit <= '9')
			return digit - '0';
		if (digit >= 'A' && digit <= 'F')
			return digit - 'A' + 10;
		//invalid digits are treated as 0 rather than throwing
		return 0;
	}

	public static final char hexDigits[] = 
	{'0', '1', '2', '3', '4', '5', '6', '7', 
	 '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' 	};

	private static DecimalFormat[] formatters = new DecimalFormat[7];
	public final static int MAXPREC = 6;

	public static String pad(int val, int digits)
	{
		return doPad(val, digits, ' ');
	}

	public static String padZero(int val, int digits)
	{
		return doPad(val, digits, '0');
	}

	/**
	 * Longer values are never truncated. padZero(7, 3) gives "007".
	 */
	public static String doPad(int val, int digits, char padVal)
	{
		StringBuffer buff = new StringBuffer(Integer.toString(val));
		if(buff.length() < digits)
		{
			int cnt = digits - buff.length();
			for(int i=0; i<cnt; i++)
				buff.insert(0, padVal);
		}
		return buff.toString();
	}

	static {
		// Builds "#0", "#0.0" up to "#0.000000", one per precision. Each keeps at least one
		// integer digit, so 0.5 at prec 1 prints "0.5".
		String precString = "0";
		for (int prec = 0; prec <= MAXPREC; prec++) {
			if (prec == 0)
				formatters[prec]=new DecimalFormat("#0");
			else {
				formatters[prec] = new DecimalFormat("#0."+precString);
				precString += '0';
			}
			formatters[prec].setMinimumIntegerDigits(1);
		}
	} 

}
