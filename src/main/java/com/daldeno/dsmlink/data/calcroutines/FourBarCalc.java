/*
 * Converts the raw four-bar sensor reading to absolute psi, then to the configured units through
 * the altitude-aware absolute path.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class FourBarCalc extends BasePressureCalc
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("FourBarSensor");
		if (ind == -1)
		{
			System.err.println("FourBarSensor not present!");
			ind = 0;
		}
	}

	public float next(float []vals)
	{
		// Raw 255 gives 10 / 16.81 * 112.8, about 67.1 psia.
		float psia = (vals[ind]*10.0f/16.81f)/255.0f*112.8f;
		return convertPSIAToUnits(psia);
	}
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	int ind;
	static final String[] reqLocs = new String[1];
	static
	{
		reqLocs[0] = "FourBarSensor";
	}
}
