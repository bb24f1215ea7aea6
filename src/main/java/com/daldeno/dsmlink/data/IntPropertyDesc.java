/*
 * Describes one integer setting and builds its editing row in a grid-bag panel: a name label, a
 * right-aligned text field checked by an IntRangeValidator, and an optional units label. The field
 * starts from the value read through CalcProps, clamped into [minValue, maxValue]. persistValues
 * later writes the field's raw text back under the same property name. initialize must run before
 * persistValues, because the text field is only created there.
 */
package com.daldeno.dsmlink.data;

import com.daldeno.dsmlink.gui.IntRangeValidator;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IntPropertyDesc implements PropertyDesc {

    public IntPropertyDesc(String _displayName, String _propName) {
        setDisplayName(_displayName);
        setPropName(_propName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPropName() {
        return propName;
    }

    /**
     * The default value is passed to CalcProps.getIntProperty as the fallback for this property
     * name.
     */
    public int getPropValue() {
        return CalcProps.getIntProperty(getPropName(), getDefaultValue());
    }

    public int getMaxLength() {
        return maxPropLength;
    }

    public String getUnits() {
        return units;
    }

    public String getUnitsPropName() {
        return unitsPropName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setMaxLength(int maxLength) {
        maxPropLength = maxLength;
    }

    public void setPropName(String name) {
        propName = name;
    }

    public void setUnits(String name) {
        units = name;
    }

    public void setUnitsPropName(String _unitsPropName) {
        unitsPropName = _unitsPropName;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getUnitsPropDefault() {
        return unitsPropDefault;
    }

    public void setUnitsPropDefault(String name) {
        unitsPropDefault = name;
    }

    String displayName;
    String propName;
    /**
     * Five columns by default; -1 leaves the field's width to the layout instead of calling
     * setColumns.
     */
    int maxPropLength = 5;
    String units = null;
    String unitsPropName = null;
    String unitsPropDefault = null;
    /**
     * With these defaults the range is the whole int range, so the clamping in initialize changes
     * nothing until a min or max is set.
     */
    int minValue = Integer.MIN_VALUE;
    int maxValue = Integer.MAX_VALUE;
    /**
     * The default value also starts at Integer.MAX_VALUE, so it needs setting explicitly for a
     * sensible fallback.
     */
    int defaultValue = Integer.MAX_VALUE;

    /**
     * Created in initialize and read by persistValues; it stays null until initialize runs.
     */
    JTextField textField;

    @Override
    public void initialize(JPanel panel, int y) {
        JLabel nameLabel = new JLabel(getDisplayName());
        // Column 0 holds the label, stretched horizontally with 15 pixels of extra internal width.
        GridBagConstraints gbc = new GridBagConstraints(0,y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 15,0);
        panel.add(nameLabel, gbc);

        textField = new JTextField();
        // The same validator listens for focus changes and for Enter (action) events, so the range
        // is checked either way the user leaves the field.
        IntRangeValidator validator = new IntRangeValidator(textField, getMinValue(), getMaxValue());
        textField.addFocusListener(validator);
        textField.addActionListener(validator);
        if (getMaxLength() != -1) {
            textField.setColumns(getMaxLength());
        }
        textField.setHorizontalAlignment(JTextField.RIGHT);

        // Column 1 keeps the field at its preferred size, anchored to the east of its cell.
        gbc = new GridBagConstraints(1,y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0);
        panel.add(textField, gbc);
        // Clamping keeps the first shown value inside the validator's range: with min 0 and max
        // 100, a stored 250 shows as "100" and a stored -5 as "0".
        int propVal = getPropValue();
        if (propVal < getMinValue()) {
            propVal = getMinValue();
        }
        if (propVal > getMaxValue()) {
            propVal = getMaxValue();
        }
        textField.setText(Integer.toString(propVal));

        // Fixed units take priority. Otherwise the units come from the property named by
        // unitsPropName, using unitsPropDefault. If neither gives a value, no units label is
        // added.
        String tmpUnits = null;
        if (getUnits() != null)
            if (getUnits() != null)
                tmpUnits =  getUnits();
        if (tmpUnits == null)
            if (getUnitsPropName() != null)
                tmpUnits = CalcProps.getProperty(getUnitsPropName(), getUnitsPropDefault());
        if (tmpUnits != null) {
            JLabel unitsLabel = new JLabel(tmpUnits);
            // Column 2 gets no extra horizontal weight and a 5-pixel left gap from the text field.
            gbc = new GridBagConstraints(2,y, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0,5,0,0), 0,0);
            panel.add(unitsLabel, gbc);
        }
    }

    public void setPropValue(String value, boolean retainLocally) {
        CalcProps.setProperty(getPropName(), value, retainLocally);
    }

    @Override
    public void persistValues(boolean retainLocally) {
        // Saves the text exactly as typed, as a string. Calling this before initialize fails on
        // the null textField.
        setPropValue(textField.getText(), retainLocally);
    }
}
