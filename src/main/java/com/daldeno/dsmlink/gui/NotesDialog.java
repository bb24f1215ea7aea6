/*
 * Modal dialog that shows and edits free-text notes for a file, under a header line that gives a
 * time. Callers fill it with setComments and setCreateTime, show it, then read getCloseValue and
 * getComments once show returns. OK, Cancel and the window's close button each hide it with a
 * distinct result. The constructor flag decides both the header colour and how setCreateTime
 * formats the time, and it is fixed for the dialog's life.
 */
package com.daldeno.dsmlink.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class NotesDialog extends JDialog {
   /**
    * With _default false the header text is red and shows the full date; with true it keeps the
    * default colour and reads as today's default notes.
    */
   public NotesDialog(Frame f, boolean _default) {
      super(f, "File Notes", true);
      defaultComments = _default;

      JPanel btnPanel = new JPanel();
      okBtn = new JButton("OK");
      cancelBtn = new JButton("Cancel");
      btnPanel.add(okBtn);
      btnPanel.add(cancelBtn);
      getContentPane().add(btnPanel, BorderLayout.SOUTH);

      JPanel timePanel = new JPanel();
      timePanel.setLayout(new BorderLayout());
      timePanel.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createEtchedBorder(),
         BorderFactory.createEmptyBorder(5, 5, 5, 5)
      ));
      createTime = new JLabel();
      if (!defaultComments)
         createTime.setForeground(Color.red);
      createTime.setHorizontalAlignment(SwingConstants.CENTER);
      timePanel.add(createTime, BorderLayout.CENTER);

      getContentPane().add(timePanel, BorderLayout.NORTH);

      // An AWT TextArea of 15 rows by 50 columns; its font is then switched to plain Monospaced at
      // the original size.
      comments = new TextArea(15, 50);
      getContentPane().add(comments, BorderLayout.CENTER);

      Font origFont = comments.getFont();
      // The size is copied only when getFont returns a font; otherwise the area keeps its own
      // font.
      if (origFont != null) {
         Font newFont = new Font("Monospaced", Font.PLAIN, origFont.getSize());
         comments.setFont(newFont);
      }

      // Packed once here; this size is what the first show uses for centering.
      pack();

      okBtn.addActionListener(btnHandler);
      cancelBtn.addActionListener(btnHandler);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            // Closing the window returns CLOSED_OPTION, which differs from Cancel's CANCEL_OPTION.
            returnValue = JOptionPane.CLOSED_OPTION;
            setVisible(false);
         }
      });
   }

   boolean shown = false;
   /**
    * Centers over the parent only on the first display; later displays keep whatever position the
    * dialog has by then. super.show() blocks until the dialog is hidden.
    */
   public void show() {
      if (!shown) {
         Point fp = getParent().getLocation();
         Dimension fd = getParent().getSize();
         Dimension md = getSize();
         setLocation(fp.x + (fd.width-md.width)/2, fp.y + (fd.height-md.height)/2);
         shown = true;
      }
      super.show();
   }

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

   JButton okBtn;
   JButton cancelBtn;
   JLabel createTime;
   TextArea comments;
   boolean defaultComments = false;

   public int getCloseValue() { return returnValue; }
   public void setComments(String text) {
      comments.setText(text);
   }
   /**
    * In default-notes mode the date is formatted as full month name, day and four-digit year;
    * otherwise Date.toString supplies the full date and time.
    */
   public void setCreateTime(long timeInMillis) {
      Date date = new Date(timeInMillis);
      if (defaultComments) {
         SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
         createTime.setText("Default notes for today, " + formatter.format(date));
      } else {
         createTime.setText(date.toString());
      }
   }

   public String getComments() { return comments.getText(); }

   /**
    * Starts as CLOSED_OPTION and keeps the last close result across later shows.
    */
   protected int returnValue = JOptionPane.CLOSED_OPTION;
}
