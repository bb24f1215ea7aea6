/*
 * Reports the RawRrO2Volts column, located once by setInfo, as volts.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class RearO2Calc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("RawRrO2Volts");
		if(ind == -1)
		{
			System.err.println("RawRrO2Volts not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Counts are scaled by 1/51, so 51 reads 1 V and 255 reads 5 V.
		return vals[ind] / 51;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"RawRrO2Volts"};
	
	int ind;

}
