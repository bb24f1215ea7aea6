/*
 * Passes one logged column through unchanged, and uses a bit mask built by addECUID to decide
 * which ECUs get its location.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class RawCalc extends CalcRoutine
{
	public RawCalc(String _addrName)
	{
		reqLocs[0] = _addrName;
	}

	public void setInfo(TOC toc, DisplayDesc desc)
	{
		// The column is looked up by the display name, not by the address name given to the
		// constructor.
		myIndx = toc.indexOf(desc.getName());
		if(myIndx == -1)
		{
			System.err.println(desc.getName() + " not present!");
			myIndx = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		return vals[myIndx];
	}

	public String[] getReqLocs(int ecuid)
	{
		// Every bit of ecuid must be registered: after addECUID(1) and addECUID(4) the mask is 5,
		// so ecuid 4 returns the location and ecuid 2 returns null.
		if((ecuids&ecuid) != ecuid) return null;
		return reqLocs;
	}
	
	public void addECUID(int id)
	{
		ecuids |= id;
	}
	
	int ecuids = 0;
	String[] reqLocs = new String[1];
	int myIndx;
}
