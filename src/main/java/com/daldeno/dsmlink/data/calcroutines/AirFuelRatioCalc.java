/*
 * Estimates the air/fuel ratio from air mass and injected fuel for each sample. setInfo finds the
 * RawMPR and InjOnTime columns and also configures the embedded AirflowCalc. doPreloopReset resets
 * that routine and reads injector flow rate, dead time and fuel specific gravity from CalcProps,
 * so it has to run before next. next takes grams per second from the embedded routine, applies a
 * correction factor interpolated over 50 gm/sec bands, and divides by fuel mass derived from
 * injector on time as a share of revolution time.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.FloatPropertyDesc;
import com.daldeno.dsmlink.data.IntPropertyDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class AirFuelRatioCalc extends CalcRoutine {

    /**
     * Used only for nextGramsPerSec, so its unit setting does not affect this ratio.
     */
    AirflowCalc gpsCalc = new AirflowCalc();

    float injFlowRate;
    float injDeadTime;
    float fuelSG;
    float injFlowRateAdj;
    
    static final String[] reqLocs = {"TBCrctdAirVolPerRev",
                                     "InjOnTime",
                                     "RawMPR"};

    int mprInd;
    int injInd;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        gpsCalc.setInfo(toc,desc);

        mprInd = toc.indexOf( "RawMPR" );
        injInd = toc.indexOf( "InjOnTime" );
        if ( mprInd == -1 ) {
            System.err.println( "AFCalc: RawMPR not present!" );
            mprInd = 0;
        }
        if ( injInd == -1 ) {
            System.err.println( "AFCalc: InjOnTime not present!" );
            injInd = 0;
        }
    }

    protected void doPreloopReset() {
        gpsCalc.reset();

        injFlowRate = CalcProps.getIntProperty( "Injector.flowrate.ccmin", 450 );
        injDeadTime = CalcProps.getIntProperty( "Injector.deadtime.usesc", 0 );
        fuelSG = CalcProps.getFloatProperty( "Fuel.sg", 0.76f );

        // Precomputed once per reset so next only multiplies; with the defaults it is 450 / 60 *
        // 0.76 = 5.7.
        injFlowRateAdj = (((float)injFlowRate/60.0f)*fuelSG);
    }

    /**
     * Correction factors at 0, 50, ... 350 gm/sec. next interpolates between neighbours and, from
     * 350 upward, uses the last factor unchanged.
     */
    protected static final float[] adjusts = { 1.11f, 1.03f, 1.09f, 1.1f, 1.12f, 1.11f, 1.06f, 1.06f };

    public float next( float[] vals ) {

        float airAmt = gpsCalc.nextGramsPerSec( vals );

        // Example: 120 gm/sec falls in band 2 with 20 left over, so the factor is 1.09 + (1.1 -
        // 1.09) * 20 / 50 = 1.094, giving about 131.3, and about 29.4 after the division by 4.47.
        int index = (int) ( airAmt / 50 );
        if ( index >= 7 ) {
            airAmt = airAmt * adjusts[ 7 ];
        }
        else {
            float remain = airAmt - ( index * 50 );
            airAmt = airAmt * ( adjusts[ index ] + ( ( ( adjusts[ index + 1 ] - adjusts[ index ] ) * remain ) / 50.0f ) );
        }

        airAmt = airAmt / 4.47f;
        

        // Revolution time is RawMPR times 32. The on time loses a fixed 700 plus the configured
        // dead time and is capped at revTime, so the duty never exceeds 1.
        float revTime = vals[mprInd] * 8 * 4;
        float injOnTime = vals[injInd] - 700 - injDeadTime;
        if ( injOnTime > revTime ) {
            injOnTime = revTime;
        }

        // Example: RawMPR 500 gives revTime 16000, and InjOnTime 4700 with zero dead time gives
        // 4000, so fuel is 5.7 * 0.25 = 1.425 and the ratio is about 29.4 / 1.425 ≈ 20.6.
        float fuelAmt = injFlowRateAdj  * ( injOnTime / revTime );

        // Zero or negative fuel returns 100 instead of dividing by zero or yielding a negative
        // ratio, and so does a zero revolution time, which makes fuelAmt NaN.
        if ( fuelAmt <= 0 || Float.isNaN( fuelAmt ) ) {
            return 100;
        }

        return airAmt / fuelAmt;
    }

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

    public boolean hasPropertyEditPanels() {
        return true;
    }

    /**
     * Places all three descriptors in one SimplePropertyEditPanel and returns it as a
     * single-element list.
     */
    public ArrayList getPropertyEditPanels() {
        ArrayList propDescsList = new ArrayList();
        propDescsList.add( getInjFlowRateDesc() );
        propDescsList.add( getInjDeadTimeDesc() );
        propDescsList.add( getSGDesc() );

        ArrayList retList = new ArrayList();
        retList.add( new SimplePropertyEditPanel( propDescsList ) );
        return retList;
    }

    /**
     * Default 450 and range 350 to 1600 cc/min; the key matches the one doPreloopReset reads, as
     * do the keys of the two descriptors below.
     */
    public static IntPropertyDesc getInjFlowRateDesc() {
        IntPropertyDesc intDesc = new IntPropertyDesc( "Injector flow rate", "Injector.flowrate.ccmin" );
        intDesc.setDefaultValue( 450 );
        intDesc.setMaxLength( 4 );
        intDesc.setMaxValue( 1600 );
        intDesc.setMinValue( 350 );
        intDesc.setUnits( "cc/min" );
        return intDesc;
    }

    public static IntPropertyDesc getInjDeadTimeDesc() {
        IntPropertyDesc intDesc = new IntPropertyDesc( "Deadtime", "Injector.deadtime.usesc" );
        intDesc.setDefaultValue( 0 );
        intDesc.setMaxLength( 3 );
        intDesc.setMaxValue( 999 );
        intDesc.setMinValue( 0 );
        intDesc.setUnits( "usecs" );
        return intDesc;
    }

    public static FloatPropertyDesc getSGDesc() {
        FloatPropertyDesc floatDesc = new FloatPropertyDesc( "Fuel specific gravity", "Fuel.sg" );
        floatDesc.setDefaultValue( 0.76f );
        floatDesc.setMaxLength( 4 );
        floatDesc.setMaxValue( 1.0f );
        floatDesc.setMinValue( 0.5f );
        return floatDesc;
    }

}
