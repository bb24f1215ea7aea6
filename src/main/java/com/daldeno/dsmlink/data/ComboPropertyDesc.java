/*
 * Describes one property edited through a drop-down on a settings panel. initialize adds a row at
 * grid row y with a name label, a combo box of the added options preselected from CalcProps, and
 * an optional units label. persistValues writes the selection back to CalcProps. Options and
 * defaults must be set before initialize, and initialize must run before persistValues because it
 * creates the combo box.
 */
package com.daldeno.dsmlink.data;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComboPropertyDesc implements PropertyDesc {

    String displayName;
    String propName;

    public ComboPropertyDesc(String _displayName, String _propName) {

        setDisplayName(_displayName);
        setPropName(_propName);

    }

    public String getDisplayName() {

        return this.displayName;

    }

    public String getPropName() {

        return this.propName;

    }
    
    public String getUnits() {
        
        return this.units;
        
    }
    
    public String getUnitsPropName() {
        
        return this.unitsPropName;
        
    }

    public void setDisplayName(String name) {

        this.displayName = name;

    }

    public void setPropName(String name) {

        this.propName = name;

    }
    
    public void setUnits(String name) {
        
        this.units = name;
        
    }

    public void setUnitsPropName(String _unitsPropName) {

        this.unitsPropName = _unitsPropName;

    }
    
    public String getDefaultSelectValue() {
        
        return this.defaultSelectValue;
        
    }
    
    public void setDefaultSelectValue(String name) {
        
        this.defaultSelectValue = name;
        
    }
    
    public String getUnitsPropDefault() {
        
        return this.unitsPropDefault;
        
    }

    public void setUnitsPropDefault(String name) {

        this.unitsPropDefault = name;

    }

    /**
     * A fixed units string takes precedence over looking units up through unitsPropName and
     * unitsPropDefault.
     */
    String units = null;
    String unitsPropName = null;
    String unitsPropDefault = null;
    String defaultSelectValue = null;

    /**
     * Options appear in the combo box in the order they were added.
     */
    ArrayList options = new ArrayList();
    JComboBox comboBox;

    public void addOption(String value) {
        
        this.options.add(value);
        
    }

    /**
     * Uses three grid columns in row y: 0 is the name label, stretched horizontally with 15 px
     * internal padding; 1 is the combo box; 2 is the units label, with a 5 px left inset.
     */
    public void initialize(JPanel panel, int y) {

        JLabel nameLabel = new JLabel(this.getDisplayName());

        GridBagConstraints gbc = new GridBagConstraints(0, y, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 15, 0);

        panel.add(nameLabel, gbc);

        this.comboBox = new JComboBox();

        Iterator itr = this.options.iterator();

        while( itr.hasNext() ) {

            this.comboBox.addItem(itr.next());

        }

        // The stored value wins and the default select value is the fallback; when both are null,
        // the combo box keeps whatever it selected while the options were added.
        String selectValue = CalcProps.getProperty(this.getPropName(),
                this.getDefaultSelectValue());

        if (selectValue != null) {
            this.comboBox.setSelectedItem(selectValue);
        }

        gbc = new GridBagConstraints(1, y, 1, 1, 1, 1,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);

        panel.add(this.comboBox, gbc);

        String tmpUnits = null;

        // If no fixed units are set, the units property is looked up with its default; when
        // neither yields text, no units label is added.
        if( this.getUnits() != null && this.getUnits() != null ) {

            tmpUnits = this.getUnits();

        } else if( tmpUnits == null && this.getUnitsPropName() != null ) {

            tmpUnits = CalcProps.getProperty(this.getUnitsPropName(),
                this.getUnitsPropDefault());

        }

        if( tmpUnits != null ) {

            JLabel unitsLabel = new JLabel(tmpUnits);

            gbc = new GridBagConstraints(2, y, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0);

            panel.add(unitsLabel, gbc);

        }

    }


    /**
     * The selection is cast to String, matching the String options; retainLocally is passed
     * through to CalcProps unchanged.
     */
    public void persistValues(boolean retainLocally) {

        CalcProps.setProperty(this.getPropName(), (String) this.comboBox.getSelectedItem(), retainLocally);
        

    }


}
