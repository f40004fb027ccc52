/*
 * Shows a modal window with a start and an end date picker and asks the user to confirm with one
 * button. The constructor builds the layout and then opens the dialog. Because the dialog is
 * modal, the constructor returns only after the window is gone. Pressing the button runs
 * actionPerformed, which stores both dates as text and disposes the window, so callers read
 * getStartDate and getEndDate once construction has returned.
 */
package com.miredor.fortigate;

import com.toedter.calendar.JDateChooser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class DateRangeDialog implements ActionListener {
    JDialog         dialog;
    JDateChooser    startDateChooser;
    JDateChooser    endDateChooser;
    String          startDate;
    String          endDate;

    public DateRangeDialog(JFrame owner, ResourceBundle messages) {
        // The third argument makes the dialog modal, which lets setVisible at the end of the
        // constructor block until the window is disposed.
        dialog = new JDialog(owner, messages.getString("UI1100"), true);
        // Closing the window this way disposes it without calling actionPerformed, so both date
        // fields stay null.
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Arrange layout of UI
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBagConstraints  = new GridBagConstraints();
        JLabel startLabel        = new JLabel(messages.getString("UI1215"));
        JLabel endLabel          = new JLabel(messages.getString("UI1216"));
        startDateChooser         = new JDateChooser();
        endDateChooser           = new JDateChooser();
        // Labels go in column 0 and choosers in column 1, with the start pair on row 0 and the end
        // pair on row 1.
        gridBagConstraints.gridx=0;
        gridBagConstraints.gridy=0;
        gridBagConstraints.insets.set(5,5,5,5);
        panel.add(startLabel, gridBagConstraints);
        gridBagConstraints.insets.set(5,5,5,5);
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=0;
        gridBagConstraints.insets.set(5,5,5,5);
        panel.add(startDateChooser, gridBagConstraints);
        gridBagConstraints.insets.set(5,5,5,5);
        gridBagConstraints.gridx=0;
        gridBagConstraints.gridy=1;
        gridBagConstraints.insets.set(5,5,5,5);
        panel.add(endLabel, gridBagConstraints);
        gridBagConstraints.insets.set(5,5,5,5);
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=1;
        gridBagConstraints.insets.set(5,5,5,5);
        panel.add(endDateChooser, gridBagConstraints);

        JButton okButton = new JButton(messages.getString("UI1101"));
        okButton.setActionCommand("DateChoosed");
        okButton.addActionListener(this);
        gridBagConstraints.gridx=0;
        gridBagConstraints.gridy=2;
        // Spanning two columns places the button on row 2 under both the label and chooser
        // columns.
        gridBagConstraints.gridwidth=2;
        panel.add(okButton, gridBagConstraints);

        panel.setPreferredSize(new Dimension(200, 150));
        dialog.getContentPane().add(panel);
        dialog.setSize(new Dimension(250, 200));
        // Must stay last: for a modal dialog this call does not return until dispose runs, so any
        // statement placed after it would run only once the user is done.
        dialog.setVisible(true);
    }
    /**
     * Both dates are ten-character "yyyy-MM-dd" strings. They stay null if the dialog was closed
     * without pressing OK, and a date not chosen before OK stays null too.
     */
    public final String getStartDate() { return startDate; }
    public final String getEndDate() { return endDate; }
    public final void actionPerformed(ActionEvent event) {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    	DecimalFormat    decformat = new DecimalFormat("00");

        // Only the OK button's command is handled; any other command leaves the dates and the
        // window as they are.
        if (event.getActionCommand().equals("DateChoosed")) {
            startDate=startDateChooser.getDate()==null ? null : formatter.format(startDateChooser.getDate());
            endDate=endDateChooser.getDate()==null ? null : formatter.format(endDateChooser.getDate());

            // Disposing ends the modal wait, so the constructor returns with the fields already
            // set.
            dialog.dispose();
        }
    }
}
