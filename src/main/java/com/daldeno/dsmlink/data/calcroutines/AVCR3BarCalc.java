/*
 * Converts a raw sensor count straight to gauge pressure with a linear offset and scale, without a
 * volts step, and passes it to the base class for unit conversion.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AVCR3BarCalc extends BasePressureCalc {

    static final String[] reqLocs = {"AVCR3BarSensor"};

    int ind;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        ind = toc.indexOf( "AVCR3BarSensor" );
        if ( ind == -1 ) {
            System.err.println( "AVCR3BarSensor not present!" );
            ind = 0;
        }
    }

    protected void doPreloopReset() {
    }

    public float next( float[] vals ) {
        // Raw 103 reads 0 psig, raw 153 gives 50 * 0.18964 ≈ 9.48, and raws below 103 come out
        // negative.
        float psig = (vals[ind] - 103.0f) * .18964f;
        return convertPSIGToUnits(psig);
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
