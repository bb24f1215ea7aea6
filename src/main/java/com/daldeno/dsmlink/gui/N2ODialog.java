/*
 * Modal dialog that edits nitrous-control settings: an enable checkbox plus six numeric fields
 * (low and high RPM, TPS, speed, knock and timing retard), each paired with a validator that
 * converts between the field text and an int. Callers push values in through the setters, call
 * setCapability and show, then read getCloseValue and the getters once show returns. show blocks
 * until OK, Cancel or the window's close button hides the dialog. stateChanged ties every label,
 * field and unit label to the checkbox. The doV2Stuff flag, set by setCapability, shows the timing
 * row and shifts the high-RPM value by 2000 in both directions, so it must not change between
 * setHiRPM and getHiRPM.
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
 * Listens to its own checkbox through stateChanged; the component and validator fields are created
 * by field initializers, which run before the constructor body, so addComponents can already use
 * them.
 */
public class N2ODialog extends JDialog implements ChangeListener {
   /**
    * Builds the layout, packs, then centers on the parent; pack must come first because the
    * centering uses the packed size.
    */
   public N2ODialog(JFrame f) {
      super(f, "Nitrous Control - FPR solenoid", true);
      parentFrame = f;
      setResizable(false);


      getContentPane().setLayout(new BorderLayout());
      JPanel btnPanel = new JPanel();
      okBtn = new JButton("OK");
      cancelBtn = new JButton("Cancel");
      btnPanel.add(okBtn);
      btnPanel.add(cancelBtn);
      getContentPane().add(btnPanel, BorderLayout.SOUTH);

      JPanel centerPanel = new JPanel();
      GridBagLayout gbl = new GridBagLayout();
      centerPanel.setLayout(gbl);

      addComponents(centerPanel);

      getContentPane().add(centerPanel, BorderLayout.CENTER);
      // pack() sizes the dialog from its contents so that getSize below returns the real dialog
      // size rather than zero.
      pack();

      Point fp = parentFrame.getLocation();
      Dimension fd = parentFrame.getSize();
      Dimension md = getSize();
      // Centers over the parent: with the frame at x 100 and 800 wide and a 300-wide dialog, x is
      // 100 + (800 - 300) / 2 = 350.
      setLocation(fp.x + (fd.width-md.width)/2, fp.y + (fd.height-md.height)/2);

      okBtn.addActionListener(btnHandler);
      cancelBtn.addActionListener(btnHandler);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            // The close button is treated as Cancel here, so callers cannot tell it apart from
            // pressing the Cancel button.
            returnValue = JOptionPane.CANCEL_OPTION;
            setVisible(false);
         }
      });
   }

   /**
    * Lays out a three-column grid: the checkbox fills row 0 across all three columns, row 1 is
    * left empty, and rows 2 to 7 hold label (column 0), text field (column 1) and units (column 2)
    * for RPM low, RPM high, TPS, speed, knock and timing.
    */
   void addComponents(JPanel panel) {
      panel.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createEmptyBorder(5,3,5,3),
         BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)
         )
      ));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 3;
      gbc.gridheight = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 1.0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.BOTH;
      enableN2OCB.setText("Enable Nitrous control");
      enableN2OCB.addChangeListener(this);
      panel.add(enableN2OCB, gbc);

      // Each row clones the previous constraints, so settings carry over and only what differs is
      // set; incrementing gridy then steps down one row.
      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.gridwidth = 1;
      gbc.insets = new Insets(3, 0, 0, 10);
      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      panel.add(n2oRPMLoLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oRPMHiLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oTPSLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oSpeedLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oKnockLabel, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oTimingLabel, gbc);




      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridx = 1;
      gbc.gridy = 2;
      gbc.insets = new Insets(3, 0, 0, 0);
      gbc.anchor = GridBagConstraints.EAST;
      n2oRPMLoText.setHorizontalAlignment(JTextField.RIGHT);
      // The validator is registered for both focus changes and the Enter action, so it is notified
      // whether the user tabs away or presses Enter.
      n2oRPMLoText.addFocusListener(rpmLoValidator);
      n2oRPMLoText.addActionListener(rpmLoValidator);
      panel.add(n2oRPMLoText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      n2oRPMHiText.setHorizontalAlignment(JTextField.RIGHT);
      n2oRPMHiText.addFocusListener(rpmHiValidator);
      n2oRPMHiText.addActionListener(rpmHiValidator);
      panel.add(n2oRPMHiText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      n2oTPSText.setHorizontalAlignment(JTextField.RIGHT);
      n2oTPSText.addFocusListener(tpsValidator);
      n2oTPSText.addActionListener(tpsValidator);
      panel.add(n2oTPSText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      n2oSpeedText.setHorizontalAlignment(JTextField.RIGHT);
      n2oSpeedText.addFocusListener(spdValidator);
      n2oSpeedText.addActionListener(spdValidator);
      panel.add(n2oSpeedText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      n2oKnockText.setHorizontalAlignment(JTextField.RIGHT);
      n2oKnockText.addFocusListener(knockValidator);
      n2oKnockText.addActionListener(knockValidator);
      panel.add(n2oKnockText, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      n2oTimingText.setHorizontalAlignment(JTextField.RIGHT);
      n2oTimingText.addFocusListener(timingValidator);
      n2oTimingText.addActionListener(timingValidator);
      panel.add(n2oTimingText, gbc);




      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridx = 2;
      gbc.gridy = 2;
      gbc.anchor = GridBagConstraints.WEST;
      // Only this first unit label gets a 5-pixel left gap; the next row resets the insets to zero
      // and the later rows inherit that.
      gbc.insets = new Insets(3, 5, 0, 0);
      panel.add(n2oRPMLoUnits, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      gbc.insets = new Insets(3, 0, 0, 0);
      panel.add(n2oRPMHiUnits, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oTPSUnits, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oSpeedUnits, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oKnockUnits, gbc);

      gbc = (GridBagConstraints)gbc.clone();
      gbc.gridy++;
      panel.add(n2oTimingUnits, gbc);
   }

   /**
    * Runs on each display: the OK label depends on whether the ECU reports loaded data at that
    * moment, and the row enabled states are brought in line with the checkbox, which setN2OEnable
    * may have changed. super.show() blocks until the modal dialog is hidden.
    */
   public void show() {
      if (Environment.getECU().isLoadedData())
         okBtn.setText("COPY TO ECU");
      else
         okBtn.setText("OK");

      enableN2OCB.requestFocus();
      // stateChanged does not read its event, so passing null is enough here.
      stateChanged(null);
      super.show();
   }

   public void setLoRPM(int value) {
      rpmLoValidator.setValueInt(value);
   }
   // with the V2 capability the shown high RPM value is shifted by 2000
   public void setHiRPM(int value) {
      if (doV2Stuff)
         value += 2000;
      rpmHiValidator.setValueInt(value);
   }
   public void setTPS(int value) {
      tpsValidator.setValueInt(value);
   }
   public void setSpeed(int value) {
      spdValidator.setValueInt(value);
   }
   public void setKnock(int value) {
      knockValidator.setValueInt(value);
   }
   public void setTiming(int value) {
      timingValidator.setValueInt(value);
   }
   public void setN2OEnable(boolean value) {
      enableN2OCB.setSelected(value);
   }




   public int getLoRPM() {
      return rpmLoValidator.getValueInt();
   }
   public int getHiRPM() {
      // Reverses the shift made in setHiRPM: with V2, setting 5000 puts 7000 in the field and
      // reading 7000 back returns 5000.
      int returnVal = rpmHiValidator.getValueInt();
      if (doV2Stuff)
         returnVal -= 2000;
      return returnVal;
   }
   public int getTPS() {
      return tpsValidator.getValueInt();
   }
   public int getSpeed() {
      return spdValidator.getValueInt();
   }
   public int getKnock() {
      return knockValidator.getValueInt();
   }
   public int getTiming() {
      return timingValidator.getValueInt();
   }
   public boolean getN2OEnable() {
      return enableN2OCB.isSelected();
   }




   JCheckBox enableN2OCB = new JCheckBox();
   JTextField n2oRPMLoText = new FixedField(4);
   JLabel n2oRPMLoLabel = new JLabel("Activate above ");
   JLabel n2oRPMLoUnits = new JLabel("rpm");
   JTextField n2oRPMHiText = new FixedField(4);
   JLabel n2oRPMHiLabel = new JLabel("but below ");
   JLabel n2oRPMHiUnits = new JLabel("rpm");
   JTextField n2oTPSText = new FixedField(3);
   JLabel n2oTPSLabel = new JLabel("And TPS above ");
   JLabel n2oTPSUnits = new JLabel("%");
   JTextField n2oSpeedText = new FixedField(3);
   JLabel n2oSpeedLabel = new JLabel("And speed above ");
   JLabel n2oSpeedUnits = new JLabel("mph");
   JTextField n2oKnockText = new FixedField(2);
   JLabel n2oKnockLabel = new JLabel("And knock below ");
   JLabel n2oKnockUnits = new JLabel("deg");
   JTextField n2oTimingText = new FixedField(2);
   JLabel n2oTimingLabel = new JLabel("Retard timing by ");
   JLabel n2oTimingUnits = new JLabel("deg");


   /**
    * Enables or disables all 18 row components together from the checkbox; the timing components
    * are toggled even while setCapability keeps them hidden, and they stay hidden.
    */
   public void stateChanged(ChangeEvent e) {
      boolean value = enableN2OCB.isSelected();
      n2oRPMLoLabel.setEnabled(value);
      n2oRPMLoText.setEnabled(value);
      n2oRPMLoUnits.setEnabled(value);
      n2oRPMHiLabel.setEnabled(value);
      n2oRPMHiText.setEnabled(value);
      n2oRPMHiUnits.setEnabled(value);
      n2oTPSLabel.setEnabled(value);
      n2oTPSText.setEnabled(value);
      n2oTPSUnits.setEnabled(value);
      n2oSpeedLabel.setEnabled(value);
      n2oSpeedText.setEnabled(value);
      n2oSpeedUnits.setEnabled(value);
      n2oKnockLabel.setEnabled(value);
      n2oKnockText.setEnabled(value);
      n2oKnockUnits.setEnabled(value);
      n2oTimingLabel.setEnabled(value);
      n2oTimingText.setEnabled(value);
      n2oTimingUnits.setEnabled(value);
   }


   /**
    * These initializers run after the text fields' initializers because fields initialize in
    * declaration order, so each validator receives an already created field.
    */
   RPM32Validator rpmLoValidator = new RPM32Validator(n2oRPMLoText);
   RPM32Validator rpmHiValidator = new RPM32Validator(n2oRPMHiText);
   TextFieldValidator tpsValidator = new IntRangeValidator(n2oTPSText, 0, 100);
   TextFieldValidator spdValidator = new SpeedValidator(n2oSpeedText);
   TextFieldValidator knockValidator = new IntRangeValidator(n2oKnockText, 0, 15);
   TextFieldValidator timingValidator = new IntRangeValidator(n2oTimingText, 0, 10);




   /**
    * Shared by both buttons; the event source decides OK_OPTION or CANCEL_OPTION, and either
    * button hides the dialog so that show returns.
    */
   ActionListener btnHandler = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         Object source = e.getSource();
         if (source == okBtn) {
            returnValue = JOptionPane.OK_OPTION;
            setVisible(false);
         } else if (source == cancelBtn) {
            returnValue = JOptionPane.CANCEL_OPTION;
            setVisible(false);
         }
      }
   };

   /**
    * False until setCapability sets it from the ECU's hasReadCapability answer for
    * N2O_V2_CAPABILITY_MASK.
    */
   boolean doV2Stuff = false;

   JButton okBtn;
   JButton cancelBtn;
   JFrame parentFrame;

   /**
    * Must run before setHiRPM and before display, since doV2Stuff decides the high-RPM shift and
    * whether the timing row is visible; the high-RPM validator is given the same 2000 offset when
    * V2 is on and 0 otherwise.
    */
   public void setCapability() {
      ECU ecu = Environment.getECU();
      doV2Stuff = ecu.hasReadCapability(ECU.N2O_V2_CAPABILITY_MASK, false);
      if (doV2Stuff) {
         rpmHiValidator.setOffsetRPM(2000);
         n2oTimingLabel.setVisible(true);
         n2oTimingText.setVisible(true);
         n2oTimingUnits.setVisible(true);
      } else {
         rpmHiValidator.setOffsetRPM(0);
         n2oTimingLabel.setVisible(false);
         n2oTimingText.setVisible(false);
         n2oTimingUnits.setVisible(false);
      }
   }

   /**
    * Read after show returns to learn which control hid the dialog.
    */
   public int getCloseValue() { return returnValue; }

   /**
    * Stays CLOSED_OPTION until the first close and is not reset by show, so an earlier result survives a
    * later show.
    */
   protected int returnValue = JOptionPane.CLOSED_OPTION;
}
