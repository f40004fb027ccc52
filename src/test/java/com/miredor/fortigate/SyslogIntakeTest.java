/*
 * Sends syslog lines over UDP to a SyslogListener started in this JVM, with a
 * FirewallEventDbWriter observing it. It checks each log type's row in its table and in the
 * console database, and how the parser handles quoting and a missing priority. It also checks that
 * a restart rebinds the listener, that the wait for the first datagram ends, and that lines are
 * stored in PostgreSQL and MySQL. The static helpers freePort, send, startCollector and waitFor
 * are shared with the other test classes. The listener passes observers a Vector whose element 1
 * is the parsed field table.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Syslog lines sent over UDP to the listener, stored by the writer, as FortigateMonitor joins them. */
public class SyslogIntakeTest {

    /**
     * The shared header ends in a space, so fields can follow it directly.
     */
    static final String HEAD = "date=2026-12-17 time=10:00:01 devname=FG100 device_id=FG100A3907508962 ";
    static final String[] LINES = {
        HEAD + "log_id=0021000002 type=traffic subtype=allowed pri=notification vd=root src=192.168.2.10 src_port=40000 src_int=internal dst=10.0.0.5 dst_port=80 dst_int=wan1 service=HTTP proto=6 duration=12 policyid=1 sent=1500 rcvd=3000",
        HEAD + "log_id=0419016384 type=ips subtype=signature pri=alert attack_id=101 src=10.0.0.9 dst=192.168.2.10 src_port=1025 dst_port=80 src_int=wan1 dst_int=internal status=dropped proto=6 service=http msg=\"web_server: IIS.Unicode.Traversal, seq 1 in user's URL\"",
        HEAD + "log_id=0211008192 type=virus subtype=infected pri=warning src=10.0.0.9 dst=192.168.2.10 service=80/tcp status=blocked from=\"a@example.com\" to=\"b@example.com\" virus=\"EICAR_TEST_FILE\" msg=\"File is infected.\"",
        HEAD + "log_id=0508020503 type=emailfilter subtype=smtp pri=information src=10.0.0.8 dst=192.168.2.11 service=SMTP status=detected from=\"spammer@example.com\" to=\"user@example.org\" msg=\"Spam detected\"",
        HEAD + "log_id=0316013056 type=webfilter subtype=urlfilter pri=warning src=192.168.2.12 sport=40100 dst=10.0.0.7 dport=80 user=\"bob\" hostname=\"www.example.com\" url=\"/bob's/bad\" status=blocked msg=\"URL was blocked\"",
        HEAD + "log_id=0100020007 type=event subtype=system pri=critical msg=\"Interface wan1 down: ISP's link lost\"",
    };

    /**
     * Binding port 0 lets the system choose a free port, which is read and then released for the
     * caller to use.
     */
    static int freePort() throws Exception {
        DatagramSocket s = new DatagramSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * Sends the line as one UTF-8 datagram to the loopback address, from a new socket each time.
     */
    static void send(int port, String line) throws Exception {
        DatagramSocket s = new DatagramSocket();
        byte[] b = line.getBytes("UTF-8");
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        s.close();
    }

    /** Starts the listener and its writer as FortigateMonitor.startCollector does. */
    static SyslogListener startCollector(Hashtable session) throws Exception {
        // waitsyslog is off, so the constructor does not wait for a first datagram.
        session.put("syslog", new Integer(freePort()));
        session.put("waitsyslog", Boolean.FALSE);
        SyslogListener collector = new SyslogListener(session);
        // The receive loop runs on its own thread. bound is true right after, because the
        // constructor binds the socket.
        new Thread(collector).start();
        assertTrue(collector.bound);
        // The writer observes from here on, and lines are sent only after this call returns, so
        // each is stored.
        collector.addObserver(new FirewallEventDbWriter(session));
        return collector;
    }

    static String waitFor(Connection c, String sql) throws Exception {
        return waitFor(c, sql, 1);
    }

    /**
     * Polls every 50 ms, up to 100 times, until the result has more than count lines. split with
     * -1 keeps the trailing empty part, so three rows ending in a newline give 4 parts and end a
     * wait for 3. The last result is returned even when short, so the assertion shows it.
     */
    static String waitFor(Connection c, String sql, int count) throws Exception {
        String rows = "";
        for (int i = 0; i < 100 && rows.split("\n", -1).length <= count; i++) {
            Thread.sleep(50);
            rows = TestSession.query(c, sql);
        }
        return rows;
    }

    /** Each type's line, with quotes in its text, lands in its table and in the console. */
    @Test
    public void everyLogTypeLandsInItsTableAndTheConsole() throws Exception {
        Hashtable session = TestSession.create("ENTERPRISE");
        Connection db = TestSession.embeddedDatabase();
        session.put("dbmstype", "hsql");
        session.put("dbc", db);
        // Console opens its own connection under condbc. Its event table is cleared so only this
        // test's six rows are counted.
        new Console(session);
        Connection console = (Connection) session.get("condbc");
        console.createStatement().execute("delete from event");
        SyslogListener collector = startCollector(session);
        for (String line : LINES) {
            send(collector.syslogPort, "<185>" + line);
        }
        String loopback = Integer.toString(IpNetmask.ipToInt("127.0.0.1"));
        // The device row holds the sender's address as an int, and loopback datagrams come from
        // 127.0.0.1.
        assertEquals("0|" + loopback + "|\n", waitFor(db, "select * from device"));
        // The allowed traffic line is stored as type 0, protocol 6, with sent 1500 and rcvd 3000.
        assertEquals("0|0|2026-12-17 10:00:01.000000000|12|" + IpNetmask.ipToInt("192.168.2.10") + "|40000|"
                + IpNetmask.ipToInt("10.0.0.5") + "|80|6|1500|3000\n",
                waitFor(db, "select dev_id,type,timestamp,duration,s_ip,s_port,t_ip,t_port,protocol,sent,rcvd from firewall"));
        // The attack name is cut before ", seq", alert is stored as 1 and dropped as 2, and the
        // apostrophe in the message is kept.
        assertEquals("1|101|web_server: IIS.Unicode.Traversal|1|1025|80|6|2|web_server: IIS.Unicode.Traversal, seq 1 in user's URL\n",
                waitFor(db, "select type,attack_id,attack_name,priority,s_port,t_port,protocol,status,message from ips"));
        // Service 80/tcp is split into port 80 and protocol 6. warning is stored as 4 and blocked
        // as 1.
        assertEquals("1|80|6|4|1|a@example.com|b@example.com|EICAR_TEST_FILE|File is infected.\n",
                waitFor(db, "select type,t_port,protocol,priority,status,sender,rcpt,virus,message from av"));
        // Service SMTP gives port 25 and protocol 6. information is stored as 6 and detected as 1.
        assertEquals("1|25|6|6|1|spammer@example.com|user@example.org|Spam detected\n",
                waitFor(db, "select type,t_port,protocol,priority,status,sender,rcpt,message from spam"));
        // A urlfilter line is type 2. The sport and dport fields fill the ports, and the quoted
        // user and the apostrophe in the URL are kept.
        assertEquals("2|40100|80|4|1|bob|www.example.com|/bob's/bad|URL was blocked\n",
                waitFor(db, "select type,s_port,t_port,priority,status,username,hostname,url,message from webfilter"));
        // critical is stored as 2, and the apostrophe in the message is kept.
        assertEquals("system|2|Interface wan1 down: ISP's link lost\n", waitFor(db, "select type,priority,message from event"));
        // One console row per module, from 1 to 6 in the order of LINES, with its priority and
        // target port. The event line has no port, so its port is null.
        assertEquals("1|5|80\n2|1|80\n3|4|80\n4|6|25\n5|4|80\n6|2|null\n",
                waitFor(console, "select module,priority,t_port from event order by module", 6));
    }

    /** The parser's edge cases: quoted values with spaces, the last field, and a line without a priority. */
    @Test
    public void parserKeepsQuotedValuesAndSurvivesALineWithoutPriority() throws Exception {
        Hashtable session = TestSession.create("STANDARD");
        Connection db = TestSession.embeddedDatabase();
        session.put("dbmstype", "hsql");
        session.put("dbc", db);
        SyslogListener collector = startCollector(session);
        final LinkedBlockingQueue<Hashtable> parsed = new LinkedBlockingQueue<Hashtable>();
        collector.addObserver(new Observer() {
            public void update(Observable o, Object entry) {
                parsed.add((Hashtable) ((Vector) entry).get(1));
            }
        });
        // The fields come out of order, with a quoted message holding spaces and pri not first.
        // The key a=b with value c shows that a field is split at its last =.
        send(collector.syslogPort, "<5>" + HEAD + "type=event msg=\"link down on wan1\" a=b=c pri=error subtype=admin");
        Hashtable entry = parsed.poll(5, TimeUnit.SECONDS);
        assertEquals("error", entry.get("pri"));
        assertEquals("link down on wan1", entry.get("msg"));
        assertEquals("c", entry.get("a=b"));
        assertEquals("admin", entry.get("subtype"));

        // A line without a <n> prefix comes to observers as an empty table, and the listener keeps
        // running for the next line.
        send(collector.syslogPort, "no priority " + LINES[5]);
        assertTrue(parsed.poll(5, TimeUnit.SECONDS).isEmpty());
        send(collector.syslogPort, "<185>" + LINES[5]);
        parsed.poll(5, TimeUnit.SECONDS);
        // Only the admin row, with error stored as 3, and the system row are stored, so the line
        // without a prefix stored nothing.
        assertEquals("admin|3\nsystem|2\n", waitFor(db, "select type,priority from event order by type", 2));
    }

    @Test
    public void restartKeepsListeningOnEachNewPort() throws Exception {
        Hashtable session = TestSession.create("STANDARD");
        session.put("dbmstype", "hsql");
        session.put("dbc", TestSession.embeddedDatabase());
        SyslogListener collector = startCollector(session);
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        collector.addObserver(new Observer() {
            public void update(Observable o, Object entry) {
                received.add(entry);
            }
        });
        // Each restart closes the socket under the receiving thread, which must go on with the new one.
        for (int i = 0; i < 100; i++) {
            // Each round binds a new free port and needs one datagram through within five seconds.
            // A hundred rounds catch a receiving thread that stops after a close.
            session.put("syslog", new Integer(freePort()));
            collector.restart();
            send(collector.syslogPort, "<5>msg=again");
            assertTrue("restart " + i, received.poll(5, TimeUnit.SECONDS) != null);
        }
        // Stops the listener as PreferencesTest.stop does, clearing the flag before closing the
        // socket.
        collector.running = false;
        collector.socket.close();
    }

    @Test
    public void waitDialogClosesOnTheFirstDatagram() throws Exception {
        final Hashtable session = TestSession.create("STANDARD");
        int port = freePort();
        session.put("syslog", new Integer(port));
        // With waitsyslog on, the constructor does not return before a datagram arrives, so it
        // runs in a FutureTask on another thread.
        session.put("waitsyslog", Boolean.TRUE);
        FutureTask<SyslogListener> start = new FutureTask<SyslogListener>(new Callable<SyslogListener>() {
            public SyslogListener call() {
                return new SyslogListener(session);
            }
        });
        new Thread(start).start();
        // Sends a line every 100 ms until the constructor returns, since a datagram sent before
        // the socket is bound is lost.
        for (int i = 0; i < 100 && !start.isDone(); i++) {
            Thread.sleep(100);
            send(port, "<185>" + LINES[5]);
        }
        // bound is only read once the constructor has returned within the timeout.
        assertTrue(start.get(1, TimeUnit.SECONDS).bound);
    }

    static void storesALineIn(String dbmsType, String url) throws Exception {
        Hashtable session = TestSession.create("STANDARD");
        Connection db = DriverManager.getConnection(url);
        // Clears rows from earlier runs so the single expected row is the only one.
        db.createStatement().execute("delete from firewall");
        session.put("dbmstype", dbmsType);
        session.put("dbc", db);
        SyslogListener collector = startCollector(session);
        send(collector.syslogPort, "<185>" + LINES[0]);
        assertEquals("0|6|1500|3000\n", waitFor(db, "select type,protocol,sent,rcvd from firewall"));
        // Each driver prints the timestamp differently, so only its prefix is compared.
        assertTrue(TestSession.query(db, "select timestamp from firewall").startsWith("2026-12-17 10:00:01"));
    }

    @Test
    public void storesALineInPostgresql() throws Exception {
        storesALineIn("postgresql", "jdbc:postgresql://127.0.0.1/fgtest?user=fgtest&password=fgtest");
    }

    @Test
    public void storesALineInMariadb() throws Exception {
        storesALineIn("mysql", "jdbc:mysql://127.0.0.1/fgtest?user=fgtest&password=fgtest");
    }
}
