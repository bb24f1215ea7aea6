/*
 * Converts one raw wideband reading to an air-fuel ratio by piecewise-linear lookup in two
 * parallel 16-entry tables. Readings outside the table range are clamped to the end ratios.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class FJOWidebandCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("FJO-WBO2");
		if (ind == -1)
		{
			System.err.println("FJO-WBO2 not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}

	public float next(float[] vals)
	{
		float volts = vals[ind] / (51);
		int len = volt_table.length;
		int index = 0;
		// Scans for the first table voltage at or above the reading; an exact hit returns its
		// ratio directly.
		for (index = 0; index < len; index++)
		{
			if (volts == volt_table[index])
				return ratio[index];
			else if (volts < volt_table[index])
				break;
		}
		// Below the first entry or above the last, the end ratio is returned instead of
		// extrapolating.
		if (index == 0)
			return ratio[0];
		else if (index == len)
			return ratio[len-1];
		else
		{
			float slope = (ratio[index] - ratio[index-1])/(volt_table[index] - volt_table[index-1]);
			// Example: 1.00 volts lies between 0.94 and 1.09, so the result is 10.3 + 0.06 * 0.4 /
			// 0.15 = 10.46.
			return (float) (ratio[index-1] + (volts - volt_table[index-1]) * slope);
		}
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	int ind;
	static final String[] reqLocs = new String[1];
	static
	{
		reqLocs[0] = "FJO-WBO2";
	}
	/**
	 * volt_table must stay ascending and the same length as ratio, because the scan and the
	 * interpolation index both arrays together.
	 */
	final static float[] volt_table = new float[] {
		 0.78f,  0.94f,	 1.09f,	 1.25f,	 1.40f,	 1.56f,	 1.72f,	 1.87f,
		 2.03f,	 2.18f,	 2.34f,	 2.50f,	 2.65f,	 2.81f,	 2.96f,	 3.12f
	};
	final static float[] ratio = new float[] {
		10.0f, 10.3f, 10.7f, 11.1f, 11.4f, 11.8f, 12.2f, 12.6f,
		13.1f, 13.5f, 14.1f, 14.7f, 15.7f, 17.0f, 18.6f, 20.0f
	};
}
