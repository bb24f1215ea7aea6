/*
 * Maps a gauge output reading to an air/fuel ratio through a fixed volt-to-ratio table,
 * interpolating linearly between neighbouring entries. The static block splits the interleaved
 * full_table pairs into parallel volt_table and ratio_table arrays once, before any instance runs.
 * setInfo picks the input column and must precede next; a missing column falls back to index 0.
 * doPreloopReset has nothing to reset.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AEMWidebandGaugeCalc extends CalcRoutine {

    static final String[] reqLocs = {"AEM-WBO2-gauge"};

    /**
     * Volts must ascend pair by pair. Because the table starts at 0 V, only a negative reading
     * hits the lower clamp, and anything past 4.05 V returns 18.1.
     */
    static final float[] full_table = {
             0.f, 10.0f,
            .16f, 10.32f,
            .31f, 10.62f,
            .47f, 10.94f,
            .62f, 11.24f,
            .78f, 11.56f,
            .94f, 11.88f,
            1.09f, 12.18f,
            1.25f, 12.5f,
            1.4f, 12.8f,
            1.56f, 13.12f,
            1.72f, 13.44f,
            1.87f, 13.74f,
            2.03f, 14.06f,
            2.18f, 14.36f,
            2.34f, 14.68f,
            2.5f, 15.0f,
            2.65f, 15.3f,
            2.81f, 15.62f,
            2.96f, 15.92f,
            3.12f, 16.24f,
            3.27f, 16.54f,
            3.43f, 16.86f,
            3.59f, 17.18f,
            3.74f, 17.48f,
            3.9f, 17.8f,
            4.05f, 18.1f,
    };

    static final float[] volt_table = new float[full_table.length / 2];
    static final float[] ratio_table = new float[full_table.length / 2];

    static {
        for ( int i = 0; i < volt_table.length; ++i ) {
            volt_table[i] = full_table[i * 2];
            ratio_table[i] = full_table[( i * 2 ) + 1];
        }
    }

    int ind;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        ind = toc.indexOf( "AEM-WBO2-gauge" );
        if ( ind == -1 ) {
            System.err.println( "AEM-WBO2-gauge not present!" );
            ind = 0;
        }
    }

    protected void doPreloopReset() {
    }

    public float next( float[] vals ) {
        float volts = vals[ind];

        volts = volts / 51.0f;

        int len = volt_table.length;
        int index = 0;
        for ( index = 0; index < len; index++ ) {
            // An exact float match returns the table value without interpolating.
            if ( volts == volt_table[index] ) {
                return ratio_table[index];
            }
            if ( volts < volt_table[index] ) {
                break;
            }
        }

        if ( index == 0 ) {
            return ratio_table[0];
        }

        if ( index == len ) {
            return ratio_table[len - 1];
        }

        // Example: raw 102 is 2.0 V and the scan stops at 2.03, so slope = (14.06 - 13.74) / 0.16
        // = 2.0 and the ratio is 13.74 + 0.13 * 2.0 = 14.0.
        float slope = ( ratio_table[index] - ratio_table[index - 1] ) / ( volt_table[index] - volt_table[index - 1] );

        return ratio_table[index - 1] + ( ( volts - volt_table[index - 1] ) * slope );
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
