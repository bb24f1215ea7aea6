/*
 * A modal Swing dialog that shows diagnostic trouble codes read from the ECU in a two-column grid
 * of up to three rows, above check boxes that show which DTC checks are enabled. The constructor
 * builds the layout but adds no check boxes, so setCapability must run before show for either
 * check-box column to have content. resetCells and addDTC fill the grid, and the set_ methods set
 * the boxes. OK, Cancel and closing the window each store a JOptionPane code in returnValue and
 * hide the dialog. Clear codes and OBD Readiness talk to the ECU and leave the dialog open.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.CommandThread;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.ecucomm.ECULocation;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DTCDialog extends JDialog
{
	public DTCDialog(JFrame parentFrame_)
	{
		// The third argument makes the dialog modal, so show blocks its caller until one of the
		// closing paths calls setVisible(false).
		super(parentFrame_, "DTCs (Diagnostic Trouble Codes)", true); 
		// Kept for centering in show, and as the owner passed to the ECU error handler and the
		// readiness dialog.
		parentFrame = parentFrame_;

		getContentPane().setLayout(new BorderLayout()); // own layout manager
		JPanel btnPanel = new JPanel(); // default layout manager is FlowLayout
		okBtn = new JButton("OK");
		clearBtn = new JButton("Clear codes");
		cancelBtn = new JButton("Cancel");
		// This button is never added to btnPanel; only the v1 branch of setCapability places it,
		// in rightPanel, so it is not shown otherwise.
		obdReadyBtn = new JButton("OBD Readiness");
		btnPanel.add(okBtn);
		btnPanel.add(clearBtn);
		btnPanel.add(cancelBtn);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);

		// top panel - CONTAINS THE DTCs
		JPanel northPanel = new JPanel();
		// Rows: 0 is the title spanning both columns, 1 holds the headers, and rows 2 onward hold
		// one DTC per row.
		GridBagLayout gbl = new GridBagLayout();
		northPanel.setLayout(gbl);
		northPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JLabel dtcLbl = new JLabel("DTCs Returned from ECU", SwingConstants.CENTER);
		dtcLbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 8, 2, 8)));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; 
		gbc.gridy = 0;
		gbc.gridwidth = 2; 
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0; 
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		northPanel.add(dtcLbl, gbc);

		JLabel dtcHeaderLbl = new JLabel("DTC");
		dtcHeaderLbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 8, 2, 8)));
		gbc = new GridBagConstraints();
		gbc.gridx = 0; 
		gbc.gridy = 1;
		gbc.gridwidth = 1; 
		gbc.gridheight = 1;
		// The DTC cells below have weight 0, so this 0.2 sets column 0's share of extra width
		// against the 1.0 of the description column.
		gbc.weightx = 0.2f;
		gbc.weighty = 0.0; 
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		northPanel.add(dtcHeaderLbl, gbc);
		JLabel descHeaderLbl = new JLabel("Description");
		descHeaderLbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 4, 2, 8)));
		gbc = new GridBagConstraints();
		gbc.gridx = 1; 
		gbc.gridy = 1;
		gbc.gridwidth = 1; 
		gbc.gridheight = 1;
		gbc.weightx = 1.0; 
		gbc.weighty = 0.0; 
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		northPanel.add(descHeaderLbl, gbc);

		// add the dtc label/description cells layed out in a vertical column
		for(int ii = 0; ii < dtcCells.length; ii++)
		{
			// Row ii + 2 puts the first code (ii = 0) directly under the headers at row 1.
			dtcCells[ii] = new JLabel("", SwingConstants.RIGHT);
			dtcCells[ii].setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(2, 8, 2, 8)));
			// A JLabel is not opaque by default, so without this the white background would not be
			// painted.
			dtcCells[ii].setOpaque(true);
			dtcCells[ii].setBackground(Color.white);
			gbc = new GridBagConstraints();
			gbc.gridx = 0; 
			gbc.gridy = ii + 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.weightx = 0.0; 
			gbc.weighty = 0.0; 
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			northPanel.add(dtcCells[ii], gbc);

			descCells[ii] = new JLabel();
			descCells[ii].setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(2, 4, 2, 8)));
			descCells[ii].setOpaque(true);
			descCells[ii].setBackground(Color.white);
			// The clone keeps the row, span, weights and fill of the code cell; only the column
			// changes.
			gbc = (GridBagConstraints)gbc.clone(); // same grid
			gbc.gridx = 1;
			northPanel.add(descCells[ii], gbc);
		}

		// center panel - CONTAINS THE DTC CHECKS
		JPanel centerPanel = new JPanel();
		gbl = new GridBagLayout();
		centerPanel.setLayout(gbl);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		// The check boxes already exist from their field initializers; only their captions are set
		// here.
		evap_egr_mdp_box.setText("Evap/EGR/MDP");
		cat_o2_box.setText("Cat Efficiency/O2");
		misfire_box.setText("Cylinder misfire");
		fueltrim_box.setText("Fuel trim");
		trans_box.setText("A/T Transmission");
		closedloop_box.setText("Closed loop");
		idle_box.setText("Idle control");
		// v2 dtc's
		egr_v2_box.setText("EGR");
		o2_v2_box.setText("Oxygen sensor");
		tps_v2_box.setText("Throttle position sensor");
		vss_v2_box.setText("Speed sensor");
		knock_v2_box.setText("Knock sensor");
		fuelpump_v2_box.setText("Fuel Pump");
		JLabel boxLbl = new JLabel("DTC Checks Currently Enabled", SwingConstants.CENTER);
		boxLbl.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 8, 2, 8)));
		gbc = new GridBagConstraints();
		gbc.gridx = 0; 
		gbc.gridy = 0;
		gbc.gridwidth = 2; 
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.add(boxLbl, gbc);
		// left panel
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		gbc = new GridBagConstraints();
		gbc.gridx = 0; 
		gbc.gridy = 1;
		gbc.gridwidth = 1; 
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.add(leftPanel, gbc);
		// right panel
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
		rightPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		gbc = new GridBagConstraints();
		gbc.gridx = 1; 
		gbc.gridy = 1;
		gbc.gridwidth = 1; 
		gbc.gridheight = 1;
		gbc.weightx = 1.0; 
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.add(rightPanel, gbc);

		// Must follow the loop above, because resetCells dereferences every cell. The single-space
		// text gives each label a text-line height before pack.
		resetCells();

		getContentPane().add(northPanel, BorderLayout.NORTH);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		okBtn.addActionListener(btnHandler);
		clearBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		obdReadyBtn.addActionListener(btnHandler);
		// Records CLOSED_OPTION so a title-bar close is distinguishable from Cancel in
		// getCloseValue.
		this.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent evt)
				{
					// window closed without a button press
					returnValue = JOptionPane.CLOSED_OPTION; 
					setVisible(false);
				}
			}
		);
	}

	public void show()
	{
		// pack runs first so getSize below returns the laid-out size. Example: frame at (100, 50)
		// sized 800x600 and dialog 400x300 gives (100 + 200, 50 + 150) = (300, 200). A dialog
		// larger than its frame gets a negative offset and sits above or left of it.
		pack();

		// center the dlg over the parent frame
		Point fp = parentFrame.getLocation();
		Dimension fd = parentFrame.getSize();
		Dimension md = this.getSize();
		this.setLocation(fp.x + (fd.width - md.width) / 2, fp.y + (fd.height - md.height) / 2);

		super.show();
	}

	/**
	 * Set panel capability based on the ECU version
	 */
	public void setCapability()
	{
		// Both panels are emptied first so repeated calls do not stack duplicate boxes. The v1
		// test runs first, so an ECU passing both tests gets the v1 layout; if neither passes,
		// both panels stay empty.
		ECU ecu = Environment.getECU();

		leftPanel.removeAll();
		rightPanel.removeAll();

		// dtc capability
		if (ecu.hasReadCapability(ECU.MISC_TOOLS_V1_CAPABILITY_MASK, true))
		{
			// v1
			leftPanel.add(evap_egr_mdp_box);
			leftPanel.add(cat_o2_box);
			leftPanel.add(misfire_box);
			leftPanel.add(fueltrim_box);
			// The glue takes the leftover height so the boxes stay at the top when the other
			// column is taller.
			leftPanel.add(Box.createVerticalGlue());

			rightPanel.add(trans_box);
			rightPanel.add(closedloop_box);
			rightPanel.add(idle_box);
			rightPanel.add(obdReadyBtn);
			rightPanel.add(Box.createVerticalGlue());
		}
		else if (ecu.hasReadCapability(ECU.MISC_TOOLS_V2_CAPABILITY_MASK, false))
		{
			// v2
			leftPanel.add(egr_v2_box);
			leftPanel.add(tps_v2_box);
			leftPanel.add(fuelpump_v2_box);
			leftPanel.add(Box.createVerticalGlue());

			rightPanel.add(o2_v2_box);
			rightPanel.add(vss_v2_box);
			rightPanel.add(knock_v2_box);
			rightPanel.add(Box.createVerticalGlue());
		}
	}

	/** Add a DTC and description to the panel */
	public void addDTC(String code, String desc)
	{
		// The index wraps modulo the array length. With three cells, a fourth call overwrites the
		// first row: after index 2, 3 % 3 = 0. Rows are not cleared on wrap.
		dtcCells[currIndx].setText(code);
		descCells[currIndx].setText(desc);
		currIndx++;
		currIndx %= dtcCells.length;
	}

	/** Clear the read DTC cells from the panel */
	public void resetCells()
	{
		for(int ii = 0; ii < dtcCells.length; ii++)
		{
			// A space rather than an empty string keeps each label at one text-line height.
			dtcCells[ii].setText(" ");
			descCells[ii].setText(" ");
		}
		// Without this, the next addDTC would continue from wherever the previous fill stopped.
		currIndx = 0; // ready for adding first DTC
	}

	/**
	 * The array length sets both how many rows the constructor builds and where addDTC wraps.
	 */
	JLabel dtcCells[] = new JLabel[3];
	JLabel descCells[] = new JLabel[3];
	int currIndx = 0; // track which cell we place next DTC in

	/**
	 * The buttons are still null when this initializer runs, but they are only read when an event
	 * arrives, after the constructor has assigned them.
	 */
	ActionListener btnHandler = new ActionListener()
	{
		public void actionPerformed(ActionEvent evt)
		{
			Object source = evt.getSource();
			if (source == okBtn)
			{
				returnValue = JOptionPane.OK_OPTION; 
			}
			else if (source == clearBtn)	
			{
				// send the command to clear the DTCs

				try 
				{
					// The cells are reset only after clearDTCs returns. If it throws, the old
					// codes stay on screen and the exception goes to handleECUException.
					Environment.getECU().clearDTCs(); // clear them
					resetCells(); // reset values
				}
				catch(Exception ex) { CommandThread.handleECUException(ex, parentFrame); }

				// Returning here skips the setVisible(false) at the end, so the dialog stays open.
				return; // do not close dlg
			}
			else if (source == obdReadyBtn)	
			{
				// display OBD Readiness monitor statuses

				try 
				{
					ECU ecu = Environment.getECU();

					// The ID is masked against ALL_2G_ECU_IDS; any matching bit lets the readiness
					// byte be read.
					int ecuid = ecu.getECUID(true);
					// When no 2G bit is set, the button does nothing and shows
					// no message.
					if ((ecuid & ECUMap.ALL_2G_ECU_IDS) != 0) 
					{
						// read the byte containing the OBD readiness flags
						ECULocation readinessLoc = ECUMap.getLocByName(ecuid, "OBDReadiness");
						// getLoc8 reads one byte from the address of the location named
						// OBDReadiness in the map for this ECU ID.
						int obdreadiness = ecu.getLoc8(readinessLoc.getAddress());

						// The readiness dialog is owned by the main frame, not by this dialog.
						OBDReadyDialog diag = new OBDReadyDialog(parentFrame);
						diag.setReadiness(obdreadiness);
						diag.show();
					}
				}
				catch(Exception ex) 
				{
					CommandThread.handleECUException(ex, parentFrame); 
				}

				return; // do not close dlg
			}
			else 	
			{
				// Reached for cancelBtn and for any other source that is not one of the three
				// buttons above.
				returnValue = JOptionPane.CANCEL_OPTION; 
			}

			// Hiding the modal dialog releases the caller blocked in show, which can then read
			// getCloseValue.
			setVisible(false);
		}
	};
	JButton okBtn;
	JButton clearBtn;
	JButton cancelBtn;
	JButton obdReadyBtn;

	// dtc checks currently enabled displayed as check-boxes

	// v1 dtc's
	JCheckBox evap_egr_mdp_box = new JCheckBox();
	/**
	 * Each getter returns the box's current state, which includes any change the user made by
	 * clicking it, since the boxes stay enabled.
	 */
	public void set_evap_egr_mdp(boolean val) { evap_egr_mdp_box.setSelected(val); }
	public boolean get_evap_egr_mdp() { return evap_egr_mdp_box.isSelected(); }
	JCheckBox cat_o2_box = new JCheckBox();
	public void set_cat_o2(boolean val) { cat_o2_box.setSelected(val); }
	public boolean get_cat_o2() { return cat_o2_box.isSelected(); }
	JCheckBox misfire_box = new JCheckBox();
	public void set_misfire(boolean val) { misfire_box.setSelected(val); }
	public boolean get_misfire() { return misfire_box.isSelected(); }
	JCheckBox fueltrim_box = new JCheckBox();
	public void set_fueltrim(boolean val) { fueltrim_box.setSelected(val); }
	public boolean get_fueltrim() { return fueltrim_box.isSelected(); }
	JCheckBox trans_box = new JCheckBox();
	public void set_trans(boolean val) { trans_box.setSelected(val); }
	public boolean get_trans() { return trans_box.isSelected(); }
	JCheckBox closedloop_box = new JCheckBox();
	public void set_closedloop(boolean val) { closedloop_box.setSelected(val); }
	public boolean get_closedloop() { return closedloop_box.isSelected(); }
	JCheckBox idle_box = new JCheckBox();
	public void set_idle(boolean val) { idle_box.setSelected(val); }
	public boolean get_idle() { return idle_box.isSelected(); }

	// v2 dtc's
	JCheckBox egr_v2_box = new JCheckBox();
	/**
	 * The v2 boxes are shown only when setCapability takes its v2 branch. Their setters still work
	 * when the boxes are not shown.
	 */
	public void set_egr_v2(boolean val) { egr_v2_box.setSelected(val); }
	public boolean get_egr_v2() { return egr_v2_box.isSelected(); }
	JCheckBox o2_v2_box = new JCheckBox();
	public void set_o2_v2(boolean val) { o2_v2_box.setSelected(val); }
	public boolean get_o2_v2() { return o2_v2_box.isSelected(); }
	JCheckBox tps_v2_box = new JCheckBox();
	public void set_tps_v2(boolean val) { tps_v2_box.setSelected(val); }
	public boolean get_tps_v2() { return tps_v2_box.isSelected(); }
	JCheckBox vss_v2_box = new JCheckBox();
	public void set_vss_v2(boolean val) { vss_v2_box.setSelected(val); }
	public boolean get_vss_v2() { return vss_v2_box.isSelected(); }
	JCheckBox knock_v2_box = new JCheckBox();
	public void set_knock_v2(boolean val) { knock_v2_box.setSelected(val); }
	public boolean get_knock_v2() { return knock_v2_box.isSelected(); }
	JCheckBox fuelpump_v2_box = new JCheckBox();
	public void set_fuelpump_v2(boolean val) { fuelpump_v2_box.setSelected(val); }
	public boolean get_fuelpump_v2() { return fuelpump_v2_box.isSelected(); }

	JFrame parentFrame;
	JPanel leftPanel = new JPanel();
	JPanel rightPanel = new JPanel();

	/** RETURNS -1 = window closed; 0 = OK; 2 = Cancel */
	public int getCloseValue() { return returnValue; }
	/**
	 * Starts at CLOSED_OPTION (-1). Every path that hides the dialog overwrites it before hiding.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;
}
