/*
 * Scales the raw battery reading into volts by a fixed factor. It reads the slot that setInfo
 * resolves for RawBatVolts, falling back to index 0.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class BatVoltsCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("RawBatVolts");
		if (ind == -1)
		{
			System.err.println("RawBatVolts not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	public float next(float[] vals)
	{
		// Raw 190 gives 190 * 0.073 = 13.87 volts.
		return vals[ind]*0.073f;
	}
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	int ind;
	static final String[] reqLocs = new String[1];
	static
	{
		reqLocs[0] = "RawBatVolts";
	}
}
