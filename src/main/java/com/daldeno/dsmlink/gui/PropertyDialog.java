/*
 * Shows a modal dialog that stacks a caller-supplied list of property edit panels above a checkbox
 * and OK/Cancel buttons. The caller builds the dialog, passes the panels to setPropertyPanels,
 * shows it, and reads getCloseValue once it is hidden. Pressing OK makes every panel persist its
 * values, passing the checkbox state as the retain-locally flag. Cancel and closing the window
 * only record the close code. setPropertyPanels must run before OK is pressed, because
 * persistValues walks the list it stores.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.PropertyEditPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Property dialog class.
 * Formats accepted property edit panels to a dialog.
 */
public class PropertyDialog extends JDialog {
	ArrayList propertyEditPanels;

	/**
	 * Opens modal, so showing the dialog blocks the caller until one of the handlers below hides
	 * it; the close value starts at CLOSED_OPTION.
	 */
	public PropertyDialog(Frame f, String _displayName) {
		super(f,  _displayName + " Properties", true);
		parentFrame = f;
		centerPanel = new JPanel();
		centerPanel.setLayout(new GridBagLayout());

		getContentPane().add(centerPanel, BorderLayout.CENTER);  // Accept the center panel
		getContentPane().add(buildSPanel(), BorderLayout.SOUTH); // Build the south panel, with buttons
		
		// Close
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				returnValue = JOptionPane.CLOSED_OPTION;
				setVisible(false);
			}
		});
	}
	
	public void setPropertyPanels(ArrayList _propertyEditPanels) {
		centerPanel.removeAll();
		
		propertyEditPanels = _propertyEditPanels;
		
		Iterator itr = propertyEditPanels.iterator();
		int curry = 0;
		while (itr.hasNext()) {
			PropertyEditPanel panel = (PropertyEditPanel)itr.next();
			// Each panel is initialized before layout, then placed in column 0 at rows 0, 1, 2 and
			// so on, stretched to fill with equal weights.
			panel.initialize();
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
			GridBagConstraints gbc = new GridBagConstraints(0, curry++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		
			centerPanel.add(panel, gbc);
		}
		
		// The checkbox row goes right after the last panel, so with three panels it lands at row
		// 3; with an empty list it is the only row.
		GridBagConstraints gbc = new GridBagConstraints(0, curry++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		JPanel localPanel = new JPanel();
		centerPanel.add(localPanel, gbc);
		localPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		localPanel.setLayout(new GridBagLayout());
		
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
		localPanel.add(localSettingsCB, gbc);
		
		int sourceSerialNum = Dataset.getInstance().getSourceSerialNum();
		// The checkbox starts ticked only when the dataset's source serial number matches the last
		// connected one.
		localSettingsCB.setSelected(sourceSerialNum == Environment.getLastConnectedSerialNum());

		pack();
		
		// Centre over parent
		Point fp =  parentFrame.getLocation();
		Dimension fd = parentFrame.getSize();
		Dimension md = getSize();
		// After pack, the height grows by a quarter in integer math, so 400 becomes 500, before
		// centring.
		md.height = md.height * 5 / 4;
		setSize(md);
		// With a parent at (100, 100) sized 800x600 and a 300x500 dialog, the result is (350,
		// 150).
		setLocation(fp.x + (fd.width - md.width) / 2, fp.y + (fd.height - md.height) / 2);
	}


	protected JCheckBox localSettingsCB = new JCheckBox("Save for future captures");

	private JButton okBtn;
	private JButton cancelBtn;

	private Frame parentFrame;
	private JPanel centerPanel;
	
	public void persistValues(boolean retainLocally) {
		Iterator itr = propertyEditPanels.iterator();
		while (itr.hasNext()) {
			PropertyEditPanel panel = (PropertyEditPanel)itr.next();
			panel.persistValues(retainLocally);
		}
	}
	
	/*
	 * Build the south panel, with Ok,Cancel
	 */
	private JPanel buildSPanel() {
		JPanel btnPanel = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");

		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		btnPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		// Both buttons share btnHandler, which is already set here because field initializers run
		// before the constructor body calls this method.
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		return btnPanel;
	}
	
	public int getCloseValue() {
		return returnValue;
	}
	
	/**
	 * Close code: OK_OPTION for OK, CANCEL_OPTION for Cancel, CLOSED_OPTION when the window was
	 * closed.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;
	ActionListener btnHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == okBtn) {
				// Values are persisted before the close code is set and the dialog hidden, so a
				// caller unblocked by the hide already sees saved values.
				persistValues(localSettingsCB.isSelected());
				returnValue = JOptionPane.OK_OPTION;
				setVisible(false);
			}
			else if (source == cancelBtn) {
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		}
	};
}
