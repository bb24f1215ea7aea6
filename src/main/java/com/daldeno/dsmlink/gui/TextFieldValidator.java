package com.daldeno.dsmlink.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.FocusManager;
import javax.swing.JTextField;

/**
 * Create an instance of this class, and add it as a FocusListener and
 * ActionListener to a JTextField.  If the user modifies the text field, and
 * either exits the field or presses the Enter key, then the validateText
 * method will be executed.
 */
public abstract class TextFieldValidator implements FocusListener, ActionListener
{
    /**
     * Constructor for this object.  Stores reference to text field.
     * @param _field  The JTextField to be validated.
     */
    public TextFieldValidator(JTextField _field)
    {
        // One validator serves exactly one field. The constructor does not register itself as a
        // listener, so the caller must add it as both FocusListener and ActionListener.
        textField = _field;
    }
    /**
     * FocusListener methods.
     */
    public void focusGained(FocusEvent e) {
        // Snapshot taken on entry. Validation later runs only if the text differs from this
        // snapshot.
        enterText = textField.getText();
    }

    public void focusLost(FocusEvent e)
    {
        String exitText = textField.getText();
        // Leaving the field with its text unchanged skips validation, so untouched text is never
        // rewritten.
        if (exitText==null || enterText==null || exitText.equals(enterText))
            return;

        exitText = validateText(enterText, exitText);
        textField.setText(exitText);
    }


    /**
     * When the user presses the Enter key, validate content of text field,
     * and set focus to the next component (based on tab order).
     *
     * @param     e Receives an ActionEvent object from the text field.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Pressing Enter before the field has ever gained focus has no baseline and is ignored.
        if (enterText==null) return;

        String exitText = validateText(enterText, textField.getText());
        textField.setText(exitText);
        // Moving focus fires focusLost. If the validated text differs from the entry snapshot,
        // validateText runs again on its own output, so it must return the same text when given
        // that output.
        FocusManager.getCurrentManager().focusNextComponent(textField);
    }

    public int getValueInt()
    {
        int value;
        try
        {
            // Text that is not a valid int yields the last value passed to a setter, or 0 if none
            // was set.
            value = Integer.parseInt(textField.getText());
        }
        catch (NumberFormatException e)
        {
            value = origInt;
        }
        return value;
    }

    public float getValueFloat()
    {
        float value;
        try
        {
            value = Float.parseFloat(textField.getText());
        }
        catch (NumberFormatException e)
        {
            value = origFloat;
        }
        return value;
    }

    public void setValueInt(int value)
    {
        origInt = value;
        origFloat = value;
        textField.setText(Integer.toString(value));
    }

    public void setValueFloat(float value)
    {
        // This adds 0.5 and truncates toward zero, so positives round half up and negatives do
        // not. For example, 2.5 gives 3 but -2.5 gives -2.
        origInt = (int)(value+0.5f);
        origFloat = value;
        textField.setText(Float.toString(value));
    }

    /**
     * Abstract method to validate the text field.  When the user either modifies
     * a text field and exits the field, or presses the Enter key, the text is
     * passed to the validateText method for processing.
     *
     * @param     enterText  The text as it existed when focus was
     * gained by the text field as a result of user tabbing into the field.
     * @param     exitText The text as it exists when the user either exited
     * the field, or pressed the Enter key.
     *
     * @return The method returns a string representing the final text that
     * should be placed in the text field.
     */
    public abstract String validateText(String enterText, String exitText);

    JTextField textField;

    String enterText;
    int origInt;
    float origFloat;


}
