/*
 * Drives the preferences dialog of a live monitor through its save buttons and checks that the
 * values reach the session. It also checks that a new syslog port rebinds the running listener and
 * that a second monitor, started on a fresh session, reads the saved values back from
 * preference.xml. Last, it reads the About box. The helpers find buttons by action command, click
 * one whose action shows a message and return that message, and tear a monitor down so another can
 * start in the same JVM. Everything runs in the current working directory, so preference.xml is
 * deleted before and after, and the driver jars are copied into a local lib.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Preferences saved through the dialog and read back by the next start, and the About box. */
public class PreferencesTest {

    /**
     * Gathers every AbstractButton under root through TrendAndPdfTest.collect and returns the
     * first whose action command equals command. If none matches, the test fails with the command
     * as the message.
     */
    static AbstractButton button(Container root, String command) {
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        TrendAndPdfTest.collect(root, AbstractButton.class, buttons);
        for (AbstractButton b : buttons) {
            if (command.equals(b.getActionCommand())) {
                return b;
            }
        }
        throw new AssertionError(command);
    }

    /** Clicks a button whose action shows a message, and returns that message. */
    static String refusal(final AbstractButton button, String title) throws Exception {
        // The click is queued on the event thread, leaving this thread free to wait for the
        // message the action shows and close it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        // closeMessage returns the title, two more characters, then the text, so cutting at the
        // title length plus 2 leaves only the text.
        String message = FortigateMonitorTest.closeMessage(title).substring(title.length() + 2);
        // The empty task runs only after the queued click has finished on the event thread, so the
        // caller sees the state the action left.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        return message;
    }

    /**
     * The listener's running flag is cleared before its socket is closed, so the receiving thread,
     * woken by the close, ends instead of going on. The scheduler's flag is cleared and the frame
     * disposed, so a later monitor can start in this JVM.
     */
    static void stop(FortigateMonitor monitor, Hashtable session) {
        SyslogListener listener = (SyslogListener) session.get("collector");
        listener.running = false;
        listener.socket.close();
        monitor.scheduler.running = false;
        monitor.frame.dispose();
    }

    @Test
    public void savedPreferencesSurviveARestartAndANewPortRebindsTheListener() throws Exception {
        // A file left by an earlier run would be read by the monitor and change the values checked
        // below.
        new File("preference.xml").delete();
        // The driver jars in lib/ turn the PostgreSQL and MySQL choices on.
        new File("lib").mkdir();
        for (String jar : new String[] {"postgresql.jar", "mysql-connector-j.jar"}) {
            Files.copy(new File(System.getProperty("basedir"), "lib/" + jar).toPath(), new File("lib", jar).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        final Hashtable session = TestSession.create("ENTERPRISE");
        ResourceBundle messages = (ResourceBundle) session.get("i18n");
        // FortigateMonitor reads this port and stores its listener under collector, which the next
        // lines fetch.
        session.put("syslog", new Integer(SyslogIntakeTest.freePort()));
        FortigateMonitor monitor = new FortigateMonitor(session);
        SyslogListener listener = (SyslogListener) session.get("collector");
        final LinkedBlockingQueue<Hashtable> received = new LinkedBlockingQueue<Hashtable>();
        // Observers get a Vector whose element 1 is the parsed field table. The queue lets the
        // test wait for the datagram sent after the rebind.
        listener.addObserver(new Observer() {
            public void update(Observable o, Object entry) {
                received.add((Hashtable) ((Vector) entry).get(1));
            }
        });
        // The dialog is built on its own thread, since its constructor may not return while the
        // dialog is showing. This thread then finds it by its title.
        new Thread() {
            public void run() {
                new PreferencesDialog(session);
            }
        }.start();
        JDialog dialog = ReportBuildersTest.waitForDialog(messages.getString("UI1300"));
        Container content = dialog.getContentPane();
        // The first action listener of the save button is the PreferencesDialog itself, which
        // gives the test its fields.
        PreferencesDialog preferences = (PreferencesDialog) button(content, "GeneralSave").getActionListeners()[0];

        preferences.timeWindowField.setText("48");
        preferences.reportTopField.setText("7");
        button(content, "GeneralSave").doClick();

        // A second free port, so the save must move the listener to a port it did not hold before.
        int newPort = SyslogIntakeTest.freePort();
        preferences.syslogField.setText("" + newPort);
        // Selecting this combo entry makes NetworkSave add the name and CIDR below as a subnet, as
        // the next assertion confirms.
        preferences.subnetCombo.setSelectedItem(messages.getString("UI1325"));
        preferences.subnetNameField.setText("LAB");
        preferences.subnetCidrField.setText("10.9.0.0/16");
        button(content, "NetworkSave").doClick();
        assertEquals("10.9.0.0/16", ((Hashtable) session.get("subnets")).get("LAB"));
        // The listener now holds the new port. A datagram sent there with priority prefix <5> and
        // the single field msg=rebound comes back parsed within five seconds.
        assertEquals(newPort, listener.syslogPort);
        SyslogIntakeTest.send(newPort, "<5>msg=rebound");
        assertEquals("rebound", received.poll(5, TimeUnit.SECONDS).get("msg"));

        preferences.subnetCombo.setSelectedItem(messages.getString("UI1325"));
        preferences.subnetNameField.setText("LAB2");
        preferences.subnetCidrField.setText("10.9.0.0/16");
        // The same range under another name is refused with UI1331 in a message titled UI1330.
        assertEquals(messages.getString("UI1331"), refusal(button(content, "NetworkSave"), messages.getString("UI1330")));
        preferences.subnetCombo.setSelectedItem(messages.getString("UI1325"));
        preferences.subnetNameField.setText("DMZ");
        preferences.subnetCidrField.setText("10.7.0.0/16");
        // The name DMZ with a new range is refused with UI1332, a message different from the one
        // for a repeated range.
        assertEquals(messages.getString("UI1332"), refusal(button(content, "NetworkSave"), messages.getString("UI1330")));
        // A name that cannot stand as an element of preference.xml is refused, so later saves still write the file.
        preferences.subnetCombo.setSelectedItem(messages.getString("UI1325"));
        preferences.subnetNameField.setText("LAB 2");
        preferences.subnetCidrField.setText("10.8.0.0/16");
        assertEquals(messages.getString("UI1340"), refusal(button(content, "NetworkSave"), messages.getString("UI1330")));
        // None of the three refusals added an entry, so the table keeps LAB and the subnets the
        // session already had.
        assertEquals(4, ((Hashtable) session.get("subnets")).size());

        // The PostgreSQL choice with the fgtest database, user and password connects, so the
        // session takes dbmstype postgresql and dbname fgtest.
        button(content, "pgsqlRadio").doClick();
        preferences.dbmsIpField.setText("127.0.0.1");
        preferences.dbNameField.setText("fgtest");
        preferences.dbUserField.setText("fgtest");
        preferences.dbPassField.setText("fgtest");
        button(content, "DBMSSave").doClick();
        assertEquals("postgresql", session.get("dbmstype"));
        assertEquals("fgtest", session.get("dbname"));
        preferences.dbPassField.setText("wrong");
        // A wrong password makes the save fail with UI1322 under UI1321. The session falls back to
        // hsql and the HSQL radio is selected again.
        assertEquals(messages.getString("UI1322"), refusal(button(content, "DBMSSave"), messages.getString("UI1321")));
        assertEquals("hsql", session.get("dbmstype"));
        assertTrue(preferences.hsqlRadio.isSelected());

        preferences.emailSmtpField.setText("mail.example.org");
        preferences.emailSchedField.setText("08:30:00");
        button(content, "ADVSave").doClick();
        button(content, "Close").doClick();
        // The first monitor is stopped before a second one starts, so the two do not both run.
        stop(monitor, session);

        // A new session and monitor read preference.xml back. dbmstype is hsql because the failed
        // PostgreSQL save fell back, while dbname keeps fgtest and the listener binds the saved
        // port.
        Hashtable restarted = TestSession.create("ENTERPRISE");
        FortigateMonitor next = new FortigateMonitor(restarted);
        assertEquals(new Integer(48), restarted.get("timewindow"));
        assertEquals(new Integer(7), restarted.get("reportTop"));
        assertEquals(new Integer(newPort), restarted.get("syslog"));
        assertEquals("10.9.0.0/16", ((Hashtable) restarted.get("subnets")).get("LAB"));
        assertEquals("hsql", restarted.get("dbmstype"));
        assertEquals("fgtest", restarted.get("dbname"));
        assertEquals("mail.example.org", restarted.get("emailsmtp"));
        assertEquals("08:30:00", restarted.get("emailsched"));
        assertTrue(((SyslogListener) restarted.get("collector")).bound);

        // About shows the edition and the licensee from the licence.
        final FortigateMonitor about = next;
        // ABOUT goes to the monitor's actionPerformed on the event thread, while this thread waits
        // for and closes the message it shows.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                about.actionPerformed(new ActionEvent(about.frame, 0, "ABOUT"));
            }
        });
        String text = FortigateMonitorTest.closeMessage();
        assertTrue(text, text.contains(messages.getString("UI0010") + " " + messages.getString("UI0007")));
        assertTrue(text, text.contains(LicenseVerifier.licensee));
        stop(next, restarted);
        // The saved file is removed so it does not feed later tests.
        new File("preference.xml").delete();
    }
}
