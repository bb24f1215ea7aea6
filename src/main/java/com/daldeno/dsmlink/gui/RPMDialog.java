/*
 * Modal dialog for editing the idle, launch and rev-limit RPMs, plus the clutch-cut shift limit,
 * the launch speed and the coast FC adjustment. Each setter snaps an incoming value to the nearest
 * entry of a fixed array with findClosest and selects that index. Each getter reads back the array
 * entry at the selected index. The two text fields are read and written only through their
 * validators. setCapability shows or hides every component collected in v2Components. show()
 * relabels OK, syncs the shift row with the checkbox, then packs and centres the dialog over the
 * parent before blocking.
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
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog for the RPM settings. Each combo holds the decimal text of its int array, so a
 * selected index maps straight back to the array. getCloseValue() is OK_OPTION after OK,
 * CANCEL_OPTION after Cancel or closing the window, and CLOSED_OPTION if neither has happened yet.
 */
public class RPMDialog extends JDialog implements ChangeListener {

	/**
	 * Field initializers run after super(...) and before the rest of this body, so the combos,
	 * labels, validators and btnHandler used below already exist here.
	 */
	public RPMDialog(JFrame f) {

		super(f, "RPM limits and values", true);
		parentFrame = f;

		setResizable(false);

		JPanel btnPanel;

		getContentPane().setLayout(new BorderLayout());

		btnPanel = new JPanel();

		okBtn = new JButton("OK");
		clearBtn = new JButton("Cancel");

		btnPanel.add(okBtn);
		btnPanel.add(clearBtn);

		getContentPane().add(btnPanel, "South");

		// Left side of dialog

		JPanel westPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();

		westPanel.setLayout(gbl);
		addLeftComponents(westPanel);

		getContentPane().add(westPanel, "West");

		// Right side of dialog

		JPanel eastPanel = new JPanel();
		gbl = new GridBagLayout();

		eastPanel.setLayout(gbl);
		// revCombo is placed in the left panel but only filled here, so both builders must run
		// before getRevRPM or setRevRPM is used.
		addRightComponents(eastPanel);

		getContentPane().add(eastPanel, "East");

		// The whole right panel is only shown for V2-capable ECUs
		v2Components.addElement(eastPanel);

		okBtn.addActionListener(btnHandler);
		clearBtn.addActionListener(btnHandler);

		// Closing the window records CANCEL_OPTION, the same as the Cancel button, so callers
		// cannot tell the two apart.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {

				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});
	}

	/**
	 * Lays out three rows (idle, launch, rev limit) in three columns: label, combo, and an "rpm"
	 * unit label.
	 */
	void addLeftComponents(JPanel panel) {
		JLabel label;

		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 3, 5, 3),
				BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(10, 10, 10, 10))));

		JLabel idleLabel = new JLabel("Idle:");
		JLabel launchLabel = new JLabel("Launch:");
		JLabel revLabel = new JLabel("Rev limit:");

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(idleLabel, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 1;
		panel.add(launchLabel, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 2;
		panel.add(revLabel, gbc);

		// Only idle and launch are filled here; revCombo gets its items in addRightComponents.
		addComboValues(idleCombo, idleRPMs);
		addComboValues(launchCombo, launchRPMs);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 0;

		panel.add(idleCombo, gbc);

		gbc = (GridBagConstraints) gbc.clone();

		gbc.gridy = 1;
		panel.add(launchCombo, gbc);

		gbc = (GridBagConstraints) gbc.clone();

		gbc.gridy = 2;
		panel.add(revCombo, gbc);

		label = new JLabel("rpm");
		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 5, 0, 0);
		panel.add(label, gbc);

		label = new JLabel("rpm");
		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 1;
		panel.add(label, gbc);

		label = new JLabel("rpm");
		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 2;
		panel.add(label, gbc);

	}

	/**
	 * Row 0 holds the clutch checkbox across all three columns, and rows 1 to 3 hold shift limit,
	 * launch speed and coast FC. Every component added here also goes into v2Components, so
	 * setCapability toggles each one as well as the panel.
	 */
	void addRightComponents(JPanel panel) {
		JLabel label;

		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 3, 5, 3),
				BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(10, 10, 10, 10))));

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;

		clutchEnabled.setText("Enable clutch cut");
		// Checkbox changes reach stateChanged, which enables or disables the shift-limit row.
		clutchEnabled.addChangeListener(this);

		v2Components.addElement(clutchEnabled);
		panel.add(clutchEnabled, gbc);

		JLabel launchSpdLabel = new JLabel("Launch Spd:");

		v2Components.addElement(launchSpdLabel);
		v2Components.addElement(shiftLabel);
		v2Components.addElement(idleFCLabel);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(shiftLabel, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 2;
		panel.add(launchSpdLabel, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 3;
		panel.add(idleFCLabel, gbc);

		addComboValues(revCombo, revRPMs);
		addComboValues(shiftCombo, shiftRPMs);

		v2Components.addElement(shiftCombo);

		v2Components.addElement(launchSpdText);
		v2Components.addElement(idleFCOffsetText);

		launchSpdText.setHorizontalAlignment(JTextField.RIGHT);
		idleFCOffsetText.setHorizontalAlignment(JTextField.RIGHT);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 1;
		panel.add(shiftCombo, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		// With NONE and EAST, the 3-column text fields keep their preferred width and sit
		// right-aligned instead of stretching like the combos.
		gbc.fill = GridBagConstraints.NONE;
		panel.add(launchSpdText, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 3;
		panel.add(idleFCOffsetText, gbc);

		// Registering for both focus and action events notifies the validator when the field loses
		// focus and when Enter is pressed.
		launchSpdText.addFocusListener(spdValidator);
		launchSpdText.addActionListener(spdValidator);

		idleFCOffsetText.addFocusListener(idleValidator);
		idleFCOffsetText.addActionListener(idleValidator);

		label = new JLabel("mph");

		v2Components.addElement(shiftRPMLabel);
		v2Components.addElement(label);
		v2Components.addElement(idleFCRPMLabel);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		panel.add(shiftRPMLabel, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 2;
		panel.add(label, gbc);

		gbc = (GridBagConstraints) gbc.clone();
		gbc.gridy = 3;
		panel.add(idleFCRPMLabel, gbc);

	}

	/**
	 * The event is ignored, which lets show() call this with null. Only the shift row follows the
	 * checkbox; launch speed and coast FC stay enabled.
	 */
	public void stateChanged(ChangeEvent e) {
		boolean val = clutchEnabled.isSelected();

		shiftCombo.setEnabled(val);
		shiftLabel.setEnabled(val);
		shiftRPMLabel.setEnabled(val);
	}

	/**
	 * Clearing first makes repeated calls replace the items rather than append them. Item order
	 * equals array order, which the index-based getters rely on.
	 */
	void addComboValues(JComboBox combo, int[] vals) {
		combo.removeAllItems();

		for (int i = 0; i < vals.length; i++) {
			combo.addItem(Integer.toString(vals[i]));
		}
	}

	@Override
	public void show() {
		// The OK button reads "COPY TO ECU" when the ECU reports loaded data.
		if (Environment.getECU().isLoadedData()) {
			okBtn.setText("COPY TO ECU");
		} else {
			okBtn.setText("OK");
		}

		idleCombo.requestFocus();
		// Brings the shift row's enabled state in line with a checkbox that may have been set by
		// setClutchEnabled before show.
		stateChanged(null);

		pack();

		Point fp = parentFrame.getLocation();
		Dimension fd = parentFrame.getSize();
		Dimension md = getSize();

		// Centres on the parent. For example, a parent at (100,100) sized 800x600 and a dialog of
		// 400x200 give (300,300).
		setLocation(fp.x + (fd.width - md.width) / 2, fp.y
				+ (fd.height - md.height) / 2);

		// Because the dialog is modal, this returns only after OK, Cancel or closing has hidden
		// it.
		super.show();
	}

	/**
	 * Linear scan that keeps the first index on ties because the comparison is strict. For
	 * example, with idleRPMs and val 775, both 750 and 800 differ by 25, so index 0 (750) wins. An
	 * empty array returns 0.
	 */
	int findClosest(int[] vlist, int val) {
		int closestDiff = Integer.MAX_VALUE;
		int closestInd = 0;

		for (int i = 0; i < vlist.length; i++) {
			int tmpDiff = Math.abs(vlist[i] - val);

			if (tmpDiff < closestDiff) {
				closestDiff = tmpDiff;
				closestInd = i;
			}
		}

		return closestInd;
	}

	public void setCapability() {
		// The V1 check comes first and hides all V2 components. Otherwise V2 capability shows
		// them. If neither capability is present, visibility is left as it was.
		if (Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V1_CAPABILITY_MASK, true)) {
			Enumeration enumerator;

			enumerator = v2Components.elements();

			while (enumerator.hasMoreElements()) {
				JComponent comp = (JComponent) enumerator.nextElement();

				comp.setVisible(false);
			}
		} else if (Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V2_CAPABILITY_MASK, false)) {
			Enumeration enumerator;

			enumerator = v2Components.elements();

			while (enumerator.hasMoreElements()) {
				JComponent comp = (JComponent) enumerator.nextElement();

				comp.setVisible(true);
			}
		}
	}

	/**
	 * For example, setIdleRPM(1010) selects index 5 (1000), and setRevRPM(7600) selects index 2
	 * (7500).
	 */
	public void setIdleRPM(int val) {
		idleCombo.setSelectedIndex(findClosest(idleRPMs, val));
	}

	public void setLaunchRPM(int val) {
		launchCombo.setSelectedIndex(findClosest(launchRPMs, val));
	}

	public void setRevRPM(int val) {
		revCombo.setSelectedIndex(findClosest(revRPMs, val));
	}

	public void setClutchEnabled(boolean enabled) {
		clutchEnabled.setSelected(enabled);
	}

	public void setShiftRPM(int val) {
		shiftCombo.setSelectedIndex(findClosest(shiftRPMs, val));
	}

	public void setLaunchSpeed(int spd) {
		spdValidator.setValueInt(spd);
	}

	public void setIdleFCOffset(int offset) {
		idleValidator.setValueInt(offset);
	}

	/**
	 * addComboValues fills an empty combo with addItem, and the default combo model selects the
	 * first added item, so the index is at least 0 once the builders have run.
	 */
	public int getIdleRPM() {
		return idleRPMs[idleCombo.getSelectedIndex()];
	}

	public int getLaunchRPM() {
		return launchRPMs[launchCombo.getSelectedIndex()];
	}

	public int getRevRPM() {
		return revRPMs[revCombo.getSelectedIndex()];
	}

	public boolean getClutchEnabled() {
		return clutchEnabled.isSelected();
	}

	public int getShiftRPM() {
		return shiftRPMs[shiftCombo.getSelectedIndex()];
	}

	public int getLaunchSpeed() {
		return spdValidator.getValueInt();
	}

	public int getIdleFCOffset() {
		return idleValidator.getValueInt();
	}

	/**
	 * Each array's order must match its combo's items, since selections and getters use indices.
	 * All four are ascending.
	 */
	int[] idleRPMs = { 750, 800, 850, 900, 950, 1000, 1050, 1100, 1150, 1200 };
	int[] launchRPMs = { 2000, 2250, 2500, 2750, 3000, 3250, 3500, 3750, 4000,
			4250, 4500, 4750, 5000, 5250, 5500, 5750, 6000, 6250, 6500, 7000,
			7500, 8000, 8500, 8750, 9000, 9250, 9500, 9750, 10000 };
	int[] revRPMs = { 3000, 4000, 7500, 7750, 8000, 8250, 8500, 8750, 9000,
			9250, 9500, 9750, 10000 };
	int[] shiftRPMs = { 5000, 5250, 5500, 5750, 6000, 6250, 6500, 6750, 7000,
			7500, 7750, 8000, 8250, 8500, 9000, 9500 };

	JComboBox idleCombo = new JComboBox();
	JComboBox launchCombo = new JComboBox();
	JComboBox revCombo = new JComboBox();
	JCheckBox clutchEnabled = new JCheckBox();
	JComboBox shiftCombo = new JComboBox();
	JTextField launchSpdText = new FixedField(3);

	int origSpdVal;

	JTextField idleFCOffsetText = new FixedField(3);

	JLabel shiftLabel = new JLabel("Shift limit:");
	JLabel shiftRPMLabel = new JLabel("rpm");
	JLabel idleFCLabel = new JLabel("Coast FC adj:");
	JLabel idleFCRPMLabel = new JLabel("rpm");

	/**
	 * Holds the right panel and all ten components from addRightComponents. setCapability casts
	 * each element to JComponent.
	 */
	Vector v2Components = new Vector();

	TextFieldValidator spdValidator = new SpeedValidator(launchSpdText);
	TextFieldValidator idleValidator = new RPM32Validator(idleFCOffsetText, 0,
			992);

	/**
	 * Created as a field so the constructor can attach the same handler to both buttons. Each path
	 * stores a close value before hiding the dialog.
	 */
	ActionListener btnHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();

			if (source == okBtn) {
				returnValue = JOptionPane.OK_OPTION;
				setVisible(false);
			} else if (source == clearBtn) {
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		}
	};

	JButton okBtn;
	JButton clearBtn;
	JFrame parentFrame;

	public int getCloseValue() {
		return returnValue;
	}

	protected int returnValue = JOptionPane.CLOSED_OPTION;

}
