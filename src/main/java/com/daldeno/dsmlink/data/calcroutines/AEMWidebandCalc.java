/*
 * Maps a wideband sensor reading to an air/fuel ratio by piecewise-linear lookup in a fixed
 * volt-to-ratio table. The interleaved pairs in full_table are split once, at class load, into the
 * parallel volt_table and ratio_table arrays that next scans. setInfo must run first so next reads
 * the right column, and a missing column falls back to index 0.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AEMWidebandCalc extends CalcRoutine {

    static final String[] reqLocs = {"AEM-WBO2"};

    /**
     * Pairs of (volts, ratio); volts must rise strictly from pair to pair, because next stops at
     * the first larger entry and divides by the difference between neighbouring volts.
     */
    static final float[] full_table = {
            0.78f, 9.09f,
            0.94f, 9.26f,
            1.09f, 9.44f,
            1.25f, 9.61f,
            1.4f, 9.78f,
            1.56f, 9.95f,
            1.72f, 10.12f,
            1.87f, 10.29f,
            2.03f, 10.47f,
            2.18f, 10.69f,
            2.34f, 10.92f,
            2.5f, 11.15f,
            2.65f, 11.38f,
            2.81f, 11.67f,
            2.96f, 11.95f,
            3.12f, 12.24f,
            3.28f, 12.58f,
            3.43f, 12.92f,
            3.58f, 13.27f,
            3.74f, 13.67f,
            3.9f, 14.13f,
            4.05f, 14.64f,
            4.21f, 15.21f,
            4.37f, 15.84f,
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
        ind = toc.indexOf( "AEM-WBO2" );
        if ( ind == -1 ) {
            System.err.println( "AEM-WBO2 not present!" );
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
        // The scan stops at the first entry above the reading, so index ends as the upper
        // neighbour, or as len when every entry is smaller.
        for ( index = 0; index < len; index++ ) {
            if ( volts == volt_table[index] ) {
                return ratio_table[index];
            }
            if ( volts < volt_table[index] ) {
                break;
            }
        }

        // Readings below 0.78 V clamp to 9.09, and readings past 4.37 V leave index at len and
        // clamp to 15.84.
        if ( index == 0 ) {
            return ratio_table[0];
        }

        if ( index == len ) {
            return ratio_table[len - 1];
        }

        // Example: raw 102 is 2.0 V and the scan stops at 2.03, so slope = (10.47 - 10.29) / 0.16
        // = 1.125 and the result is 10.29 + 0.13 * 1.125 ≈ 10.436.
        float slope = ( ratio_table[index] - ratio_table[index - 1] ) / ( volt_table[index] - volt_table[index - 1] );

        return ratio_table[index - 1] + ( ( volts - volt_table[index - 1] ) * slope );
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

}
