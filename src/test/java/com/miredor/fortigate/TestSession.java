package com.miredor.fortigate;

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

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

/** Builds the session the way Main does, for tests that start behind the licence. */
final class TestSession {

    static Hashtable create(String feature) throws Exception {
        LicenseVerifier.feature = feature;
        FeatureConfig.load();
        Hashtable session = new Hashtable();
        session.put("i18n", ResourceBundle.getBundle("com.miredor.fortigate.resource.i18n.languageBundle", Locale.getDefault()));
        session.put("rootUI", new JFrame("test"));
        session.put("lookup", new PredefinedCatalog());
        session.put("debug", new Integer(0));
        session.put("javamail", Boolean.FALSE);
        session.put("logger", new FileAppender(new PatternLayout("%d %c %m%n"), "fortigate.log"));
        return session;
    }

    /** A fresh copy of the shipped embedded database, opened as the program opens it. */
    static Connection embeddedDatabase() throws Exception {
        File dir = Files.createTempDirectory("db").toFile();
        Files.copy(new File(System.getProperty("basedir"), "db/safortigate.script").toPath(),
                new File(dir, "safortigate.script").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Class.forName("org.hsqldb.jdbcDriver");
        return DriverManager.getConnection("jdbc:hsqldb:file:" + dir + "/safortigate", "sa", "CHANGE_ME");
    }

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
