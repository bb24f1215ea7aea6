package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Environment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog for TPS offset and scale on the left and idle-switch options on the right. The
 * caller sets values with the setters, calls show(), then reads getCloseValue() and the getters
 * once show() returns.
 */
public class TPSDialog extends JDialog implements ChangeListener {
    public TPSDialog(JFrame f)
    {
        super(f, "TPS and Idle Switch Control", true);
        
        // Kept so the constructor can center the dialog over this frame after pack().
        parentFrame = f;
        
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());

        JPanel btnPanel = new JPanel();
        okBtn = new JButton("OK");
        cancelBtn = new JButton("Cancel");

        btnPanel.add(okBtn);
        btnPanel.add(cancelBtn);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);

        // Construct TPS dialog on left side
        JPanel westPanel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        westPanel.setLayout(gbl);

        addLeftComponents(westPanel);
        getContentPane().add(westPanel, BorderLayout.WEST);

        // Construct Idle Switch control on right side
        JPanel eastPanel = new JPanel();
        gbl = new GridBagLayout();
        eastPanel.setLayout(gbl);
        addRightComponents(eastPanel);
        getContentPane().add(eastPanel, BorderLayout.EAST);
        pack();

        // Set position to be the center of the parent frame
        Point fp = parentFrame.getLocation();
        Dimension fd = parentFrame.getSize();
        Dimension md = getSize();
        // Centers the packed dialog on the parent. For example, a parent at (100,50) of size
        // 800x600 and a dialog of 300x200 gives (350,250). A dialog larger than its parent gets a
        // smaller, possibly negative, offset.
        setLocation(fp.x+(fd.width-md.width)/2, fp.y+(fd.height-md.height)/2);

        okBtn.addActionListener(btnHandler);
        cancelBtn.addActionListener(btnHandler);
        addWindowListener(new WindowAdapter()
        {
            @Override
			public void windowClosing(WindowEvent e)
            {
                // Closing from the title bar reports 2, the same as Cancel.
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
        });
    }

    /**
     * Builds a three-column grid: a checkbox across the top, then labels in column 0, fields in
     * column 1 and the "%" label in column 2.
     */
    void addLeftComponents(JPanel panel)
    {
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(5,3,5,3),
                BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(10,10,10,10))));

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        adjTPSCB.setText("Adjust TPS");
        adjTPSCB.addChangeListener(this);
        panel.add(adjTPSCB, gbc);

        // Each cell starts from a clone of the previous constraints and changes only what differs,
        // so edits for one cell never alter another.
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        // The right inset keeps the right-aligned labels 5 pixels off their fields.
        gbc.insets = new Insets(3,0,0,5);
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(tpsOffLabel, gbc);
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 2;
        panel.add(tpsScaleLabel, gbc);
        gbc = (GridBagConstraints)gbc.clone();
        gbc.insets = new Insets(3,0,0,0);
        gbc.gridx = 1;
        gbc.gridy = 1;
        tpsOffsetText.setHorizontalAlignment(JTextField.RIGHT);
        tpsOffsetText.addFocusListener(offsetValidator);
        tpsOffsetText.addActionListener(offsetValidator);

        panel.add(tpsOffsetText, gbc);
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 2;
        tpsScaleText.setHorizontalAlignment(JTextField.RIGHT);
        tpsScaleText.addFocusListener(scaleValidator);
        tpsScaleText.addActionListener(scaleValidator);

        panel.add(tpsScaleText, gbc);
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.insets = new Insets(3,5,0,0);
        panel.add(tpsScalePLabel, gbc);
    }


    void addRightComponents(JPanel panel)
    {
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(5,3,5,3),
                BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(10,10,10,10))));

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        // Unlike the left panel, weighty 1.0 spreads any spare height across the three checkbox
        // rows.
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        enableIdleCB.setText("Enable IdleSw");
        enableIdleCB.addChangeListener(this);        
        panel.add(enableIdleCB, gbc);

        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 1;
        movingIdleCB.setText("Disable while moving");
        panel.add(movingIdleCB, gbc);

        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridy = 2;
        fakeIdleCB.setText("Simulate IdleSw");
        panel.add(fakeIdleCB, gbc);
    }

    /* ------------------------------------------------------
     * Method to show the dialog.  This overrides the
     * JDialog.show() method to initialize an "OK" or
     * "COPY TO ECU" button label, and sets focus on
     * an initial component.
     * ------------------------------------------------------ */
    @Override
	public void show()
    {
        if (Environment.getECU().isLoadedData())
            okBtn.setText("COPY TO ECU");
        else
            okBtn.setText("OK");

        // Set focus to first component in the dialog, based on tab order
        adjTPSCB.requestFocus();

        // Update all other components based on checkbox selections
        stateChanged(null);
        
        // Show the dialog
        super.show();
    }

    public void setAdjustTPS(boolean value)
    {
        adjTPSCB.setSelected(value);
    }

    public void setTPSOffset(int value)
    {
        // Also stores the value returned by getTPSOffset() when the field text does not parse as
        // an int.
        offsetValidator.setValueInt(value);
    }

    public void setTPSScale(int value)
    {
        scaleValidator.setValueInt(value);
    }
    
    public void setDisableIdle(boolean value)
    {
        // The dialog shows "enable" while callers work with "disable", so the flag is inverted
        // here and in getDisableIdle().
        enableIdleCB.setSelected(!value);
    }
    
    public void setMovingIdle(boolean value)
    {
        movingIdleCB.setSelected(value);
    }
    public void setFakeIdle(boolean value)
    {
        fakeIdleCB.setSelected(value);
    }
    public boolean getAdjustTPS()
    {
        return adjTPSCB.isSelected();
    }

    public int getTPSOffset()
    {
        return offsetValidator.getValueInt();
    }

    public int getTPSScale()
    {
        return scaleValidator.getValueInt();
    }

    public boolean getDisableIdle()
    {
        // Note that variable is inverse of the display value
        return !enableIdleCB.isSelected();
    }
    
    public boolean getMovingIdle()
    {
        return movingIdleCB.isSelected();
    }
    public boolean getFakeIdle()
    {
        return fakeIdleCB.isSelected();
    }
    
    JCheckBox enableIdleCB = new JCheckBox();
    JCheckBox movingIdleCB = new JCheckBox();
    JCheckBox fakeIdleCB = new JCheckBox();
    
    JCheckBox adjTPSCB = new JCheckBox();
    JTextField tpsOffsetText = new FixedField(4);
    JLabel tpsOffLabel = new JLabel("TPS Offset");
    JTextField tpsScaleText = new FixedField(3);
    JLabel tpsScaleLabel = new JLabel("TPS Scale");
    JLabel tpsScalePLabel = new JLabel("%");

    
    /**
     * Enables the TPS fields only while "Adjust TPS" is checked, and the idle sub-options only
     * while the idle switch is enabled. Disabled controls keep their selection, and the getters
     * still return it.
     */
    public void stateChanged(ChangeEvent e)
    {
        boolean value = adjTPSCB.isSelected();
        tpsOffLabel.setEnabled(value);
        tpsOffsetText.setEnabled(value);
        tpsScaleLabel.setEnabled(value);
        tpsScaleText.setEnabled(value);
        tpsScalePLabel.setEnabled(value);
                
        value = enableIdleCB.isSelected();
        movingIdleCB.setEnabled(value);
        fakeIdleCB.setEnabled(value);        
    }
        

    /**
     * These field initializers run after the text fields declared above them and before the
     * constructor body. The fields are therefore non-null here, and the validators exist when
     * addLeftComponents registers them. Offset takes -128 to 127; scale takes 0 to 199 percent in
     * steps of 1/128.
     */
    TextFieldValidator offsetValidator = new IntRangeValidator(tpsOffsetText, -128, 127);
    TextFieldValidator scaleValidator = new ScaleValidator(tpsScaleText);

    /**
     * Created as a field so it already exists when the constructor attaches it. It compares
     * against okBtn and cancelBtn only at event time.
     */
    ActionListener btnHandler = new ActionListener()
    {
        @Override
		public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source == okBtn)
            {
                returnValue = JOptionPane.OK_OPTION;
                setVisible(false);
            }
            else if (source == cancelBtn)
            {
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
        }
    };

    JButton okBtn,
        cancelBtn;

    JFrame parentFrame;

    /**
     * Get constant to determine if the OK button was clicked, or if
     * the window was closed another way.
     *
     * @return An integer representing the action that caused the window to be
     * closed: OK_OPTION for OK, CANCEL_OPTION for Cancel or closing the window, CLOSED_OPTION if
     * not yet closed.
     */
    public int getCloseValue()
    {
        // Starts at CLOSED_OPTION and is never reset by this class. After the first close it holds the result
        // of the most recent close.
        return returnValue;
    }

    /**
     * When the window is not closed in a normal way, i.e. using the OK or
     * Cancel button, the windowClosing listener is executed, which sets a
     * return value of CANCEL_OPTION, the same as Cancel.  When the OK button is pressed,
     * the handler method sets a return value of OK_OPTION.
     */
    protected int returnValue = JOptionPane.CLOSED_OPTION;
}
