package com.daldeno.dsmlink.gui;

import javax.swing.JTextField;

public class FloatRangeValidator extends TextFieldValidator {
    float min;
    float max;

    /** Input is clamped to the range _min to _max; non-numeric input keeps the original text */
    public FloatRangeValidator(JTextField f, float _min, float _max) {
        super(f);
        min = _min;
        max = _max;
    }

    public String validateText (String origText, String newText) {
        float val;
        try {
            val = Float.parseFloat(newText);
        }
        catch (Exception e) {
            // Any parse failure, including empty or null text, keeps the original text.
            return origText;
        }
        if (val < min) val = min;
        if (val > max) val = max;
        // Returns the float form, e.g. "150" with max 100 gives "100.0".
        return Float.toString(val);
    }
}
