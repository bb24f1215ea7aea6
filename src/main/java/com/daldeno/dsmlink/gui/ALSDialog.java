/*
 * Modal dialog for editing antilag settings: two checkboxes and three numeric fields (rpm, timing,
 * fuel percentage), each wrapped by a validator. The setters and getters read and write values
 * through those validators. A caller fills the dialog with the set methods, calls show(), which
 * blocks until a button or the window close hides it, and then reads getCloseValue() and the
 * getters. Toggling the antilag checkbox enables or disables every other input through
 * stateChanged, and show() reruns that so the enabled state matches values set beforehand.
 */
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registers itself as the change listener of the antilag checkbox only.
 */
public class ALSDialog
	extends JDialog
	implements ChangeListener
{
    // constructor and GUI initialization
	public ALSDialog(JFrame f)
	{
		// Passing true makes the dialog modal, so show() blocks the caller until a button handler
		// or the close listener calls setVisible(false).
		super(f, "Antilag Control", true);
		// Kept only for centring below; a null frame would fail there when getLocation is called.
		parentFrame = f;
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());

		JPanel btnPanel = new JPanel();
		okBtn= new JButton("OK");
		cancelBtn= new JButton("Cancel");

      btnPanel.add(okBtn);
	  btnPanel.add(cancelBtn);
	  getContentPane().add(btnPanel, BorderLayout.SOUTH);

	  JPanel centerPanel = new JPanel();
	  GridBagLayout gbl = new GridBagLayout();
	  centerPanel.setLayout(gbl);
	  // The component fields used here already exist, because field initializers run before the
	  // constructor body even though they are declared further down.
	  addComponents(centerPanel);
	  getContentPane().add(centerPanel, BorderLayout.CENTER);

	  // pack must run before getSize below, so that centring uses the real dialog size.
	  pack();

      Point fp = parentFrame.getLocation();
      Dimension fd = parentFrame.getSize();
      Dimension md = getSize();
      // Centres over the parent, e.g. a frame at x=100 and 800 wide with a dialog 300 wide gives x
      // = 100 + (800-300)/2 = 350.
      setLocation(fp.x +(fd.width - md.width)/2, fp.y + (fd.height - md.height)/2);

      // btnHandler is a field initialized before this body, so it is not null here; it tells the
      // buttons apart by comparing the event source with okBtn and cancelBtn, which are assigned
      // above.
      okBtn.addActionListener(btnHandler);
      cancelBtn.addActionListener(btnHandler);

      addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            // Closing through the window frame is reported as CANCEL_OPTION, the same as the
            // Cancel button.
            returnValue = JOptionPane.CANCEL_OPTION;
            setVisible(false);
          }
        });
	}

	void addComponents(JPanel panel)
	{
	  // set up panel border
      panel.setBorder(BorderFactory.createCompoundBorder(
		                BorderFactory.createEmptyBorder(5,3,5,3),
						  BorderFactory.createCompoundBorder(
							  BorderFactory.createEtchedBorder(),
							  BorderFactory.createEmptyBorder(10,10,10,10))));

		// spec out GUI components
      GridBagConstraints gbc = new GridBagConstraints();
      // Row 0 spans all three columns for the antilag checkbox; the clutch row below copies these
      // constraints and changes only gridy.
      gbc.gridx = 0;
      gbc.gridy = 0;
	  gbc.gridwidth = 3;
	  gbc.gridheight = 1;
      gbc.weightx = 0;
      gbc.weighty = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.BOTH;
      enableALSCB.setText("Enable Antilag");
      // Only the antilag checkbox drives stateChanged; the clutch checkbox has no listener.
      enableALSCB.addChangeListener(this);
      panel.add(enableALSCB, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy = 1;
      enableClutchCB.setText("Enable clutch control");

      panel.add(enableClutchCB, gbc);

      // Rows 2 to 4 form a grid: labels right-aligned in column 0, text fields in column 1, units
      // in column 2. Each block is cloned from the previous one, so only the constraints that
      // differ are set.
      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.gridwidth = 1;
      gbc.insets = new Insets(3, 0, 0, 10);
      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      panel.add(alsRPMLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy = 3;
      panel.add(alsTimingLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy = 4;
      panel.add(alsFuelLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridx = 1;
      gbc.gridy = 2;
      gbc.insets = new Insets(3, 0, 0, 0);
      gbc.anchor = GridBagConstraints.EAST;
      alsRPMText.setHorizontalAlignment(SwingConstants.RIGHT);

      // Each validator listens for both focus events and Enter (action) events on its own field.
      alsRPMText.addFocusListener(rpmValidator);
      alsRPMText.addActionListener(rpmValidator);

      panel.add(alsRPMText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy = 3;
      alsTimingText.setHorizontalAlignment(SwingConstants.RIGHT);

      alsTimingText.addFocusListener(timingValidator);
      alsTimingText.addActionListener(timingValidator);

      panel.add(alsTimingText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy = 4;
      alsFuelText.setHorizontalAlignment(SwingConstants.RIGHT);

      alsFuelText.addFocusListener(fuelValidator);
      alsFuelText.addActionListener(fuelValidator);

      panel.add(alsFuelText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridx = 2;
      gbc.gridy = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(3, 5, 0, 0);
      panel.add(alsRPMUnits, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy = 3;
      gbc.insets = new Insets(3, 0, 0, 0);
      panel.add(alsTimingUnits, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy = 4;
      gbc.insets = new Insets(3, 5, 0, 0);
      panel.add(alsFuelUnits, gbc);
	}

	public void show()
	{
		// The button label depends on what the ECU reports from isLoadedData, but the button still
		// only closes the dialog with OK_OPTION; acting on the values is left to the caller.
		if(Environment.getECU().isLoadedData())
			okBtn.setText("COPY TO ECU");
		else
			okBtn.setText("OK");
		enableALSCB.requestFocus();
		// null is accepted because stateChanged ignores its argument; this call brings the enabled
		// state in line with a checkbox value set through setALSEnable before showing.
		stateChanged(null);
		super.show();
	}

	/**
	 * Values pass through the validators rather than straight into the text fields.
	 */
	public void setRPM(int value)
	{
      rpmValidator.setValueInt(value);
	}

	public void setTiming(int value)
	{
      timingValidator.setValueInt(value);
	}

	public void setFuel(int value)
	{
      fuelValidator.setValueInt(value);
	}

	public void setALSEnable(boolean value)
	{
      enableALSCB.setSelected(value);
	}

	public void setClutchEnable(boolean value)
	{
      enableClutchCB.setSelected(value);
	}

	public int getRPM()
	{
      return rpmValidator.getValueInt();
	}

	public int getTiming()
	{
      return timingValidator.getValueInt();
	}

	public int getFuel()
	{
      return fuelValidator.getValueInt();
	}

	public boolean getALSEnable()
	{
      return enableALSCB.isSelected();
	}

	public boolean getClutchEnable()
	{
      return enableClutchCB.isSelected();
	}

    // dialog components
    JCheckBox enableALSCB = new JCheckBox();
    JCheckBox enableClutchCB = new JCheckBox();
    JTextField alsRPMText = new FixedField(4);
    JLabel alsRPMLabel = new JLabel("Activate ALS at");
    JLabel alsRPMUnits = new JLabel("rpm");
    JTextField alsTimingText = new FixedField(3);
    JLabel alsTimingLabel = new JLabel("Fix timing at");
    JLabel alsTimingUnits = new JLabel("\u00baATDC");
    JTextField alsFuelText = new FixedField(2);
    JLabel alsFuelLabel = new JLabel("Enrich fuel by");
    JLabel alsFuelUnits = new JLabel("%");
    /**
     * The fuel validator gets bounds 0 and 50 and the timing validator gets -10 and 20; the rpm
     * validator takes only its field.
     */
    TextFieldValidator rpmValidator = new RPM32Validator(alsRPMText);
    TextFieldValidator fuelValidator = new IntRangeValidator(alsFuelText, 0, 50);
    TextFieldValidator timingValidator = new IntRangeValidator(alsTimingText, -10, 20);

    public void stateChanged(ChangeEvent e)
    {
      boolean value = enableALSCB.isSelected();
      alsRPMLabel.setEnabled(value);
      alsRPMText.setEnabled(value);
      alsRPMUnits.setEnabled(value);
      alsTimingLabel.setEnabled(value);
      alsTimingText.setEnabled(value);
      alsTimingUnits.setEnabled(value);
      alsFuelLabel.setEnabled(value);
      alsFuelText.setEnabled(value);
      alsFuelUnits.setEnabled(value);
      // With antilag off the clutch checkbox is disabled, but its selected state is kept and
      // getClutchEnable still returns it.
      enableClutchCB.setEnabled(value);
    }

	ActionListener btnHandler = new ActionListener() {
      public void actionPerformed(ActionEvent e)
	  {
		  Object source = e.getSource();
		  // Sources are compared by identity, so only these two buttons are handled.
		  if (source == okBtn) {
        returnValue = JOptionPane.OK_OPTION;
			setVisible(false);
		  }
		  else if (source == cancelBtn) {
			returnValue = JOptionPane.CANCEL_OPTION;
			setVisible(false);
		  }
      }
	};

	JButton okBtn;
	JButton cancelBtn;

	JFrame parentFrame;

  public int getCloseValue() {
	return returnValue;
  }

  /**
   * Every path in this class that hides the dialog overwrites this value, so once show() returns
   * it holds OK_OPTION or CANCEL_OPTION.
   */
  protected int returnValue = JOptionPane.CLOSED_OPTION;
}
