/*
 * Turns the raw PLX-WBO2 sample into an air/fuel ratio: setInfo finds that column in the TOC once,
 * and next reads it from each row of values.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

// Linear wideband output: AFR = 2 * volts + 10.

public class PLXWidebandCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("PLX-WBO2");
		if(ind == -1)
		{
			System.err.println("PLX-WBO2 not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Counts divided by 51 give volts; raw 128 yields 128.5 / 51 ≈ 2.52 V, so the ratio is
		// about 15.04.
		float volts = (vals[ind] + 0.5f) / 51;
		return (volts * 2) + 10;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"PLX-WBO2"};
	
	int ind;

}
