/*
 * Converts a sensor reading to temperature with one linear formula in Celsius, then converts to
 * display units through the base class; the preferred display range spans 235 to 1300 °C.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class ApexELEGTCalc extends BasicTempCalc {

    static final String[] reqLocs = {"ApexELEGTSensor"};

    int ind;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        ind = toc.indexOf( "ApexELEGTSensor" );
        if ( ind == -1 ) {
            System.err.println( "ApexELEGTSensor not present!" );
            ind = 0;
        }
    }

    public float next( float[] vals ) {

        float volts = vals[ind];

        volts = volts / 51.0f;

        // Example: raw 102 is 2.0 V, giving 235.1276 + 425.5318 ≈ 660.7 °C; zero volts gives about
        // 235.1, which matches the preferred minimum.
        float retValC = ( 235.1276f + ( volts * ( 212.7659f  ) ) );

        return convertToUnitsFromC( retValC );
    }

    public int getPreferredMax() {
        // For positive values, adding 0.5 before the int cast rounds the maximum to the nearest
        // whole unit; the minimum subtracts 0.5 instead.
        return (int) ( convertToUnitsFromC( 1300 ) + .5f );
    }

    public int getPreferredMin() {
        return (int) ( convertToUnitsFromC( 235 ) - .5f );
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
