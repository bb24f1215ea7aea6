/*
 * Expands a companded knock byte into a linear count and holds the last non-zero result, so zero
 * readings repeat the previous knock value.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class CompandedKnockLCalc extends CalcRoutine {
	String addrName;

	public CompandedKnockLCalc(String _addrName) {
		addrName = _addrName;
		reqLocs[0] = _addrName;
	}

	public void setInfo(TOC toc, DisplayDesc desc) {
		valInd = toc.indexOf(addrName);
		if (valInd == -1) {
			System.err.println(addrName + " not present!");
			valInd = 0;
		}
	}

	protected void doPreloopReset() {
	}

	int savedKnock = 0;

	public float next(float[] vals) {
		// expand the companded knock byte; the last non-zero value is held
		int knock = ((int) vals[valInd]) & 0xff;
		// Low codes subtract 10, clamp at 0, then halve rounding up. So 30 gives 10, and 102 gives
		// 46.
		if (knock <= 102) {
			knock -= 10;
			if (knock < 0)
				knock = 0;
			knock += knock & 1;
			knock /= 2;
		}
		else {
			// High codes subtract 79 and double, capped at 255. So 103 gives 48, and 255 is capped
			// at 255.
			knock -= 79;
			knock *= 2;
			if (knock > 255)
				knock = 255;
		}
		// savedKnock persists across calls, and nothing in this class clears it.
		if (knock > 0)
			savedKnock = knock;
		return savedKnock;
	}

	public String[] getReqLocs(int ecuid) {
		return reqLocs;
	}

	String[] reqLocs = new String[1];
	int valInd;
}
