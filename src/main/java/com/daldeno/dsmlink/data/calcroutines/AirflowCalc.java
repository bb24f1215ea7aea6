/*
 * Computes mass airflow from the corrected air volume per revolution and the RawMPR column,
 * reported in gm/sec or lb/min. setInfo finds both columns, falling back to index 0 when either is
 * absent, and doPreloopReset reads the Airflow.units property to choose the units. nextGramsPerSec
 * holds the calculation and is also called directly by AirFuelRatioCalc and AirflowPerRevCalc,
 * which want grams per second; next adds only the pound conversion.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.ComboPropertyDesc;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.IntPropertyDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class AirflowCalc extends CalcRoutine {

    /**
     * False until doPreloopReset runs, so units start as gm/sec; after a reset with the property
     * unset, the default selects lb/min.
     */
    boolean doLbPerMin = false;

    int airInd;
    int mprInd;

    public void setInfo( TOC toc, DisplayDesc desc ) {
        airInd = toc.indexOf( "TBCrctdAirVolPerRev" );
        mprInd = toc.indexOf( "RawMPR" );
        if ( airInd == -1 ) {
            System.err.println( "AirflowCalc: TBCrctdAirVolPerRev not present!" );
            airInd = 0;
        }
        if ( mprInd == -1 ) {
            System.err.println( "AirflowCalc: RawMPR not present!" );
            mprInd = 0;
        }
    }

    protected void doPreloopReset() {
        String unitsPropValue = CalcProps.getProperty( "Airflow.units", "Pounds (lb)" );
        // Only the exact string "Pounds (lb)", which is also the combo option and default, selects
        // pounds; any other value means grams.
        doLbPerMin = ( "Pounds (lb)".equals( unitsPropValue ) );
    }

    public String getUnits() {
        return (doLbPerMin)?"lb/min":"gm/sec";
    }

    /**
     * Read from CalcProps on every call, defaulting to 50.
     */
    public int getPreferredMax() {
        return CalcProps.getIntProperty( "Airflow.maxAirflow", 50 );
    }

    public float next( float[] vals ) {
        float nextVal = nextGramsPerSec( vals );
        if ( doLbPerMin ) {
            nextVal = nextVal / 7.56f;
        }

        return nextVal;
    }

    float nextGramsPerSec( float[] vals ) {
        // A zero RawMPR returns 0 rather than dividing by zero.
        if ( vals[mprInd] == 0 ) {
            return 0;
        }

        // Example: air 100 and RawMPR 500 give 100 * 236 / 500 - 1.8 = 45.4 gm/sec, or 45.4 / 7.56
        // ≈ 6.0 lb/min in next.
        float airAmt = (vals[airInd] * 236.0f / vals[mprInd]) - 1.8f;
        // Results under 10 get a separate linear adjustment, so 7.64 becomes 7.64 * 0.94 + 0.6 ≈
        // 7.78.
        if ( airAmt < 10 ) {
            airAmt = ( airAmt * .94f ) + .6f;
        }

        return airAmt;
    }

    static final String[] reqLocs = { "TBCrctdAirVolPerRev", "RawMPR" };

    public String[] getReqLocs( int ecuid ) {
        return reqLocs;
    }

    public boolean hasPropertyEditPanels() {
        return true;
    }

    public ArrayList getPropertyEditPanels() {
        ArrayList propDescsList = new ArrayList();
        propDescsList.add( getAirflowDesc() );
        propDescsList.add( getAirflowMassUnitsDesc() );

        ArrayList retList = new ArrayList();
        retList.add( new SimplePropertyEditPanel( propDescsList ) );
        return retList;
    }

    public static ComboPropertyDesc getAirflowMassUnitsDesc() {
        ComboPropertyDesc comboDesc = new ComboPropertyDesc( "Airflow mass units", "Airflow.units" );
        comboDesc.addOption( "Pounds (lb)" );
        comboDesc.addOption( "Grams (gm)" );
        comboDesc.setDefaultSelectValue( "Pounds (lb)" );
        return comboDesc;
    }

    public static IntPropertyDesc getAirflowDesc() {
        IntPropertyDesc intDesc = new IntPropertyDesc( "Max displayed airflow", "Airflow.maxAirflow" );
        intDesc.setDefaultValue( 50 );
        intDesc.setMaxLength( 3 );
        intDesc.setMaxValue( 800 );
        intDesc.setMinValue( 0 );
        return intDesc;
    }

}
