/*
 * Converts the raw coolant reading to temperature by interpolating a 17-entry Celsius table, then
 * converts the result to the chosen unit. The index comes from setInfo, falling back to 0.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class CoolantTempCalc extends BasicTempCalc {
	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf("RawCoolantTemp");
		if (ind == -1) {
			System.err.println("RawCoolantTemp not present!");
			ind = 0;
		}
	}

	static final int[] interp = new int[] { 238, 190, 160, 144, 132, 123, 115,
											108, 101, 95, 88, 81, 73, 64, 51,
											21, 21 };
	int ind;
	public float next(float[] vals) {
		// linear interpolation over the table in steps of 16 raw counts, offset by 80 C
		int RIT16 = (int) vals[ind] / 16;
		// Example: raw 40 uses entries 160 and 144 with remainder 8, giving 160 - 8 * 16 / 16 - 80
		// = 72 C.
		float retVal = interp[RIT16] -
		(float)(vals[ind] % 16) * (interp[RIT16] - interp[RIT16 + 1]) / 16 - 80;
		return convertToUnitsFromC(retVal);
	}
	public String[] getReqLocs(int ecuid) {
		return reqLocs;
	}

	static final String[] reqLocs = new String[1];
	static
	{
		reqLocs[0] = "RawCoolantTemp";
	}
}
