/*
 * Maps a gauge reading to an air/fuel ratio using a longer volt-to-ratio table that reaches 4.99
 * V, with linear interpolation between the two entries around the reading. The interleaved
 * full_table is split into volt and ratio arrays in a static block at class load. setInfo chooses
 * the input column, falling back to index 0 when it is missing, and next does the lookup.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AEMWidebandGaugeRev1Calc extends CalcRoutine {

    static final String[] reqLocs = {"AEM-WBO2-gauge-r1"};

    /**
     * Volts ascend from 0 to 4.99 V; readings above 4.99 V clamp to 19.56 and negative readings
     * clamp to 9.72.
     */
    static final float[] full_table = {
            0.f, 9.72f,
            .16f, 10.01f,
            .31f, 10.35f,
            .47f, 10.64f,
            .62f, 10.98f,
            .78f, 11.27f,
            .94f, 11.55f,
            1.09f, 11.9f,
            1.25f, 12.18f,
            1.4f, 12.47f,
            1.56f, 12.81f,
            1.72f, 13.1f,
            1.87f, 13.44f,
            2.03f, 13.73f,
            2.18f, 14.01f,
            2.34f, 14.35f,
            2.5f, 14.64f,
            2.65f, 14.93f,
            2.81f, 15.27f,
            2.96f, 15.56f,
            3.12f, 15.84f,
            3.27f, 16.18f,
            3.43f, 16.47f,
            3.59f, 16.81f,
            3.74f, 17.1f,
            3.9f, 17.39f,
            4.05f, 17.73f,
            4.21f, 18.01f,
            4.37f, 18.36f,
            4.52f, 18.84f,
            4.68f, 18.93f,
            4.83f, 19.26f,
            4.99f, 19.56f,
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
        ind = toc.indexOf( "AEM-WBO2-gauge-r1" );
        if ( ind == -1 ) {
            System.err.println( "AEM-WBO2-gauge-r1 not present!" );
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
        // index ends at the upper neighbour of the reading, or at len when every entry is smaller,
        // which the clamps below rely on.
        for ( index = 0; index < len; index++ ) {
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

        // Example: raw 102 is 2.0 V between 1.87 and 2.03, so slope = (13.73 - 13.44) / 0.16 =
        // 1.8125 and the ratio is 13.44 + 0.13 * 1.8125 ≈ 13.68.
        float slope = ( ratio_table[index] - ratio_table[index - 1] ) / ( volt_table[index] - volt_table[index - 1] );

        return ratio_table[index - 1] + ( ( volts - volt_table[index - 1] ) * slope );
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
