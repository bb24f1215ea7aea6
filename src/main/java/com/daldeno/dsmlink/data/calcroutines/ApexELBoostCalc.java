/*
 * Converts a sensor reading to gauge pressure with two straight-line segments joined at 1.1488 V,
 * then lets the base class convert units.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class ApexELBoostCalc extends BasePressureCalc {

    static final String[] reqLocs = {"ApexELBoostSensor"};

    int ind;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        ind = toc.indexOf( "ApexELBoostSensor" );
        if ( ind == -1 ) {
            System.err.println( "ApexELBoostSensor not present!" );
            ind = 0;
        }
    }

    public float next( float[] vals ) {
        float volts = vals[ind];

        volts = volts / 51.0f;

        float psig;

        // Example: raw 102 is 2.0 V, above the break, so 14.22 * (1.4388 - 0.7771) ≈ 9.41 psig;
        // raw 51 (1.0 V) uses the lower line and gives about -1.62.
        if ( volts > 1.1488f ) {
            psig = (14.22f * ((.7194f * volts) - .7771f));
        }
        else {
            psig = (14.22f * ((1.0989f * volts) - 1.2131f));
        }

        return convertPSIGToUnits( psig );
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
