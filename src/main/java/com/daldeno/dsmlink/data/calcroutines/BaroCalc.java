/*
 * Converts the raw barometric reading to a pressure value with a fixed linear scale. It reads the
 * slot that setInfo resolves for RawBaroPress, and falls back to index 0 when that location is
 * missing.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class BaroCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("RawBaroPress");
		if (ind == -1)
		{
			System.err.println("RawBaroPress not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	public float next(float[] vals)
	{
		// Raw 100 gives 100 * 0.146 + 0.11 = 14.71.
		return vals[ind]*0.146f + 0.11f;
	}
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	int ind;
	static final String[] reqLocs = new String[1];
	static
	{
		reqLocs[0] = "RawBaroPress";
	}
}
