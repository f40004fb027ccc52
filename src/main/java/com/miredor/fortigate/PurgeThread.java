package com.miredor.fortigate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/* purge database */
public final class PurgeThread extends Thread
{
    /**
     * This dialog is hidden and disposed when the purge ends, whether or not it succeeded.
     */
    JDialog dialog;
    Connection connection = null;

    ResourceBundle messages;

    /**
     * Index 0 holds the first day and index 1 the last day. Times of day are appended to both, so
     * they must match the date part of the timestamp column's format.
     */
    String[] dateRange;
    String dbUser = "sa";
    String dbPassword = "CHANGE_ME";

    public PurgeThread(JDialog pg, String pFrom, String pTo)
    {
        messages = ResourceBundle.getBundle(
                          "com.miredor.fortigate.resource.i18n.languageBundle",
                          Locale.getDefault());
        dialog = pg;

        dateRange = new String[2];
        try
        {
            /* load hsql database engine driver from classpath */
            Class.forName("org.hsqldb.jdbcDriver");
        }
        catch (Exception e)
        {
            System.out.println("Failed to load HSQL driver!" + "\n");
        }

        /* set date range */
        dateRange[0] = pFrom;
        dateRange[1] = pTo;
    }

    /**
     * Deletes the date range from six log tables in turn, then compacts the database. One
     * exception skips the remaining tables and the checkpoint, and the end message tells of the
     * failure.
     */
    public final void run()
    {
        /* format time, set timezone so we have 00:00:00 starting time */
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        // The elapsed milliseconds are shown as a time of day. GMT makes 0 ms read 00:00:00, so
        // 65000 ms shows 00:01:05, and runs of 24 hours or more wrap around.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        long beginning = System.currentTimeMillis();
        boolean purged = false;

        try
        {
            /* connect to the file database db/safortigate */
            connection = DriverManager.getConnection("jdbc:hsqldb:file:db/safortigate", dbUser, dbPassword);
        }
        catch (Exception e)
        {
            System.out.println("Failed to connect to database!" + "\n");
        }

        try
        {
           /* delete from firewall */
           String sqlStm = "delete from firewall where timestamp >= ? and timestamp <= ?";

           PreparedStatement st = null;
           st = connection.prepareStatement(sqlStm);
           // Both bounds are inclusive, so the rows of the first day's 00:00:00 and the last
           // day's 23:59:59 go too.
           st.setString(1, dateRange[0] + " 00:00:00");
           st.setString(2, dateRange[1] + " 23:59:59");

           /* run the query */
           st.executeUpdate();
           st.close();

           /* delete from ips */
           sqlStm = "delete from ips where timestamp >= ? and timestamp <= ?";

           st = connection.prepareStatement(sqlStm);
           st.setString(1, dateRange[0] + " 00:00:00");
           st.setString(2, dateRange[1] + " 23:59:59");

           /* run the query */
           st.executeUpdate();
           st.close();

           /* delete from av */
           sqlStm = "delete from av where timestamp >= ? and timestamp <= ?";

           st = connection.prepareStatement(sqlStm);
           st.setString(1, dateRange[0] + " 00:00:00");
           st.setString(2, dateRange[1] + " 23:59:59");

           /* run the query */
           st.executeUpdate();
           st.close();

           /* delete from spam */
           sqlStm = "delete from spam where timestamp >= ? and timestamp <= ?";

           st = connection.prepareStatement(sqlStm);
           st.setString(1, dateRange[0] + " 00:00:00");
           st.setString(2, dateRange[1] + " 23:59:59");

           /* run the query */
           st.executeUpdate();
           st.close();

           /* delete from webfilter */
           sqlStm = "delete from webfilter where timestamp >= ? and timestamp <= ?";

           st = connection.prepareStatement(sqlStm);
           st.setString(1, dateRange[0] + " 00:00:00");
           st.setString(2, dateRange[1] + " 23:59:59");

           /* run the query */
           st.executeUpdate();
           st.close();

           /* delete from event */
           sqlStm = "delete from event where timestamp >= ? and timestamp <= ?";

           st = connection.prepareStatement(sqlStm);
           st.setString(1, dateRange[0] + " 00:00:00");
           st.setString(2, dateRange[1] + " 23:59:59");

           /* run the query */
           st.executeUpdate();
           st.close();

           // HSQLDB's CHECKPOINT DEFRAG writes the database to disk and compacts the file,
           // reclaiming the space freed by the deletes.
           Statement checkpoint = connection.createStatement();
           checkpoint.executeUpdate("checkpoint defrag");
           checkpoint.close();
           purged = true;
        }
        catch (Exception e)
        {
            System.out.println("Err purge database!");
        }
        finally
        {
            try { connection.close(); } catch (Exception e) {}
        }
        long finished = System.currentTimeMillis();

        dialog.setVisible(false);
        if (purged)
            JOptionPane.showMessageDialog(dialog,
            messages.getString("UI1106") + " " + df.format(new Date(finished-beginning)),
            messages.getString("UI1107"), JOptionPane.INFORMATION_MESSAGE);
        else
            JOptionPane.showMessageDialog(dialog, messages.getString("UI1118"),
            messages.getString("UI1107"), JOptionPane.ERROR_MESSAGE);
        dialog.dispose();
    }
}
