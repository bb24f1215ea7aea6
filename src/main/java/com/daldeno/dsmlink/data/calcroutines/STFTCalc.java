/*
 * Converts the STFuelTrim byte, located once by setInfo, into a signed trim centred on 128.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class STFTCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		STFTind = toc.indexOf("STFuelTrim");
		if(STFTind == -1)
		{
			System.err.println("STFTind not present!");
			STFTind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Raw 128 gives 0 and each count is 25/128: raw 160 gives 32 * 25 / 128 = 6.25, and raw 0
		// gives -25.
		return (vals[STFTind] - 128) * 25 / 128;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"STFuelTrim"};
	
	int STFTind;
}
