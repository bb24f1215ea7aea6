/*
 * Modal dialog that shows OBD-II readiness test states as an eight-row, two-column table of test
 * name and state, under a title and a header row. The constructor builds the cells from the tests
 * and states arrays, and setReadiness rewrites the state text of rows 0, 5, 6 and 7 from a bit
 * field. show re-packs and re-centers on every display, so the size follows the current text. Only
 * an OK button exists: OK gives OK_OPTION and closing the window gives CLOSED_OPTION.
 */
package com.daldeno.dsmlink.gui;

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
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class OBDReadyDialog extends JDialog {
   public OBDReadyDialog(JFrame f) {
      super(f, "OBDII Readiness Tests", true);
      parentFrame = f;


      getContentPane().setLayout(new BorderLayout());
      JPanel btnPanel = new JPanel();
      okBtn = new JButton("OK");
      btnPanel.add(okBtn);
      getContentPane().add(btnPanel, BorderLayout.SOUTH);

      // All content sits in one grid panel placed at the north of the content pane, above the OK
      // button row.
      JPanel northPanel = new JPanel();
      GridBagLayout gbl = new GridBagLayout();
      northPanel.setLayout(gbl);

      northPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      JLabel dtcLbl = new JLabel("Readiness test states", JLabel.CENTER);
      dtcLbl.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createEtchedBorder(),
         BorderFactory.createEmptyBorder(2, 8, 2, 8)
      ));
      // The title spans both columns in grid row 0; the two header labels take row 1.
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


      JLabel dtcHeaderLbl = new JLabel("Test");
      dtcHeaderLbl.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createEtchedBorder(),
         BorderFactory.createEmptyBorder(2, 8, 2, 8)
      ));
      gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      // The Test column has weight 0.2 and the State column 1.0, so most extra width goes to the
      // State column.
      gbc.weightx = .20f;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;
      northPanel.add(dtcHeaderLbl, gbc);

      JLabel descHeaderLbl = new JLabel("State");
      descHeaderLbl.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createEtchedBorder(),
         BorderFactory.createEmptyBorder(2, 4, 2, 8)
      ));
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

      // The loop runs testCells.length (8) times, so tests and states must each hold at least that
      // many entries; data rows start at grid row 2, below the title and header.
      for (int row = 0; row < testCells.length; row++) {
         testCells[row] = new JLabel(tests[row]);
         testCells[row].setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.black),
            BorderFactory.createEmptyBorder(2, 8, 2, 8)
         ));
         // setOpaque(true) is required for the white background to be painted, since a JLabel is
         // transparent by default.
         testCells[row].setOpaque(true);
         testCells[row].setBackground(Color.white);

         gbc = new GridBagConstraints();
         gbc.gridx = 0;
         gbc.gridy = row+2;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.weightx = 0.0;
         gbc.weighty = 0.0;
         gbc.anchor = GridBagConstraints.CENTER;
         gbc.fill = GridBagConstraints.BOTH;
         northPanel.add(testCells[row], gbc);

         stateCells[row] = new JLabel(states[row]);
         stateCells[row].setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.black),
            BorderFactory.createEmptyBorder(2, 4, 2, 8)
         ));
         stateCells[row].setOpaque(true);
         stateCells[row].setBackground(Color.white);

         // The state cell reuses the test cell's constraints, moved to column 1 of the same row.
         gbc = (GridBagConstraints)gbc.clone();
         gbc.gridx = 1;
         northPanel.add(stateCells[row], gbc);
      }

      getContentPane().add(northPanel, BorderLayout.NORTH);

      okBtn.addActionListener(btnHandler);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            returnValue = JOptionPane.CLOSED_OPTION;
            setVisible(false);
         }
      });
   }

   /**
    * Packs before centering on every display so the size matches the current cell text;
    * super.show() blocks while the modal dialog is visible.
    */
   public void show() {
      pack();
      Point fp = parentFrame.getLocation();
      Dimension fd = parentFrame.getSize();
      Dimension md = getSize();
      setLocation(fp.x + (fd.width-md.width)/2, fp.y + (fd.height-md.height)/2);
      super.show();
   }

   // a cleared bit marks the matching test as complete
   void setReadiness(int value) {
      // Only bits 0x01, 0x20, 0x40 and 0x80 are read, for rows 0, 5, 6 and 7; rows 1 to 4 stay
      // "N/A". For example, 0x21 marks rows 0 and 5 Incomplete and rows 6 and 7 COMPLETE.
      if ((value & 0x01) == 0)
         stateCells[0].setText("COMPLETE");
      else
         stateCells[0].setText("Incomplete");
      if ((value & 0x20) == 0)
         stateCells[5].setText("COMPLETE");
      else
         stateCells[5].setText("Incomplete");
      if ((value & 0x40) == 0)
         stateCells[6].setText("COMPLETE");
      else
         stateCells[6].setText("Incomplete");
      if ((value & 0x80) == 0)
         stateCells[7].setText("COMPLETE");
      else
         stateCells[7].setText("Incomplete");
   }

   /**
    * Parallel arrays indexed by row: testCells[i] shows tests[i], and stateCells[i] starts with
    * states[i].
    */
   JLabel [] testCells = new JLabel[8];
   JLabel [] stateCells = new JLabel[8];

   String [] tests = {
      "Catalyst",
      "Heated Catalyst",
      "Evaporative",
      "Secondary Air",
      "A/C Refrigerant",
      "Oxygen Sensor",
      "Oxygen Sensor Htr",
      "EGR System"
   };

   /**
    * Starting state text shown before any setReadiness call; it must stay parallel to tests.
    */
   String [] states = {
      "Incomplete",
      "N/A",
      "N/A",
      "N/A",
      "N/A",
      "Incomplete",
      "Incomplete",
      "Incomplete"
   };

   /**
    * Any source hides the dialog, but only OK sets OK_OPTION; closing the window gives CLOSED_OPTION.
    */
   ActionListener btnHandler = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         Object source = e.getSource();
         if (source == okBtn) {
            returnValue = JOptionPane.OK_OPTION;
         }
         setVisible(false);
      }
   };


   JButton okBtn;
   JFrame parentFrame;

   JPanel leftPanel = new JPanel();
   JPanel rightPanel = new JPanel();

   /**
    * Read after show returns to learn how the dialog was closed.
    */
   public int getCloseValue() { return returnValue; }

   /**
    * Starts as CLOSED_OPTION and is not reset by show.
    */
   protected int returnValue = JOptionPane.CLOSED_OPTION;
}
