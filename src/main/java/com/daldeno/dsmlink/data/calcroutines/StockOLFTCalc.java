/*
 * Converts the OpenLoopEnrichment byte, located once by setInfo, into a signed value centred on
 * 128.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class StockOLFTCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		OLFTind = toc.indexOf("OpenLoopEnrichment");
		if(OLFTind == -1)
		{
			System.err.println("OpenLoopEnrichment not present!");
			OLFTind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Raw 128 maps to 0, raw 0 to -100 and raw 255 to about 99.2, because each count is
		// 100/128.
		return (vals[OLFTind] - 128) * 100 / 128;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"OpenLoopEnrichment"};
	
	int OLFTind;
}
