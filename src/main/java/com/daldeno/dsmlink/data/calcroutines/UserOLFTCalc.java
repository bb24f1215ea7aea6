/*
 * Converts the ManualOLFT byte, located once by setInfo, into a signed value centred on 128.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class UserOLFTCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		OLFTind = toc.indexOf("ManualOLFT");
		if(OLFTind == -1)
		{
			System.err.println("ManualOLFT not present!");
			OLFTind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Each count is 25/64, so raw 0 gives -50, raw 128 gives 0 and raw 255 about 49.6.
		return (vals[OLFTind] - 128) * 25 / 64;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}

	static final String[] reqLocs = {"ManualOLFT"};
	
	int OLFTind;
}
