/*
 * Converts one sensor column into pressure with the same volts, offset and clamp steps as
 * AEM35BarCalc but a 75 span, then passes PSIA to the base class for unit conversion.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AEM5BarCalc extends BasePressureCalc {

    static final String[] reqLocs = {"AEM5BarSensor"};

    int ind;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        ind = toc.indexOf( "AEM5BarSensor" );
        if ( ind == -1 ) {
            System.err.println( "AEM5BarSensor not present!" );
            ind = 0;
        }
    }

    public float next( float[] vals ) {
        float volts = vals[ind];

        volts = volts / 51.0f;

        volts = volts - 0.5f;
        if ( volts < 0 ) {
            volts = 0;
        }

        // Example: raw 153 is 2.5 V after the offset, so 2.5 * 75 / 4 = 46.875 PSIA.
        float psia = ( volts * 75.0f ) / 4.0f;

        return convertPSIAToUnits( psia );
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
