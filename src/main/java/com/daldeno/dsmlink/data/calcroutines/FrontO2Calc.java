/*
 * Reports the front oxygen sensor reading in volts by dividing the raw count by 51. It reads the
 * slot setInfo resolves, falling back to index 0.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class FrontO2Calc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("RawFrO2Volts");
		if (ind == -1)
		{
			System.err.println("RawFrO2Volts not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	public float next(float[] vals)
	{
		// Raw 0 to 255 maps to 0 to 5 volts.
		return vals[ind]/(51);
	}
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	int ind;
	static final String[] reqLocs = new String[1];
	static
	{
		reqLocs[0] = "RawFrO2Volts";
	}
}
