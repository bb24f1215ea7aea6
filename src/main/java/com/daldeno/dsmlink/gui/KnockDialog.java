/*
 * Presents a modal editor for two knock-control thresholds, an rpm value and a TPS percentage,
 * each in a text field checked by its own validator. Callers load the fields with setRPM and
 * setTPS, then call show, which blocks until a button or a window close hides the dialog. After
 * that they read getCloseValue, getRPM and getTPS. When the ECU reports loaded data, show relabels
 * OK as COPY TO ECU.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;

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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for the knock control thresholds. getCloseValue() is OK_OPTION after OK and
 * CANCEL_OPTION after Cancel or a window close. It is CLOSED_OPTION only before the dialog is first
 * closed.
 */
public class KnockDialog extends JDialog
{
	public KnockDialog (JFrame frame)
	{
		super(frame,"Knock Sensor Control",true);
		
		parentFrame=frame;
		
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());
		
		JPanel btnPanel=new JPanel();
		okBtn=new JButton("OK");
		cancelBtn=new JButton("Cancel");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		getContentPane().add(btnPanel,BorderLayout.SOUTH);
		
		JPanel centerPanel=new JPanel();
		GridBagLayout gridLayout=new GridBagLayout();
		centerPanel.setLayout(gridLayout);
		addComponents(centerPanel);
		getContentPane().add(centerPanel,BorderLayout.CENTER);

		pack();

		// Center the dialog in its parent frame
		Point parentLocation=parentFrame.getLocation();
		Dimension parentSize=parentFrame.getSize();
		Dimension dialogSize=getSize();
		// Centres on the parent using the packed size; a 300-wide dialog on a frame at x=100 that
		// is 800 wide lands at x=350.
		setLocation(parentLocation.x+(parentSize.width-dialogSize.width)/2,
					parentLocation.y+(parentSize.height-dialogSize.height)/2);

		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);

		// Closing the window counts as Cancel and only hides the dialog, so it can be shown again.
		addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent e)
			{
				returnValue=JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});
	}

	/**
	 * Lays out a three-column grid: labels right-aligned in column 0, fields in column 1 and units
	 * left-aligned in column 2, with the rpm row at 0 and the TPS row at 1. Each step clones the
	 * previous constraints and changes only the fields it sets, so insets and anchors carry over
	 * unless they are reassigned.
	 */
	void addComponents (JPanel panel)
	{
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(5,3,5,3),
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(10,10,10,10))));

		GridBagConstraints constraints=new GridBagConstraints();
		constraints.gridx=0;
		constraints.gridy=0;
		constraints.gridwidth=1;
		constraints.gridheight=1;
		constraints.weightx=0.0;
		constraints.weighty=0.0;
		// The 10-pixel right inset separates the labels from the fields.
		constraints.insets=new Insets(3,0,0,10);
		constraints.anchor=GridBagConstraints.EAST;
		constraints.fill=GridBagConstraints.NONE;
		panel.add(knockRPMLabel,constraints);
		
		constraints = (GridBagConstraints)constraints.clone();
		constraints.gridy=1;
		panel.add(knockTPSLabel,constraints);

		constraints = (GridBagConstraints)constraints.clone();
		constraints.gridx=1;
		constraints.gridy=0;
		constraints.insets=new Insets(3,0,0,0);
		constraints.anchor=GridBagConstraints.EAST;
		knockRPMText.setHorizontalAlignment(JTextField.RIGHT);
		knockRPMText.addFocusListener(rpmValidator);
		knockRPMText.addActionListener(rpmValidator);
		panel.add(knockRPMText,constraints);

		constraints = (GridBagConstraints)constraints.clone();
		constraints.gridy=1;
		knockTPSText.setHorizontalAlignment(JTextField.RIGHT);
		knockTPSText.addFocusListener(tpsValidator);
		knockTPSText.addActionListener(tpsValidator);
		panel.add(knockTPSText,constraints);

		constraints = (GridBagConstraints)constraints.clone();
		constraints.gridx=2;
		constraints.gridy=0;
		constraints.anchor=GridBagConstraints.WEST;
		constraints.insets=new Insets(3,5,0,0);
		panel.add(knockRPMUnits,constraints);

		constraints = (GridBagConstraints)constraints.clone();
		constraints.gridy=1;
		// The TPS unit drops the 5-pixel left gap that the rpm unit keeps.
		constraints.insets=new Insets(3,0,0,0);
		panel.add(knockTPSUnits,constraints);
	}
	
	/**
	 * Checks the ECU every time the dialog is shown, so the button text follows the current data
	 * state.
	 */
	public void show ()
	{
		ECU ecu = Environment.getECU();
		if (ecu.isLoadedData())
			okBtn.setText("COPY TO ECU");
		else
			okBtn.setText("OK");

		super.show();
	}

	public void setRPM (int value)
	{
		rpmValidator.setValueInt(value);
	}
	
	public void setTPS (int value)
	{
		tpsValidator.setValueInt(value);
	}
	
	public int getRPM ()
	{
		return rpmValidator.getValueInt();
	}
	
	public int getTPS ()
	{
		return tpsValidator.getValueInt();
	}
	
	JTextField knockRPMText=new FixedField(4);
	JLabel knockRPMLabel=new JLabel("Activate above");
	JLabel knockRPMUnits=new JLabel("rpm");
	JTextField knockTPSText=new FixedField(3);
	JLabel knockTPSLabel=new JLabel("And TPS above");
	JLabel knockTPSUnits=new JLabel("%");
	
	TextFieldValidator rpmValidator=new RPM32Validator(knockRPMText);
	/**
	 * TPS accepts integers from 0 to 100. Out-of-range input is clamped, so 120 becomes 100, and
	 * input that does not parse restores the previous text.
	 */
	TextFieldValidator tpsValidator=new IntRangeValidator(knockTPSText,0,100);
	
	/**
	 * Records which button was pressed and hides the dialog, which releases the blocked show call.
	 */
	ActionListener btnHandler=new ActionListener() {
		public void actionPerformed (ActionEvent e)
		{
			Object source = e.getSource();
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

	public int getCloseValue()
	{
		return returnValue;
	}

	/**
	 * show never resets this field, so a reused dialog reports the previous result until it is
	 * closed again.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;

}
