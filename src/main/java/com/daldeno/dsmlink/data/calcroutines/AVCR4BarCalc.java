/*
 * Converts a raw sensor count to gauge pressure by subtracting an offset and dividing by a scale,
 * then passes the result to the base class for unit conversion.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AVCR4BarCalc extends BasePressureCalc {

    static final String[] reqLocs = {"AVCR4BarSensor"};

    int ind;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        ind = toc.indexOf( "AVCR4BarSensor" );
        if ( ind == -1 ) {
            System.err.println( "AVCR4BarSensor not present!" );
            ind = 0;
        }
    }

    protected void doPreloopReset() {
    }

    public float next( float[] vals ) {
        // Raw 78 reads 0 psig, raw 148 gives 70 / 3.5 = 20, and raws below 78 come out negative.
        float psig = (vals[ind] - 78.0f) / 3.5f;
        return convertPSIGToUnits(psig);
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
