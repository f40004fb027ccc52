/*
 * Opens the main window on a STANDARD session with a free syslog port and checks that the report
 * tree shows only the selected leaf's panel. It then feeds two recent traffic lines through the
 * collector and changes the report network. It checks the scheduler's pause and finish messages
 * and the refreshed port table. Finally it exercises the pause button and the purge dialog's
 * missing-date message. The helpers stamp lines with a recent time, search component trees and
 * close the program's option-pane dialogs, returning "title: message" for comparison with the
 * resource-bundle texts.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/** The main window behind the licence, with the embedded database it opens itself. */
public class FortigateMonitorTest {

    /** A log line stamped a minute ago, so it falls in the scheduler's time window. */
    static String recent(String fields) {
        // Subtracting 60000 ms stamps the line one minute back. The quoted literals emit date= and
        // time= exactly as in the collector's field format.
        String stamp = new SimpleDateFormat("'date='yyyy-MM-dd 'time='HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));
        return "<185>" + stamp + " devname=FG100 " + fields;
    }

    /**
     * Depth-first search in component order that tests each component before its children. It
     * returns the first match, or null when the tree has none.
     */
    static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes the next message the program shows and returns its title and text. */
    static String closeMessage() throws Exception {
        return closeMessage(null);
    }

    /**
     * Disposing the dialog makes the next closeMessage wait for a fresh dialog. The result joins
     * the title and the message with ": ", the same way the expected strings join two bundle
     * entries.
     */
    static String closeMessage(String title) throws Exception {
        JDialog dialog = ReportBuildersTest.waitForDialog(title);
        JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class);
        String text = dialog.getTitle() + ": " + pane.getMessage();
        dialog.dispose();
        return text;
    }

    @Test
    public void treeShowsEachLeafsPanelAndTheSchedulerFillsThemForTheChosenNetwork() throws Exception {
        // Removed so a preference file from an earlier run cannot carry settings into this one.
        new File("preference.xml").delete();
        // Rows an earlier run left in the shipped database's log would count in the last 24 hours.
        new File("db/safortigate.log").delete();
        Hashtable session = TestSession.create("STANDARD");
        ResourceBundle messages = (ResourceBundle) session.get("i18n");
        // A free port keeps this collector from clashing with one that another test or process
        // holds.
        session.put("syslog", new Integer(SyslogIntakeTest.freePort()));
        FortigateMonitor monitor = new FortigateMonitor(session);
        assertTrue(monitor.frame.isShowing());
        assertFalse(monitor.scheduler.getManualMode());

        Hashtable reports = (Hashtable) session.get("reports");
        assertEquals(TestSession.LEAVES.length, reports.size());
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) monitor.reportTree.getModel().getRoot();
        // Selects the second child of the root's second child. Afterwards only that leaf's panel
        // may be visible, as the next assertions check.
        DefaultMutableTreeNode attackers = (DefaultMutableTreeNode) root.getChildAt(1).getChildAt(1);
        monitor.reportTree.setSelectionPath(new TreePath(attackers.getPath()));
        assertEquals(messages.getString("UI4004"), monitor.selectedReport);
        assertTrue(((JPanel) reports.get(messages.getString("UI4004"))).isVisible());
        assertFalse(((JPanel) reports.get(messages.getString("UI3000"))).isVisible());

        int port = ((SyslogListener) session.get("collector")).syslogPort;
        SyslogIntakeTest.send(port, recent("type=traffic subtype=allowed pri=notification src=192.168.2.10 src_port=40000 dst=10.0.0.5 dst_port=80 service=HTTP duration=3 sent=2048 rcvd=2048"));
        SyslogIntakeTest.send(port, recent("type=traffic subtype=allowed pri=notification src=192.168.1.20 src_port=40002 dst=10.0.0.7 dst_port=53 service=DNS duration=1 sent=1024 rcvd=1024"));
        // Waits until both lines are stored, so the report run started by the network change sees
        // them.
        SyslogIntakeTest.waitFor((Connection) session.get("dbc"), "select * from firewall", 2);

        // A network change pauses (manual mode, the finish message), then runs the reports again.
        find(monitor.frame.getContentPane(), JComboBox.class).setSelectedItem("INTERNAL");
        assertEquals(messages.getString("UI1108") + ": " + messages.getString("UI1109"), closeMessage());
        // The second message is the finish notice. startsWith allows more text after the bundle
        // message.
        assertTrue(closeMessage().startsWith(messages.getString("UI1110") + ": " + messages.getString("UI1111")));
        assertFalse(monitor.scheduler.getManualMode());
        assertEquals("INTERNAL", session.get("reportNetwork"));
        // Only one of the two sent sessions is counted here, the port 80 one. Its 2048 sent plus
        // 2048 received bytes show as 4.
        assertEquals("1|80/tcp|1|4|100%\nOthers||0|0|n/a\nTotal||1|4|100%\n",
                TestSession.tables((JPanel) reports.get(messages.getString("UI3021"))));

        // PAUSE asks for the update and leaves the scheduler in manual mode.
        monitor.autoUpdateButton.doClick();
        assertEquals(messages.getString("UI1108") + ": " + messages.getString("UI1109"), closeMessage());
        assertTrue(monitor.scheduler.getManualMode());
        assertEquals("PLAY", monitor.autoUpdateButton.getActionCommand());

        // PURGE with OK pressed before the dates are chosen asks for both dates.
        final FortigateMonitor purge = monitor;
        // Queued on the event thread because the action opens a modal dialog, which would block
        // the test thread. The test thread instead waits for that dialog to appear.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                purge.actionPerformed(new ActionEvent(purge.frame, 0, "PURGE"));
            }
        });
        JDialog range = ReportBuildersTest.waitForDialog(messages.getString("UI1100"));
        // OK is pressed with neither date chosen, which must produce the missing-dates message.
        PreferencesTest.button(range.getContentPane(), "DateChoosed").doClick();
        assertEquals(messages.getString("UI1105") + ": " + messages.getString("UI1104"), closeMessage(messages.getString("UI1105")));
        // Stops the scheduler loop and closes the window, so no thread or frame outlives the test.
        monitor.scheduler.running = false;
        monitor.frame.dispose();
    }
}
