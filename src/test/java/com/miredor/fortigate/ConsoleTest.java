/*
 * Drives the event console against a live syslog collector and an embedded database. The first
 * test checks that the table lists the newest events first, leaves out a filtered module, holds
 * new rows while paused, and changes its model only on the Swing event thread. The second test
 * starts a separate Java process that serves a feed directory and points the HTTP proxy properties
 * at it. It then checks that the shown window picks up the news text and the alert icon. The
 * helpers flatten the table to text and poll until enough rows have arrived.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/** The console window (ENTERPRISE) showing the rows the writer adds, and its news from the stand-in feed. */
public class ConsoleTest {

    /**
     * Reads the model rather than the view and joins columns 0, 1, 4 and 6 with '|', one line per
     * row, which is the form the expected strings are written in.
     */
    static String rows(Console console) {
        DefaultTableModel model = (DefaultTableModel) console.eventTable.getModel();
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < model.getRowCount(); r++) {
            out.append(model.getValueAt(r, 0)).append('|').append(model.getValueAt(r, 1)).append('|')
               .append(model.getValueAt(r, 4)).append('|').append(model.getValueAt(r, 6)).append('\n');
        }
        return out.toString();
    }

    static String waitForRows(Console console, int count) throws Exception {
        // Polls at most 100 times at 50 ms, about five seconds. On timeout it still returns the
        // current rows, so the assertion reports what actually arrived instead of hanging.
        for (int i = 0; i < 100 && console.eventTable.getRowCount() < count; i++) {
            Thread.sleep(50);
        }
        return rows(console);
    }

    /**
     * Only the time differs between lines, so the time alone decides where each row lands in the
     * newest-first order.
     */
    static String line(String time, String fields) {
        return "<185>date=2026-12-17 time=" + time + " devname=FG100 " + fields;
    }

    @Test
    public void newestEventsFirstWithFilteredModulesLeftOutAndPauseHonoured() throws Exception {
        Hashtable session = TestSession.create("ENTERPRISE");
        Console console = new Console(session);
        ((Connection) session.get("condbc")).createStatement().execute("delete from event");
        // A one-element array lets the anonymous listener set a flag the test reads later. The OR
        // keeps a single off-thread change recorded even if later changes happen on the event
        // thread.
        final boolean[] changedOffEventThread = {false};
        console.eventTable.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                changedOffEventThread[0] |= !SwingUtilities.isEventDispatchThread();
            }
        });
        new Thread(console).start();
        // This filter is what leaves the virus line out: three lines are sent below but only two
        // rows are expected.
        console.moduleFilter3.doClick();
        // The collector started next takes its database from these session keys, so they must be
        // set before it starts.
        session.put("dbmstype", "hsql");
        session.put("dbc", TestSession.embeddedDatabase());
        SyslogListener collector = SyslogIntakeTest.startCollector(session);
        int port = collector.syslogPort;
        SyslogIntakeTest.send(port, line("10:00:01", "type=ips subtype=signature pri=alert attack_id=1 src=10.0.0.9 src_port=1 dst=192.168.2.10 dst_port=80 proto=6 status=dropped msg=\"probe, seq 1\""));
        SyslogIntakeTest.send(port, line("10:00:02", "type=virus subtype=infected pri=warning src=10.0.0.9 dst=192.168.2.11 service=HTTP status=blocked virus=\"EICAR\" msg=\"infected\""));
        SyslogIntakeTest.send(port, line("10:00:03", "type=webfilter subtype=urlfilter pri=warning src=192.168.2.12 sport=4 dst=10.0.0.7 dport=80 status=blocked msg=\"URL blocked\""));
        Thread.sleep(1500);
        // The 10:00:03 row comes before the 10:00:01 row because the order is newest first, and
        // the 10:00:02 virus line is absent because of the module filter.
        assertEquals("2026-12-17 10:00:03|Web Filter|10.0.0.7|URL blocked\n2026-12-17 10:00:01|IDS|192.168.2.10|probe, seq 1\n",
                waitForRows(console, 2));

        console.pauseButton.doClick();
        SyslogIntakeTest.send(port, line("10:00:04", "type=event subtype=system pri=critical msg=\"wan1 down\""));
        Thread.sleep(1500);
        // A second after the fourth line was sent, the count is still 2, which shows that pausing
        // holds back new rows.
        assertEquals(2, console.eventTable.getRowCount());
        console.pauseButton.doClick();
        assertTrue(waitForRows(console, 3).startsWith("2026-12-17 10:00:04|System|0.0.0.0|wan1 down\n"));
        assertFalse(changedOffEventThread[0]);
    }

    @Test
    public void shownWindowLoadsTheAlertAndNewsFromTheFeed() throws Exception {
        // The temporary directory is the feed root. It holds an alert image copied from the
        // console icon and a news text file.
        File feed = Files.createTempDirectory("feed").toFile();
        Files.copy(getClass().getResourceAsStream("/com/miredor/fortigate/resource/images/console.png"), new File(feed, "alert.png").toPath());
        Files.write(new File(feed, "news.txt").toPath(), "Firmware 3.0 MR7 is out".getBytes("UTF-8"));
        int port = SyslogIntakeTest.freePort();
        // Runs a Java source file in a new JVM with the port and the feed directory as arguments.
        // redirectErrorStream merges its error output into the stream read below.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(System.getProperty("basedir"), "stubs/NewsFeedServer.java").getPath(), "" + port, feed.getPath())
                .redirectErrorStream(true).start();
        Locale before = Locale.getDefault();
        try {
            // Blocks until the server prints its first line, so the console's first request cannot
            // run before the server is listening.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // With these standard proxy properties, plain HTTP requests go to the local server
            // whatever host they name.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            // The default locale is pinned only for this test and restored in the finally block,
            // so later tests keep their own locale.
            Locale.setDefault(Locale.US);
            Console console = new Console(TestSession.create("ENTERPRISE"));
            new Thread(console).start();
            console.show();
            // Polls at most 100 times at 100 ms, about ten seconds, for the news text to appear.
            for (int i = 0; i < 100 && !console.newsPane.getText().contains("MR7"); i++) {
                Thread.sleep(100);
            }
            assertTrue(console.newsPane.getText().contains("Firmware 3.0 MR7 is out"));
            assertEquals(24, console.alertLabel.getIcon().getIconWidth());
            console.hide();
        } finally {
            Locale.setDefault(before);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.destroy();
        }
    }
}
