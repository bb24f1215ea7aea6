/*
 * Placeholder routine that needs no locations and always yields 0, with empty hooks for setup and
 * reset.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class DummyCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
	}

	protected void doPreloopReset()
	{
	}
	public float next(float[] vals)
	{
	    return 0.0f;
	}
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	final static String[] reqLocs = new String[0];
}
