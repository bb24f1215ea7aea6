/*
 * Describes one float-valued setting and builds its editing row in a GridBagLayout panel. The row
 * holds a name label in column 0, a text field in column 1 and an optional units label in column
 * 2. The value is read through CalcProps.getFloatProperty, clamped to the configured range and
 * shown in the field. A FloatRangeValidator is attached to the field for focus and action events.
 * persistValues later writes the field's text back through CalcProps.setProperty, so initialize
 * must run first or textField is still null.
 */
package com.daldeno.dsmlink.data;

import com.daldeno.dsmlink.gui.FloatRangeValidator;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Helper object for storing property values which
 * are floats.  This handles converting from float
 * to String and test for valid value.
 */
public class FloatPropertyDesc implements PropertyDesc
{
    String displayName;
    String propName;

    public FloatPropertyDesc(String _displayName, String _propName)
    {
        setDisplayName(_displayName);
        setPropName(_propName);
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getPropName()
    {
        return propName;
    }

    public float getPropValue()
    {
        return (CalcProps.getFloatProperty(getPropName(), getDefaultValue()));
    }

    public int getMaxLength()
    {
        return maxPropLength;
    }

    public String getUnits()
    {
        return units;
    }

    public String getUnitsPropName()
    {
        return unitsPropName;
    }

    public void setDisplayName(String value)
    {
        displayName = value;
    }

    public void setMaxLength(int maxLength)
    {
        maxPropLength = maxLength;
    }

    public void setPropName(String value)
    {
        propName = value;
    }

    public void setUnits(String value)
    {
        units = value;
    }

    public void setUnitsPropName(String _unitsPropName)
    {
        unitsPropName = _unitsPropName;
    }

    public float getMaxValue()
    {
        return maxValue;
    }

    public float getMinValue()
    {
        return minValue;
    }

    public void setMaxValue(float maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue)
    {
        this.minValue = minValue;
    }

	public float getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(float defaultValue)
	{
		this.defaultValue = defaultValue;
	}

    public String getUnitsPropDefault()
    {
        return unitsPropDefault;
    }

    public void setUnitsPropDefault(String value)
    {
        unitsPropDefault = value;
    }


    /**
     * The default of 5 sets the text field's column count; -1 means the column count is left
     * unset.
     */
    int maxPropLength = 5;
    String units = null;
    String unitsPropName = null;
    String unitsPropDefault = null;
    /**
     * With the default min and max covering the whole float range, the clamp in initialize never
     * changes the stored value.
     */
    float minValue = -Float.MAX_VALUE;
    float maxValue = Float.MAX_VALUE;
    /**
     * Fallback passed to CalcProps.getFloatProperty; if it stays Float.MAX_VALUE and setMaxValue
     * set 100, the clamp in initialize would show "100.0".
     */
    float defaultValue = Float.MAX_VALUE;
    /**
     * Created anew on each initialize call; persistValues reads from the most recent one.
     */
    JTextField textField;


    /**
     * y is the GridBag row shared by the label, the text field and the units label.
     */
    public void initialize(JPanel panel, int y)
    {
        JLabel nameLabel = new JLabel(getDisplayName());
        //name label on the left side
        GridBagConstraints gbc =
            new GridBagConstraints(0, y, 1, 1, 1.0, 1.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0,0,0,0), 15, 0);
        panel.add(nameLabel, gbc);

        //then add the value text field in the middle section
        textField = new JTextField();
        FloatRangeValidator validator = new FloatRangeValidator(textField, getMinValue(), getMaxValue());
        textField.addFocusListener(validator);
        textField.addActionListener(validator);
        if (getMaxLength()!=-1)
            textField.setColumns(getMaxLength());
        textField.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc = new GridBagConstraints(1, y, 1, 1,
            1.0, 1.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE,
            new Insets(0,0,0,0),0,0);
        panel.add(textField, gbc);

        // Clamp only the displayed text, not the stored property: with min 0, max 100 and a stored
        // 150, the field shows "100.0".
        float propVal =  getPropValue();
        if (propVal < getMinValue())    propVal =  getMinValue();
        if (propVal > getMaxValue())    propVal =  getMaxValue();
        textField.setText(Float.toString(propVal));

        String tmpUnits = null;
        // Units set directly with setUnits take precedence over a lookup through the units
        // property name.
        if ((getUnits() != null) &&
            (getUnits() != null)
            )
        {
            tmpUnits = getUnits();
        }
        else if (tmpUnits == null && getUnitsPropName() != null)
        {
            tmpUnits = CalcProps.getProperty(getUnitsPropName(), getUnitsPropDefault());
        }

        //try to set the units jlabel
        if (tmpUnits != null)
        {
            // Added only when a units string was found, so rows without units leave column 2
            // empty.
            JLabel unitsLabel = new JLabel(tmpUnits);
            gbc = new GridBagConstraints(2, y, 1, 1, 0.0, 1.0,
                              GridBagConstraints.WEST,
                              GridBagConstraints.NONE,
                              new Insets(0,5,0,0), 0, 0);
            panel.add(unitsLabel, gbc);
        }

    }

    public void setPropValue(String value, boolean retainLocally)
    {
        CalcProps.setProperty(getPropName(), value, retainLocally);
    }

    /**
     * Writes the field's raw text, so a value typed outside the range is stored as typed unless
     * the validator has changed the text first.
     */
    public void persistValues(boolean retainLocally)
    {
        setPropValue(textField.getText(), retainLocally);
    }
}
