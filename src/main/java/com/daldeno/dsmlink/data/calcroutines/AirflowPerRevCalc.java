/*
 * Turns the grams per second from an embedded AirflowCalc into an amount per revolution by
 * multiplying by RawMPR and dividing by 62500. setInfo and doPreloopReset are forwarded to the
 * embedded routine, and its required columns are reused because they already include RawMPR.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AirflowPerRevCalc extends CalcRoutine {

    AirflowCalc gpsCalc = new AirflowCalc();

    int mprInd;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        gpsCalc.setInfo(toc,desc);

        mprInd = toc.indexOf( "RawMPR" );
        if ( mprInd == -1 ) {
            System.err.println( "AirflowPerRevCalc: RawMPR not present!" );
            mprInd = 0;
        }
    }

    protected void doPreloopReset() {
        gpsCalc.reset();
    }

    public float next( float[] vals ) {
        float airAmt = gpsCalc.nextGramsPerSec( vals );

        // Example: 45.4 gm/sec at RawMPR 500 gives 45.4 * 500 / 62500 ≈ 0.363.
        return airAmt * vals[mprInd] / 62500.0f;
    }

    public String[] getReqLocs( int ecuid ) {
        return gpsCalc.getReqLocs( ecuid );
    }

}
