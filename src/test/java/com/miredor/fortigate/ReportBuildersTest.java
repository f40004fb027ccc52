package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stored rows of each module in, through the intake; the figures of one of the builder's panels out. */
public class ReportBuildersTest {

    /**
     * The shared header, followed on each line by that type's fields.
     */
    static final String H = SyslogIntakeTest.HEAD;
    /**
     * Nineteen lines: four traffic, then three each of ips, virus, emailfilter, webfilter and
     * event. The counts and percentages expected below follow from these.
     */
    static final String[] LINES = {
        H + "type=traffic subtype=allowed pri=notification src=192.168.2.10 src_port=40000 dst=10.0.0.5 dst_port=80 service=HTTP duration=3 sent=2048 rcvd=2048",
        H + "type=traffic subtype=allowed pri=notification src=192.168.2.11 src_port=40001 dst=10.0.0.6 dst_port=443 service=HTTPS duration=9 sent=10240 rcvd=10240",
        H + "type=traffic subtype=allowed pri=notification src=192.168.1.20 src_port=40002 dst=10.0.0.7 dst_port=53 service=DNS duration=1 sent=1024 rcvd=1024",
        H + "type=traffic subtype=violation pri=warning src=10.0.0.9 src_port=5000 dst=192.168.1.20 dst_port=22 service=SSH duration=0 sent=0 rcvd=0",
        H + "type=ips subtype=signature pri=alert attack_id=101 src=10.0.0.9 src_port=1025 dst=192.168.2.10 dst_port=80 proto=6 status=dropped msg=\"web_server: IIS.Unicode, seq 1\"",
        H + "type=ips subtype=signature pri=alert attack_id=101 src=10.0.0.9 src_port=1026 dst=192.168.2.11 dst_port=80 proto=6 status=dropped msg=\"web_server: IIS.Unicode, seq 2\"",
        H + "type=ips subtype=anomaly pri=critical attack_id=202 src=10.0.0.8 src_port=1027 dst=192.168.1.20 dst_port=53 proto=17 status=detected msg=\"udp_flood[dst]\"",
        H + "type=virus subtype=infected pri=warning src=10.0.0.9 dst=192.168.2.10 service=HTTP status=blocked virus=\"EICAR_TEST_FILE\" msg=\"File is infected.\"",
        H + "type=virus subtype=infected pri=warning src=10.0.0.9 dst=192.168.2.11 service=HTTP status=blocked virus=\"EICAR_TEST_FILE\" msg=\"File is infected.\"",
        H + "type=virus subtype=oversize pri=notification src=10.0.0.9 dst=192.168.1.20 service=25/tcp status=passed virus=\"File too big\" msg=\"Oversized\"",
        H + "type=emailfilter subtype=smtp pri=information src=10.0.0.8 dst=192.168.2.11 service=SMTP status=detected from=\"s@example.com\" to=\"u@example.org\" msg=\"Spam\"",
        H + "type=emailfilter subtype=pop3 pri=information src=10.0.0.8 dst=192.168.2.11 service=POP3 status=tagged from=\"s@example.com\" to=\"u@example.org\" msg=\"Spam\"",
        H + "type=emailfilter subtype=smtp pri=information src=10.0.0.7 dst=192.168.2.10 service=SMTP status=detected from=\"t@example.com\" to=\"v@example.org\" msg=\"Spam\"",
        H + "type=webfilter subtype=urlfilter pri=warning src=192.168.2.12 sport=40100 dst=10.0.0.7 dport=80 hostname=\"bad.example.com\" url=\"/x\" status=blocked msg=\"blocked\"",
        H + "type=webfilter subtype=ftgd_allow pri=information src=192.168.2.12 sport=40101 dst=10.0.0.6 dport=80 hostname=\"www.example.com\" url=\"/\" status=passed msg=\"passed\"",
        H + "type=webfilter subtype=ftgd_allow pri=information src=192.168.2.13 sport=40102 dst=10.0.0.6 dport=80 hostname=\"www.example.com\" url=\"/a\" status=passed msg=\"passed\"",
        H + "type=event subtype=system pri=critical msg=\"Interface wan1 down\"",
        H + "type=event subtype=admin pri=information msg=\"User admin logged in\"",
        H + "type=event subtype=system pri=information msg=\"Interface wan1 up\"",
    };

    /**
     * Set once in storeRows and shared by every test. panel rewrites its reportNetwork, so each
     * read sets the network it needs.
     */
    static Hashtable session;
    static ResourceBundle messages;

    /**
     * Three rows in event mark the end of intake, since those lines are sent last.
     */
    @BeforeClass
    public static void storeRows() throws Exception {
        // The system events come last.
        session = sessionWith("event", 3, LINES);
        messages = (ResourceBundle) session.get("i18n");
    }

    /**
     * Sets the network, reruns the builder, and renders the panel stored under the localized title
     * of leaf, one row per line with cells joined by |.
     */
    static String panel(Observer builder, String network, String leaf) {
        session.put("reportNetwork", network);
        builder.update(null, null);
        return TestSession.tables((JPanel) ((Hashtable) session.get("reports")).get(messages.getString(leaf)));
    }

    @Test
    public void firewallOutgoingServicesByTransferAndNetwork() {
        ReportGenerator firewall = new ReportGenerator(session);
        assertEquals("1|443/tcp|1|20|76.92%\n2|80/tcp|1|4|15.38%\n3|53/udp|1|2|7.69%\nOthers||0|0|n/a\nTotal||3|26|100%\n",
                panel(firewall, "ALL", "UI3021"));
        assertEquals("1|443/tcp|1|20|83.33%\n2|80/tcp|1|4|16.67%\nOthers||0|0|n/a\nTotal||2|24|100%\n",
                panel(firewall, "INTERNAL", "UI3021"));
        // The builder also registers the report under the same title in prints.
        assertTrue(((Hashtable) session.get("prints")).containsKey(messages.getString("UI3021")));
    }

    /** A report session over a fresh database holding these lines, once the table has its rows. */
    static Hashtable sessionWith(String table, int rows, String... lines) throws Exception {
        // A separate database for each call keeps these rows out of the shared one.
        Connection db = TestSession.embeddedDatabase();
        Hashtable own = TestSession.reportSession("STANDARD", db);
        SyslogListener collector = SyslogIntakeTest.startCollector(own);
        for (String line : lines) {
            SyslogIntakeTest.send(collector.syslogPort, "<185>" + line);
        }
        // Returns only once the table holds at least rows rows, so the builder sees them.
        SyslogIntakeTest.waitFor(db, "select * from " + table, rows);
        return own;
    }

    @Test
    public void firewallSummaryCountsHttpPastTwoGigabytes() throws Exception {
        // rcvd is past the int limit of 2147483647. The line's 1000 + 3145727000 = 3145728000
        // bytes, divided by 1024, is the 3,072,000 the summary must show under UI3010.
        Hashtable own = sessionWith("firewall", 1, H + "type=traffic subtype=allowed pri=notification src=10.0.0.9 src_port=5000 dst=192.168.1.30 dst_port=80 service=HTTP duration=60 sent=1000 rcvd=3145727000");
        new ReportGenerator(own).update(null, null);
        String summary = TestSession.tables((JPanel) ((Hashtable) own.get("reports")).get(messages.getString("UI3000")));
        assertTrue(summary, summary.contains(messages.getString("UI3010") + "|3,072,000\n"));
    }

    /** A target with a host name is one bar, named, not a second one under its address. */
    @Test
    public void idsChartsEachAttackedHostOnce() throws Exception {
        Hashtable own = sessionWith("ips", 1, H + "type=ips subtype=signature pri=alert attack_id=101 src=192.168.2.10 src_port=1025 dst=127.0.0.1 dst_port=80 proto=6 status=dropped msg=\"loopback probe, seq 1\"");
        new IdsReportBuilder(own).update(null, null);
        JPanel attacked = (JPanel) ((Hashtable) own.get("reports")).get(messages.getString("UI4006"));
        CategoryDataset bars = FortigateMonitorTest.find(attacked, ChartPanel.class).getChart().getCategoryPlot().getDataset();
        assertEquals(1, bars.getRowCount());
        // The key is whatever the lookup returns here, so the check holds whether the address
        // resolves to a name or not.
        assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), bars.getRowKey(0));
    }

    /** A mail schedule that does not read as a time sends no mail, and every report is still built. */
    @Test
    public void unreadableMailScheduleLeavesEveryReportBuilt() throws Exception {
        Hashtable mailing = TestSession.reportSession("ENTERPRISE", (Connection) session.get("dbc"));
        try {
            mailing.put("emailnotify", Boolean.TRUE);
            // 8:30 is not HH:mm:ss, the form the mail test uses, so the schedule cannot be read.
            mailing.put("emailsched", "8:30");
            Observer[] builders = {new ReportGenerator(mailing), new IdsReportBuilder(mailing), new AntivirusReportBuilder(mailing),
                new SpamReportBuilder(mailing), new ReportUpdater(mailing), new SystemReportBuilder(mailing)};
            for (Observer builder : builders) {
                builder.update(null, null);
            }
            // Every leaf in TestSession.LEAVES must hold a table, so an unreadable schedule must
            // not stop any builder before its panels are built.
            for (String leaf : TestSession.LEAVES) {
                assertTrue(leaf, FortigateMonitorTest.find((JPanel) ((Hashtable) mailing.get("reports")).get(messages.getString(leaf)), JTable.class) != null);
            }
        } finally {
            LicenseVerifier.feature = "STANDARD";
        }
    }

    @Test
    public void idsSignaturesAndTheirDrillDown() throws Exception {
        final IdsReportBuilder ids = new IdsReportBuilder(session);
        // Names are cut before the comma or the bracket, so the two "seq" lines count as one
        // signature: 2 of 3 events is 66.67%.
        assertEquals("1|web_server: IIS.Unicode|dropped|2|66.67%\n2|udp_flood|detected|1|33.33%\nOthers|||0|n/a\nTotal|||3|100%\n",
                panel(ids, "ALL", "UI4001"));
        // The drill-down shows a dialog and may block, so it runs on its own thread while this one
        // waits for the dialog.
        new Thread() {
            public void run() {
                ids.showSignatureEvents("202");
            }
        }.start();
        JDialog dialog = waitForDialog();
        String events = TestSession.tables(dialog);
        dialog.dispose();
        // Only the attack_id 202 line is listed.
        assertEquals("2026-12-17 10:00:01|udp_flood|10.0.0.8|1027|192.168.1.20|53|detected\n", events);
    }

    static JDialog waitForDialog() throws Exception {
        return waitForDialog(null);
    }

    /**
     * The next showing dialog with this title, or with any title for null. A modal one only once the thread that
     * shows it waits in it: a dialog closed before that wait has begun stays open for its caller.
     */
    static JDialog waitForDialog(String title) throws Exception {
        // Polls up to 100 times, 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100; i++) {
            int modal = 0;
            JDialog found = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
                    modal++;
                }
                if (found == null && w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))) {
                    found = (JDialog) w;
                }
            }
            // A modal dialog is returned only once as many threads wait in modal loops as there
            // are modal dialogs showing. For example, with one modal dialog shown but its thread
            // not yet waiting, the loop sleeps and looks again.
            if (found != null && (!found.isModal() || modalWaits() >= modal)) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /** Modal waits that threads have begun: one per showing modal dialog once each caller blocks in it. */
    static int modalWaits() {
        int waits = 0;
        // A thread blocked in a modal dialog waits inside java.awt.WaitDispatchSupport.enter, so
        // counting that frame among WAITING threads counts the modal waits begun.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.WAITING) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals("java.awt.WaitDispatchSupport") && frame.getMethodName().equals("enter")) {
                        waits++;
                    }
                }
            }
        }
        return waits;
    }

    /** Knowledge base on the first row of a report's table: the stand-in browser on PATH records the address. */
    static String knowledgeBase(String leaf) throws Exception {
        // The old record is deleted so the wait below sees only this click's output. The root
        // frame is made visible because a popup can only open over a component that is showing.
        File record = new File("browser.log");
        record.delete();
        ((JFrame) session.get("rootUI")).setVisible(true);
        final JTable table = FortigateMonitorTest.find((JPanel) ((Hashtable) session.get("reports")).get(messages.getString(leaf)), JTable.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Rectangle cell = table.getCellRect(0, 0, true);
                // Builds a press one pixel inside the first cell, with click count 1 and popup
                // trigger set. The table's listeners are called directly, so the popup opens
                // within this task.
                MouseEvent press = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 1, true);
                for (MouseListener listener : table.getMouseListeners()) {
                    listener.mousePressed(press);
                }
                // The open popup is the first element of the selected path, and its item whose
                // text is UI1403 is clicked.
                for (MenuElement item : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements()) {
                    if (((JMenuItem) item).getText().equals(messages.getString("UI1403"))) {
                        ((JMenuItem) item).doClick();
                    }
                }
                // Clearing the selected path closes the popup so the next call starts without a
                // menu.
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }
        });
        for (int i = 0; i < 100 && record.length() == 0; i++) {
            Thread.sleep(50);
        }
        return new String(Files.readAllBytes(record.toPath())).trim();
    }

    @Test
    public void knowledgeBaseOpensTheBrowser() throws Exception {
        panel(new IdsReportBuilder(session), "ALL", "UI4001");
        // The attack_id 101 row links to an address ending in /ids/ID101. The EICAR row's address
        // ends with its virus name as a parameter.
        assertTrue(knowledgeBase("UI4001").endsWith("/ids/ID101"));
        panel(new AntivirusReportBuilder(session), "ALL", "UI6001");
        assertTrue(knowledgeBase("UI6001").endsWith("&virusName=EICAR_TEST_FILE"));
    }

    @Test
    public void antivirusSummaryNamesTheStatus() {
        // The status shown is the one stored: the two EICAR lines were blocked, and the oversize
        // line passed.
        assertEquals("1|EICAR_TEST_FILE|blocked|2|66.67%\n2|File too big|passed|1|33.33%\nOthers|||0|n/a\nTotal|||3|100%\n",
                panel(new AntivirusReportBuilder(session), "ALL", "UI6001"));
    }

    @Test
    public void spamTypesWithTheirStatus() {
        // Spam is grouped by subtype: two smtp lines detected and one pop3 line tagged.
        assertEquals("1|smtp|detected|2|66.67%\n2|pop3|tagged|1|33.33%\nOthers|||0|n/a\nTotal|||3|100%\n",
                panel(new SpamReportBuilder(session), "ALL", "UI7001"));
    }

    @Test
    public void webfilterVisitedAndViolatedSites() {
        ReportUpdater webfilter = new ReportUpdater(session);
        // Visited sites come from the two passed ftgd_allow lines. Violated sites come from the
        // blocked urlfilter line.
        assertEquals("1|www.example.com|2|100%\nOthers||0|n/a\nTotal||2|100%\n", panel(webfilter, "ALL", "UI8001"));
        assertEquals("1|bad.example.com|1|100%\nOthers||0|n/a\nTotal||1|100%\n", panel(webfilter, "ALL", "UI8017"));
    }

    @Test
    public void systemEventPriorities() {
        // Counts event priorities, two information and one critical, with no Others row.
        assertEquals("information|2|66.67%\ncritical|1|33.33%\nTotal|3|100%\n",
                panel(new SystemReportBuilder(session), "ALL", "UI5003"));
    }
}
