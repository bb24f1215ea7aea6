/*
 * Reports one flag from a raw location as 1 or 0. All masked bits must be set for a 1, and the
 * result is optionally inverted. The required location is returned only for ECU ids covered by the
 * ecuids bit set.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class BitCalc extends CalcRoutine {
	String addrName;

	public static final boolean NEG = true;

	public BitCalc(int _ecuids, String _addrName, int _mask) {
		this(_ecuids, _addrName, _mask, false);
	}

	public BitCalc(int _ecuids, String _addrName, int _mask, boolean _negate) {
		ecuids = _ecuids;
		reqLocs[0] = _addrName;
		addrName = _addrName;
		mask = _mask;
		negate = _negate;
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

	public float next(float[] vals) {
		// Every bit in mask must be set. With mask 0x06, raw 6 gives true but raw 4 gives false.
		boolean value = (((int) vals[valInd]) & mask) == mask;
		if (negate)
			value = !value;
		return value ? 1 : 0;
	}

	public String[] getReqLocs(int ecuid) {
		// Returns null unless every bit of ecuid is also in ecuids. For example, ecuids 3 accepts
		// 1, 2 or 3 but not 4.
		if ((ecuids & ecuid) != ecuid)
			return null;
		else
			return reqLocs;
	}

	String[] reqLocs = new String[1];
	int valInd;
	int mask;
	boolean negate;
	int ecuids;
}
