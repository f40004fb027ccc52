/*
 * Runs three end-to-end checks. The first purges a date range from the program's own HSQL database
 * through PurgeThread. The second has two report builders mail their reports to a local GreenMail
 * SMTP server at a scheduled time, and has a failed send reported on the console. The third serves
 * a small WAR through the program's web server. The purge test fills every log table through the
 * syslog listener before purging. The mail test calls each builder's update once before the
 * schedule and once after it. The web test writes web.war into the working directory and deletes
 * it afterwards.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JDialog;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Purge of a date range, an e-mail notice, and the web server. */
public class PurgeMailWebTest {

    /**
     * The six log tables, one for each log type in SyslogIntakeTest.LINES.
     */
    static final String[] TABLES = {"firewall", "ips", "av", "spam", "webfilter", "event"};

    @Test
    public void purgeDeletesTheRangeFromTheProgramsDatabaseAndKeepsTheRest() throws Exception {
        Hashtable session = TestSession.create("STANDARD");
        ResourceBundle messages = (ResourceBundle) session.get("i18n");
        Class.forName("org.hsqldb.jdbcDriver");
        // This is the program's own database file under db/, so the purge acts on the rows the
        // test reads.
        Connection db = DriverManager.getConnection("jdbc:hsqldb:file:db/safortigate", "sa", "CHANGE_ME");
        session.put("dbmstype", "hsql");
        session.put("dbc", db);
        SyslogListener collector = SyslogIntakeTest.startCollector(session);
        // Each line is sent once for each day with its date replaced, so every table gets rows
        // dated the 1st, 2nd and 3rd.
        for (String day : new String[] {"2025-01-01", "2025-01-02", "2025-01-03"}) {
            for (String line : SyslogIntakeTest.LINES) {
                SyslogIntakeTest.send(collector.syslogPort, "<185>" + line.replace("2026-12-17", day));
            }
        }
        // The event line is the last of each day's batch, so waiting for three event rows gives
        // the other tables time to receive theirs.
        SyslogIntakeTest.waitFor(db, "select * from event where timestamp < '2025-01-04'", 3);
        // The range runs from the 1st to the 2nd inclusive. The checks below expect only the 3rd
        // to remain.
        new PurgeThread(new JDialog(), "2025-01-01", "2025-01-02").start();
        assertTrue(FortigateMonitorTest.closeMessage(messages.getString("UI1107")).contains(messages.getString("UI1106") + " 00:00:"));
        for (String table : TABLES) {
            // Only the 3rd's row may remain, shown with the stored nine-digit fraction. The date
            // filter ignores rows at other dates already in this file.
            assertEquals(table, "2025-01-03 10:00:01.000000000\n",
                    TestSession.query(db, "select timestamp from " + table + " where timestamp < '2025-01-04'"));
        }
    }

    @Test
    public void emailNoticeArrivesWithItsChartAtTheScheduledTime() throws Exception {
        // GreenMail takes SMTP on a free loopback port. The test relies on the mailer reading
        // mail.smtp.port from the system properties to reach that port.
        GreenMail smtp = new GreenMail(new ServerSetup(SyslogIntakeTest.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
            Hashtable session = TestSession.reportSession("ENTERPRISE", TestSession.embeddedDatabase());
            ResourceBundle messages = (ResourceBundle) session.get("i18n");
            session.put("emailnotify", Boolean.TRUE);
            session.put("emailsmtp", "127.0.0.1");
            session.put("emailrcpt", "admin@example.com");
            // Late enough that both first updates set their timers before it.
            long due = System.currentTimeMillis() + 5000;
            // The schedule is the clock time of due as HH:mm:ss. For example, if now is 08:29:55,
            // due is 08:30:00.
            session.put("emailsched", new SimpleDateFormat("HH:mm:ss").format(new Date(due)));
            SystemReportBuilder system = new SystemReportBuilder(session);
            IdsReportBuilder ids = new IdsReportBuilder(session);
            // The first updates come before the due time, so they only set their timers, and the
            // zero count confirms nothing was sent.
            system.update(null, null);
            ids.update(null, null);
            assertEquals(0, smtp.getReceivedMessages().length);
            // Sleeps until one second past due. Math.max keeps the delay from going negative if
            // the first updates took that long.
            Thread.sleep(Math.max(0, due + 1000 - System.currentTimeMillis()));
            // The second updates come after the due time and send their reports, seven messages
            // across both builders.
            system.update(null, null);
            ids.update(null, null);
            // The system type and priority summaries, and the IDS signature, attacker, target, priority and status reports.
            assertTrue(smtp.waitForIncomingEmail(5000, 7));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(messages.getString("UI5001"), mail.getSubject());
            assertEquals("admin@example.com", mail.getAllRecipients()[0].toString());
            MimeMultipart parts = (MimeMultipart) mail.getContent();
            // The HTML part points at cid:inline1 and the second part carries that Content-ID, so
            // the chart is embedded. A size over 1000 bytes shows it holds a real image.
            assertTrue(((String) parts.getBodyPart(0).getContent()).contains("<img src=\"cid:inline1\">"));
            assertEquals("<inline1>", parts.getBodyPart(1).getHeader("Content-ID")[0]);
            assertTrue(parts.getBodyPart(1).getSize() > 1000);
            // Each row of the signature table has a cell under each heading.
            String signatures = null;
            for (MimeMessage received : smtp.getReceivedMessages()) {
                if (received.getSubject().equals(messages.getString("UI4001"))) {
                    signatures = (String) ((MimeMultipart) received.getContent()).getBodyPart(0).getContent();
                }
            }
            // heading runs from the table start to the end of its first row, and total is the last
            // row. Each split yields one part more than its number of cells, so equal lengths mean
            // one cell per heading.
            int table = signatures.indexOf("<table border=1");
            String heading = signatures.substring(table, signatures.indexOf("</tr>", table));
            String total = signatures.substring(signatures.lastIndexOf("<tr>"), signatures.lastIndexOf("</tr>"));
            assertEquals(heading.split("<th>").length, total.split("<td").length);
            // A mail the server does not take is told, not dropped.
            smtp.stop();
            PrintStream out = System.out;
            ByteArrayOutputStream told = new ByteArrayOutputStream();
            // System.out is swapped so the mailer's failure line is captured. The finally block
            // restores it even if sendMail throws.
            System.setOut(new PrintStream(told, true));
            try {
                Mailer.sendMail("127.0.0.1", "admin@example.com", "lost", "<html></html>", null);
            } finally {
                System.setOut(out);
            }
            assertTrue(told.toString(), told.toString().contains("Unable to send mail: "));
        } finally {
            // The property is cleared so later mail in this JVM does not aim at the dead port.
            System.clearProperty("mail.smtp.port");
            smtp.stop();
        }
    }

    @Test
    public void webServerServesTheWarAtWeb() throws Exception {
        // Builds a minimal WAR in the working directory: a web.xml that maps every path to Jetty's
        // default servlet, and one static page.
        ZipOutputStream war = new ZipOutputStream(new FileOutputStream("web.war"));
        war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
        war.write(("<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
                + " \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n<web-app>"
                + "<servlet><servlet-name>default</servlet-name><servlet-class>org.mortbay.jetty.servlet.Default</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>default</servlet-name><url-pattern>/</url-pattern></servlet-mapping></web-app>").getBytes("UTF-8"));
        war.putNextEntry(new ZipEntry("index.html"));
        war.write("<html>reports on the web</html>".getBytes("UTF-8"));
        war.close();
        try {
            // The URLs below assume WebServer deploys web.war under the /web context on port 8081.
            new WebServer(TestSession.create("ENTERPRISE"));
            HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:8081/web/index.html").openConnection();
            assertEquals(200, page.getResponseCode());
            assertEquals("<html>reports on the web</html>", new Scanner(page.getInputStream()).useDelimiter("\\A").next());
            HttpURLConnection root = (HttpURLConnection) new URL("http://127.0.0.1:8081/").openConnection();
            // Nothing is served at the root context, so the request gets 404.
            assertEquals(404, root.getResponseCode());
        } finally {
            // The WAR is deleted even when an assertion fails.
            new File("web.war").delete();
        }
    }
}
