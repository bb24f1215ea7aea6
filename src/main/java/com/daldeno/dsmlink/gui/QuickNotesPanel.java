/*
 * Shows the first line of the dataset notes in a one-line text field and writes edits back into
 * that line. A focus gain records the field text. On focus loss, if the text differs, it replaces
 * everything before the first line break in the notes and keeps the rest. Any dataset event
 * enables the Save button, and a notes update refreshes the field with the new first line. Save
 * routes to the command handler's save or save-as, and the "..." button runs the properties
 * command.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.CommandHandler;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.event.DatasetEvent;
import com.daldeno.dsmlink.event.DatasetListener;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QuickNotesPanel extends JPanel implements FocusListener, ActionListener, DatasetListener {

    /**
     * Text at the field's last focus gain; null until the first gain, which makes focusLost do
     * nothing.
     */
    String focusGainedText;

    public void focusGained(FocusEvent e) {
        // Save the text in the notesTextField
        focusGainedText = notesTextField.getText();
    }

    public void focusLost(FocusEvent e) {
        if (focusGainedText == null)
            return;

        // If this field has changed, save to dataset
        if (!focusGainedText.equals(notesTextField.getText())) {
            String currentNotes = Dataset.getInstance().getNotes();

            String eol = System.getProperty("line.separator");
            if (eol == null)
                eol = "\n";

            // Looks for the platform line separator first, then for a bare \n when the separator
            // differs, so notes with either ending split correctly.
            int index = currentNotes.indexOf(eol);
            if (index == -1 &&
                    !eol.equals("\n")) { // Try linux EOL
                index = currentNotes.indexOf("\n");
            }
            if (index == -1) {
                currentNotes = notesTextField.getText();
            } else {
                // The substring keeps the separator itself, so notes "old\nrest" with field "new"
                // become "new\nrest"; notes without any break are replaced whole.
                currentNotes = notesTextField.getText() + currentNotes.substring(index);
            }
            Dataset.getInstance().setNotes(currentNotes);
        }
    }

    public QuickNotesPanel(JFrame _parentFrame, CommandHandler _handler) {
        parentFrame = _parentFrame;
        handler = _handler;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setToolTipText("Edits first line of notes");

        Box cBox = Box.createHorizontalBox();
        cBox.add(new JLabel("Note line:"));
        cBox.add(Box.createHorizontalStrut(5));

        notesTextField = new JTextField();
        cBox.add(notesTextField);

        editBtn = new JButton("...");
        Insets insets = editBtn.getMargin();
        // Halves only the left and right margins so the buttons stay narrow beside the field.
        editBtn.setMargin(new Insets(insets.top, insets.left / 2, insets.bottom, insets.right / 2)); // Reduce the margin
        cBox.add(editBtn);

        saveBtn = new JButton("Save");
        insets = saveBtn.getMargin();
        saveBtn.setMargin(new Insets(insets.top, insets.left / 2, insets.bottom, insets.right / 2)); // Reduce the margin

        saveBtn.setEnabled(false);
        cBox.add(saveBtn);

        add(cBox, BorderLayout.CENTER);

        // Add listeners
        editBtn.addActionListener(this);
        saveBtn.addActionListener(this);
        Dataset.getInstance().addDatasetListener(this);
        notesTextField.addFocusListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == saveBtn) {
            if (Dataset.getInstance().getFilename() == null) {
                // No filename, ask
                handler.doFileSaveAs();
            } else {
                handler.doFileSave();
            }
            // The button is disabled after either call returns; the next dataset event enables it
            // again.
            saveBtn.setEnabled(false);
        } else if (e.getSource() == editBtn) {
            handler.doProperties();
        }
    }

    public void datasetChanged(DatasetEvent e) {
        // Every dataset event, not only notes updates, enables Save.
        saveBtn.setEnabled(true);
        if (e.getID() == DatasetEvent.NOTES_UPDATE) {
            String currentNotes = Dataset.getInstance().getNotes();

            String eol = System.getProperty("line.separator");
            if (eol == null)
                eol = "\n";


            int index = currentNotes.indexOf(eol); // Find first newline
            if (index == -1
                    && !eol.equals("\n")) { // Try linux EOL
                index = currentNotes.indexOf("\n");
            }
            // Keeps only the text before the first break, so "new\nrest" shows "new".
            if (index != -1)
                currentNotes = currentNotes.substring(0, index);
            notesTextField.setText(currentNotes);
        }
    }

    private JTextField notesTextField;
    private JButton saveBtn;
    private JButton editBtn;
    JFrame parentFrame;
    CommandHandler handler;

}
