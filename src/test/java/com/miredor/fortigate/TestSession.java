/*
 * Assembles the Hashtable session that the program's report code reads, for tests that skip the
 * licence check. create fills the shared entries. reportSession adds the report panels, subnets,
 * range and database connection, and lays the panels out in the session's frame. embeddedDatabase
 * supplies that connection. tables and query flatten a panel's tables or a result set into
 * pipe-separated lines that tests compare as strings.
 */
package com.miredor.fortigate;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

/** Builds the session the way Main does, for tests that start behind the licence. */
final class TestSession {

    /**
     * The feature goes into a static field, so it stays in force for every later session in the
     * same JVM until another call changes it; it is set before FeatureConfig.load is called.
     */
    static Hashtable create(String feature) throws Exception {
        LicenseVerifier.feature = feature;
        FeatureConfig.load();
        Hashtable session = new Hashtable();
        session.put("i18n", ResourceBundle.getBundle("com.miredor.fortigate.resource.i18n.languageBundle", Locale.getDefault()));
        session.put("rootUI", new JFrame("test"));
        session.put("lookup", new PredefinedCatalog());
        session.put("debug", new Integer(0));
        session.put("javamail", Boolean.FALSE);
        // Log lines go to fortigate.log in the working directory, each stamped with date, logger
        // name and message.
        session.put("logger", new FileAppender(new PatternLayout("%d %c %m%n"), "fortigate.log"));
        return session;
    }

    /** The report tree's leaf labels, as FortigateMonitor.buildReportTree lists them. */
    static final String[] LEAVES = {"UI3000", "UI3021", "UI3026", "UI3030", "UI3035", "UI3040", "UI3043",
        "UI4001", "UI4004", "UI4006", "UI4008", "UI4010", "UI4012", "UI6001", "UI6004", "UI6007", "UI6009",
        "UI7001", "UI7006", "UI7003", "UI8001", "UI8006", "UI8017", "UI8019", "UI8008", "UI5001", "UI5003", "UI5005"};

    /** A session as FortigateMonitor leaves it for the builders, with its defaults and one panel a leaf. */
    static Hashtable reportSession(String feature, Connection db) throws Exception {
        Hashtable session = create(feature);
        ResourceBundle messages = (ResourceBundle) session.get("i18n");
        Hashtable reports = new Hashtable();
        JPanel reportPanel = new JPanel();
        for (String leaf : LEAVES) {
            JPanel canvas = new JPanel();
            // Panels are keyed by the translated label, not the UI code, so the keys depend on the
            // default locale's bundle; a label missing from it throws MissingResourceException.
            reports.put(messages.getString(leaf), canvas);
            reportPanel.add(canvas);
        }
        // Displayable like the main window's panels, so the builders' layouts take effect.
        JFrame frame = (JFrame) session.get("rootUI");
        frame.getContentPane().add(reportPanel);
        frame.pack();
        Hashtable subnets = new Hashtable();
        subnets.put("ALL", "0.0.0.0/0");
        subnets.put("DMZ", "192.168.1.0/24");
        subnets.put("INTERNAL", "192.168.2.0/24");
        Object[] settings = {"reports", reports, "prints", new Hashtable(), "emailtimer", new Hashtable(),
            "subnets", subnets, "reportNetwork", "ALL", "defaultsubnet", "ALL", "dmz", "192.168.1.0/24",
            "internal", "192.168.2.0/24", "reportTop", new Integer(20), "reportDetailMax", new Integer(500),
            "timewindow", new Integer(24), "emailnotify", Boolean.FALSE, "dbmstype", "hsql", "dbc", db,
            "reportStart", "2026-12-17 00:00:00", "reportStop", "2026-12-18 00:00:00"};
        // The array holds key, value pairs, so the loop steps by two; a pair whose key is already
        // present overwrites it, and a null db throws NullPointerException because Hashtable
        // refuses null values.
        for (int i = 0; i < settings.length; i += 2) {
            session.put(settings[i], settings[i + 1]);
        }
        return session;
    }

    /** The cells of every table on a report panel, a line a row, cells split by '|'. */
    static String tables(Component panel) {
        StringBuilder out = new StringBuilder();
        // A JTable is tested before the Container branch because a table is itself a Container, so
        // its own children are never walked. A 2×2 table holding a, b / c, d gives "a|b\nc|d\n",
        // and a null cell prints as null.
        if (panel instanceof JTable) {
            JTable table = (JTable) panel;
            for (int r = 0; r < table.getRowCount(); r++) {
                for (int c = 0; c < table.getColumnCount(); c++) {
                    out.append(c > 0 ? "|" : "").append(table.getValueAt(r, c));
                }
                out.append('\n');
            }
        } else if (panel instanceof Container) {
            for (Component child : ((Container) panel).getComponents()) {
                out.append(tables(child));
            }
        }
        return out.toString();
    }

    /** A fresh copy of the shipped embedded database, opened as the program opens it. */
    static Connection embeddedDatabase() throws Exception {
        // Each call copies the script into a new temporary directory, so writes a test makes never
        // reach the shipped file and tests share no state through it. If basedir is unset, the
        // source path resolves against the working directory.
        File dir = Files.createTempDirectory("db").toFile();
        Files.copy(new File(System.getProperty("basedir"), "db/safortigate.script").toPath(),
                new File(dir, "safortigate.script").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Class.forName("org.hsqldb.jdbcDriver");
        // The URL is the directory plus the base name safortigate, which is how HSQLDB finds the
        // copied safortigate.script.
        return DriverManager.getConnection("jdbc:hsqldb:file:" + dir + "/safortigate", "sa", "CHANGE_ME");
    }

    /**
     * Same line format as tables: JDBC columns are 1-based, joined by '|', one line per row, with
     * SQL NULL printed as null; closing the statement also closes its result set.
     */
    static String query(Connection c, String sql) throws Exception {
        Statement s = c.createStatement();
        ResultSet r = s.executeQuery(sql);
        StringBuilder out = new StringBuilder();
        int columns = r.getMetaData().getColumnCount();
        while (r.next()) {
            for (int i = 1; i <= columns; i++) {
                out.append(i > 1 ? "|" : "").append(r.getString(i));
            }
            out.append('\n');
        }
        s.close();
        return out.toString();
    }
}
