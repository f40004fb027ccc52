/*
 * Builds three report pages from the event table for the period held in the shared settings
 * registry: event counts by type, event counts by priority (each a pie chart plus a table) and a
 * full event list. Each notification from an observed object triggers a rebuild. update copies
 * reportStart and reportStop into reportPeriod, then calls buildTypeSummary, buildPrioritySummary
 * and buildEventList in that order, with the updating flag guarding against overlap. Each builder
 * finds its holder panel in the "reports" table by a localized title, shows a progress bar and
 * queries through the shared connection. It then replaces the panel content with a scrollable box
 * and registers that box in "prints". The two summary builders can also export the box to PDF and
 * send an HTML email on a daily schedule kept per page in "emailtimer".
 */
package com.miredor.fortigate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Class holding detailed report information from logs.<br>
 * Holds all detail information for detailed report tab.<br>
 */
public final class SystemReportBuilder implements Observer {
    /**
     * Global registry.<br>
     * All global configurations are stored in this HashTable.<br>
     */
    Hashtable settings;

    /**
     * information for query scope, report start/stop time.<br>
     */
    String[] reportPeriod;

    /**
     * DB Connection to be used in this class.<br>
     */
    Connection connection;

    /**
     * A resource bundle of GUI messages of different languages.<br>
     */
    ResourceBundle messages;

    /**
     * Logger to be used in this class.<br>
     */
    Logger logger;

    /**
     * A ref to the PredefinedCatalog instance.<br>
     * A lookup catalog to retrieve readable text from log keys.<br>
     */
    PredefinedCatalog lookup;

    /*
     * Flag to indicate whether still updating.<br>
     * <br>
     * Prevent re-updating when last update hasn't finished.<br>
     */
    boolean updating;

    /**
     * Date format pattern (YYYY-MM-DD).<br>
     */
    SimpleDateFormat dateFormat;

    /**
     * DateTime format pattern (YYYY-MM-DD HH:MM:SS).<br>
     */
    SimpleDateFormat dateTimeFormat;

    /**
     * Holder width in report page.<br>
     */
    int panelWidth = 740;
    /**
     * Holder height in report page.<br>
     */
    int panelHeight = 555;

    /**
     * Constructor of SystemReportBuilder class. Instantiate SystemReportBuilder
     * object. Save user specified configurations into local variables.
     * 
     * @param settings
     */
    public SystemReportBuilder(Hashtable settings) {
        // The certificate check runs before any field is assigned, so a failing check stops
        // construction before the registry is read.
        LicenseVerifier.verifyCertificate();

        updating = false;
        // Only reads the registry: "logger" must hold a FileAppender, "i18n" a ResourceBundle,
        // "dbc" a Connection and "lookup" a PredefinedCatalog, or the cast fails here with
        // ClassCastException.
        this.settings = settings;
        // Logger.getLogger returns one shared instance per name, so this builder logs through the
        // same "System" logger as any other code using that name.
        this.logger = Logger.getLogger("System");
        this.logger.addAppender((FileAppender) (settings.get("logger")));
        this.messages = (ResourceBundle) (settings.get("i18n"));
        this.connection = (Connection) (settings.get("dbc"));
        this.lookup = (PredefinedCatalog) (settings.get("lookup"));
        // Two slots, index 0 for the period start and index 1 for the stop; update fills them and
        // every builder binds them as its two query parameters.
        this.reportPeriod = new String[2];
        // The date-only format supplies today's date when the email send time is built;
        // dateTimeFormat then parses that date joined with the "emailsched" time.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Get updating status.
     * 
     * @return updating status
     */
    public final boolean isUpdating() {
        return this.updating;
    }

    /**
     * Invoked on notification from the observed object. Do all report related
     * gathering data and graph building.
     * 
     * @param o
     *            Observable
     * @param arg
     *            Object
     */
    public final void update(Observable o, Object arg) {
        // The certificate is checked again on every notification, before the period is read or any
        // page is built.
        LicenseVerifier.verifyCertificate();

        // The period is refreshed from the registry before the updating check, so it changes even
        // on a notification that is then refused.
        this.reportPeriod[0] = (String) (this.settings.get("reportStart"));
        this.reportPeriod[1] = (String) (this.settings.get("reportStop"));
        // A notification that arrives while a build is in progress is logged as a warning and
        // dropped, not queued for later.
        if (!this.updating) {
            this.updating = true;
            try {
                // The pages are built in a fixed order; a RuntimeException in one, such as a
                // missing holder panel, skips the pages after it.
                this.buildTypeSummary();
                this.buildPrioritySummary();
                this.buildEventList();
            } catch (RuntimeException exception) {
                this.logger.error("Report update error!", exception);
            } finally {
                // Clearing the flag in finally means a failed build does not block the next
                // notification.
                this.updating = false;
            }
        } else {
            this.logger.warn("Got update notify while still updating!");
        }
    }

    /**
     * Function constructing components for detailedReport type analyze page.<br>
     * This is the MAIN function to implement Detailed Report page for type
     * analysis.<br>
     * This function will obtain data from local data store, and show it from
     * views. The view includes 3 parts - Report period, Report Chart, and
     * Report Table (including summary row).<br>
     * This function will also check the license feature and the scheduler for
     * auto email delivery.<br>
     */
    private void buildTypeSummary() {
        // "reports" maps the localized page title to its holder panel; a missing entry throws
        // NullPointerException at removeAll, which update catches and logs.
        Hashtable reports = (Hashtable) (this.settings.get("reports"));
        JPanel holder = (JPanel) (reports.get(this.messages.getString("UI5001")));
        holder.removeAll();
        holder.repaint();

        // The tip and progress bar are shown only while the query runs; the second removeAll
        // further down replaces them with the finished page.
        JLabel tip = new JLabel(this.messages.getString("UI3001"));
        JProgressBar status = new JProgressBar(0, 100);
        status.setValue(0);
        status.setStringPainted(true);
        holder.add(tip);
        holder.add(status);
        holder.validate();

        // formatter groups thousands with no decimals, so 1234567 becomes "1,234,567"; percentage
        // keeps at most two decimals, so 33.3333 becomes "33.33".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        DecimalFormat percentage = new DecimalFormat("#,###,###.##");
        int total = 0;
        // Each row starts as [type, formatted count, Integer count]; the Integer in slot 2 is read
        // back and then overwritten by its percentage string.
        Vector data = new Vector();
        Vector columns = new Vector();
        columns.add(this.messages.getString("UI5002"));
        columns.add(this.messages.getString("UI3024"));
        columns.add(this.messages.getString("UI3037"));

        // Both bounds are strict, so events stamped exactly at the start or stop are excluded;
        // descending count order puts the largest type first in the table.
        String query = "select type,count(type) as counter from event where timestamp > ? and timestamp < ? group by type order by counter desc";
        DefaultPieDataset pieData = new DefaultPieDataset();
        // Any failure in the query is logged and the page is still built from whatever rows were
        // read before it; the statement is closed only on the normal path.
        try {
            PreparedStatement select = this.connection.prepareStatement(query);
            select.setString(1, this.reportPeriod[0]);
            select.setString(2, this.reportPeriod[1]);
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                Vector row = new Vector();
                row.add(rs.getString(1));
                row.add(formatter.format(rs.getInt(2)));
                row.add(new Integer(rs.getInt(2)));
                data.add(row);
                pieData.setValue(rs.getString(1), new Integer(rs.getInt(2)));
                // total feeds both the percentage column and the summary row.
                total += rs.getInt(2);
            }
            select.close();
        } catch (Exception ex) {
            this.logger.error("Error while querying summary information!");
        }
        status.setValue(50);
        JLabel image = new JLabel();
        image.setPreferredSize(new Dimension(600, 300));
        // The arguments are the title, the dataset, no legend, tooltips on and no URLs.
        JFreeChart jfreechart3d = ChartFactory.createPieChart3D(this.messages.getString("UI5002"), pieData, false, true, false);
        // The chart is rendered once as a 600x300 image for the label; the chart object itself is
        // kept for the email JPEG.
        BufferedImage bufferedImage3d = jfreechart3d.createBufferedImage(600, 300);
        image.setIcon(new ImageIcon(bufferedImage3d));

        // Each count becomes a share of total: counts 30 and 10 with total 40 give "75%" and
        // "25%". With no rows the loop does not run, so total zero is never divided by.
        for (int i = 0; i < data.size(); i++) {
            Vector v = (Vector) (data.get(i));
            int c = (Integer) (v.get(2));
            float pct = ((float) c / (float) total) * 100;
            v.setElementAt(new StringBuffer(String.valueOf(percentage.format(pct))).append("%").toString(), 2);
        }
        // The summary row is appended after the percentage pass so it is not converted; it shows
        // the total count and a fixed "100%".
        Vector summary = new Vector();
        summary.add(this.messages.getString("UI3020"));
        summary.add(formatter.format(total));
        summary.add("100%");
        data.add(summary);
        // The anonymous model makes every cell read-only.
        JTable table = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int row, int column) {
                return false;
            }
        }) {
            public final TableCellRenderer getCellRenderer(int row, int column) {
                DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) (super.getCellRenderer(row, column));
                // Odd rows are shaded except the last one, which is the summary row: with four
                // type rows plus the summary, rows 1 and 3 are shaded and row 4 stays plain.
                renderer.setBackground(((row % 2 == 1) & (row < (getRowCount() - 1))) ? new Color(197, 197, 229) : this.getBackground());
                // The default renderer is one shared object, so background and alignment are set
                // on every call; columns 1 and 2 (count and percentage) are right-aligned.
                renderer.setHorizontalAlignment((column == 1) | (column == 2) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
                return renderer;
            }
        };
        ((DefaultTableModel) (table.getModel())).setDataVector(data, columns);
        // The viewport is sized to hold every row, including the summary, so the table needs no
        // inner scrolling and only the outer scroll pane scrolls.
        int tableHeight = (table.getRowHeight() * (table.getRowCount()));
        table.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
        JScrollPane detailView = new JScrollPane(table);

        // Removes the tip and progress bar before the finished page is added.
        holder.removeAll();
        JLabel timeScope = new JLabel();
        // The label reads as the localized period caption followed by "start ~ stop" in bold HTML.
        timeScope.setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ").append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1])
                .append("<br>").append("</html>").toString());
        timeScope.setPreferredSize(new Dimension(this.panelWidth - 20, 50));
        JPanel box = new JPanel();
        // Height is 300 for the chart plus 50 for the period label plus the table; for example,
        // six rows of 16 pixels give 446.
        box.setPreferredSize(new Dimension(this.panelWidth - 20, 300 + 50 + tableHeight));
        box.add(timeScope);
        box.add(image);
        box.add(detailView);
        JScrollPane scrollView = new JScrollPane(box);
        // The outer scroll pane is fixed to the holder size of 740 by 555.
        scrollView.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
        holder.add(scrollView);
        holder.validate();

        // The box replaces any earlier entry under this page title in "prints"; when "pdf" is set,
        // it is also exported to that directory under the page title.
        Hashtable prints = (Hashtable) (this.settings.get("prints"));
        prints.put(this.messages.getString("UI5001"), box);
        if (this.settings.containsKey("pdf")) {
            PdfExporter.exportToPdf(new StringBuffer(String.valueOf(((String) (this.settings.get("pdf"))))).append("/").append(this.messages.getString("UI5001")).toString(), box);
        }

        // Email runs only when the certificate feature is ENTERPRISE and emailnotify is true; the
        // non-short-circuit & evaluates both sides, so "emailnotify" must hold a Boolean even
        // without the feature.
        if (com.miredor.fortigate.LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & (Boolean) (this.settings.get("emailnotify"))) {
            Calendar now = Calendar.getInstance();
            Hashtable timer = (Hashtable) (this.settings.get("emailtimer"));
            Calendar sending;
            // On the first run for this page the send time is built from today's date and
            // "emailsched". A parse failure returns after the page is already shown and leaves no
            // timer entry, so the next update tries again.
            if (!timer.containsKey(this.messages.getString("UI5001"))) {
                Date mailTime = null;
                try {
                    mailTime = this.dateTimeFormat.parse(new StringBuffer(String.valueOf(this.dateFormat.format(now.getTime()))).append(" ").append(((String) (this.settings.get("emailsched")))).toString());
                } catch (Exception p) {
                    this.logger.error("Error parsing email notify time!");
                    return;
                }
                sending = Calendar.getInstance();
                sending.setTime(mailTime);
                // A time already past today moves to tomorrow: with a schedule of 08:30:00 at
                // 10:00, the first send is tomorrow at 08:30.
                if (sending.before(now)) {
                    sending.add(Calendar.DATE, 1);
                }
                timer.put(this.messages.getString("UI5001"), sending);
            } else {
                // Later runs reuse the stored Calendar, which is the same object advanced after
                // each send.
                sending = (Calendar) (timer.get(this.messages.getString("UI5001")));
            }
            // Nothing fires on its own; mail goes out on the first report update that runs after
            // the due time.
            if (now.after(sending)) {
                File imageFile = null;
                try {
                    // The JPEG uses a fixed name in the working directory and is saved at 690 by
                    // 300 (panelWidth minus 50).
                    imageFile = new File("img5001.jpg");
                    ChartUtilities.saveChartAsJPEG(imageFile, jfreechart3d, this.panelWidth - 50, 300);
                } catch (Exception ex) {
                    this.logger.error("Error creating image file for email notify!");
                }
                StringBuffer email = new StringBuffer();
                // The HTML body holds the period, the "reportNetwork" value, an img tag pointing
                // at content id inline1, and the table header.
                email.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ").append(this.reportPeriod[0]).append(" ~ ")
                        .append(this.reportPeriod[1]).append("<br>").append("<b>").append(this.messages.getString("UI3034")).append(":</b> ").append(((String) (this.settings.get("reportNetwork"))))
                        .append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>").append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>")
                        .append(this.messages.getString("UI5002")).append("</th>").append("<th>").append(this.messages.getString("UI3024")).append("</th><th>").append(this.messages.getString("UI3037"))
                        .append("</th></tr>").toString());

                // The rows sent include the summary row, and slot 2 already holds the percentage
                // strings.
                for (int i = 0; i < data.size(); i++) {
                    Vector row = (Vector) (data.get(i));
                    email.append(new StringBuffer("<tr><td>").append(row.get(0)).append("</td><td align=right>").append(row.get(1)).append("</td>").append("<td align=right>")
                            .append(row.get(2)).append("</td></tr>").toString());
                }
                email.append("</table></td></tr></table></body></html>");

                // The page title serves as the subject, and the chart JPEG is passed along with
                // the body.
                Mailer.sendMail(((String) (this.settings.get("emailsmtp"))), ((String) (this.settings.get("emailrcpt"))), this.messages.getString("UI5001"), email.toString(), imageFile);
                imageFile.delete();
                // The next due time is one day after the previous due time, not after now: due
                // 08:30 and sent at 10:00 gives tomorrow at 08:30.
                sending.add(Calendar.DATE, 1);
                timer.put(this.messages.getString("UI5001"), sending);
            }
        }
    }

    /**
     * Function constructing components for detailedReport priority analyze
     * page.<br>
     * This is the MAIN function to implement Detailed Report page for priority
     * analysis.<br>
     * This function will obtain data from local data store, and show it from
     * views. The view includes 3 parts - Report period, Report Chart, and
     * Report Table (including summary row).<br>
     * This function will also check the license feature and the scheduler for
     * auto email delivery.<br>
     * <p>
     * Priority keys are shown through the lookup catalog.
     */
    private void buildPrioritySummary() {
        // Works like the type page, but under the UI5003 title, with priority in place of type,
        // and with raw priority keys shown as catalog text.
        Hashtable reports = (Hashtable) (this.settings.get("reports"));
        JPanel holder = (JPanel) (reports.get(this.messages.getString("UI5003")));
        holder.removeAll();
        holder.repaint();

        JLabel tip = new JLabel(this.messages.getString("UI3001"));
        JProgressBar status = new JProgressBar(0, 100);
        status.setValue(0);
        status.setStringPainted(true);
        holder.add(tip);
        holder.add(status);
        holder.validate();

        DecimalFormat formatter = new DecimalFormat("#,###,###");
        DecimalFormat percentage = new DecimalFormat("#,###,###.##");
        int total = 0;
        Vector data = new Vector();

        Vector columns = new Vector();
        columns.add(this.messages.getString("UI5004"));
        columns.add(this.messages.getString("UI3024"));
        columns.add(this.messages.getString("UI3037"));

        // Groups on the raw priority value with the same strict bounds; translation to text
        // happens per row below.
        String query = "select priority,count(priority) as counter from event where timestamp > ? and timestamp < ? group by priority order by counter desc";
        DefaultPieDataset pieData = new DefaultPieDataset();
        try {
            PreparedStatement select = this.connection.prepareStatement(query);
            select.setString(1, this.reportPeriod[0]);
            select.setString(2, this.reportPeriod[1]);
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                Vector row = new Vector();
                // lookupKey turns the stored priority key into readable text for the table's first
                // column.
                row.add(this.lookup.lookupKey("priority", rs.getString(1)));
                row.add(formatter.format(rs.getInt(2)));
                row.add(new Integer(rs.getInt(2)));
                data.add(row);
                // The pie uses the same translated text as its key, so the chart labels match the
                // table.
                pieData.setValue(this.lookup.lookupKey("priority", rs.getString(1)), new Integer(rs.getInt(2)));
                total += rs.getInt(2);
            }
            select.close();
        } catch (Exception ex) {
            this.logger.error("Error while querying priority summary information!");
        }
        status.setValue(50);
        JLabel image = new JLabel();
        image.setPreferredSize(new Dimension(600, 300));
        JFreeChart jfreechart3d = ChartFactory.createPieChart3D(this.messages.getString("UI5004"), pieData, false, true, false);
        BufferedImage bufferedImage3d = jfreechart3d.createBufferedImage(600, 300);
        image.setIcon(new ImageIcon(bufferedImage3d));

        for (int i = 0; i < data.size(); i++) {
            Vector v = (Vector) (data.get(i));
            int c = (Integer) (v.get(2));
            // As on the type page: counts 30 and 10 with total 40 give "75%" and "25%".
            float pct = ((float) c / (float) total) * 100;
            v.setElementAt(new StringBuffer(String.valueOf(percentage.format(pct))).append("%").toString(), 2);
        }
        Vector summary = new Vector();
        summary.add(this.messages.getString("UI3020"));
        summary.add(formatter.format(total));
        summary.add("100%");
        data.add(summary);
        JTable table = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int row, int column) {
                return false;
            }
        }) {
            public final TableCellRenderer getCellRenderer(int row, int column) {
                DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) (super.getCellRenderer(row, column));
                renderer.setBackground(((row % 2 == 1) & (row < (getRowCount() - 1))) ? new Color(197, 197, 229) : this.getBackground());
                renderer.setHorizontalAlignment((column == 1) | (column == 2) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
                return renderer;
            }
        };
        ((DefaultTableModel) (table.getModel())).setDataVector(data, columns);
        int tableHeight = (table.getRowHeight() * (table.getRowCount()));
        table.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
        JScrollPane detailView = new JScrollPane(table);

        holder.removeAll();
        JLabel timeScope = new JLabel();
        timeScope.setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ").append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("</html>")
                .toString());
        timeScope.setPreferredSize(new Dimension(this.panelWidth - 20, 50));
        JPanel box = new JPanel();
        box.setPreferredSize(new Dimension(this.panelWidth - 20, 300 + 50 + tableHeight));
        box.add(timeScope);
        box.add(image);
        box.add(detailView);
        JScrollPane scrollView = new JScrollPane(box);
        scrollView.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
        holder.add(scrollView);
        holder.validate();

        Hashtable prints = (Hashtable) (this.settings.get("prints"));
        // Registered for printing under the UI5003 title, and exported to the same "pdf" directory
        // when that entry is set.
        prints.put(this.messages.getString("UI5003"), box);
        if (this.settings.containsKey("pdf")) {
            PdfExporter.exportToPdf(new StringBuffer(String.valueOf(((String) (this.settings.get("pdf"))))).append("/").append(this.messages.getString("UI5003")).toString(), box);
        }

        // The email schedule is kept under the UI5003 key in "emailtimer", independent of the type
        // page's schedule.
        if (com.miredor.fortigate.LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & (Boolean) (this.settings.get("emailnotify"))) {
            Calendar now = Calendar.getInstance();
            Hashtable timer = (Hashtable) (this.settings.get("emailtimer"));
            Calendar sending;
            if (!timer.containsKey(this.messages.getString("UI5003"))) {
                Date mailTime = null;
                try {
                    mailTime = this.dateTimeFormat.parse(new StringBuffer(String.valueOf(this.dateFormat.format(now.getTime()))).append(" ").append(((String) (this.settings.get("emailsched")))).toString());
                } catch (Exception p) {
                    this.logger.error("Error parsing email notify time!");
                    return;
                }
                sending = Calendar.getInstance();
                sending.setTime(mailTime);
                if (sending.before(now)) {
                    sending.add(Calendar.DATE, 1);
                }
                timer.put(this.messages.getString("UI5003"), sending);
            } else {
                sending = (Calendar) (timer.get(this.messages.getString("UI5003")));
            }
            if (now.after(sending)) {
                File imageFile = null;
                try {
                    // Uses its own file name, so the two summary pages do not share one image
                    // file.
                    imageFile = new File("img5003.jpg");
                    ChartUtilities.saveChartAsJPEG(imageFile, jfreechart3d, this.panelWidth - 50, 300);
                } catch (Exception ex) {
                    this.logger.error("Error creating image file for email notify!");
                }
                StringBuffer email = new StringBuffer();
                email.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ").append(this.reportPeriod[0]).append(" ~ ")
                        .append(this.reportPeriod[1]).append("<br>").append("<b>").append(this.messages.getString("UI3034")).append(":</b> ").append(((String) (this.settings.get("reportNetwork"))))
                        .append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>").append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>")
                        .append(this.messages.getString("UI5004")).append("</th>").append("<th>").append(this.messages.getString("UI3024")).append("</th><th>").append(this.messages.getString("UI3037"))
                        .append("</th></tr>").toString());

                for (int i = 0; i < data.size(); i++) {
                    Vector row = (Vector) (data.get(i));
                    email.append(new StringBuffer("<tr><td>").append(row.get(0)).append("</td><td align=right>").append(row.get(1)).append("</td>").append("<td align=right>")
                            .append(row.get(2)).append("</td></tr>").toString());
                }
                email.append("</table></td></tr></table></body></html>");

                Mailer.sendMail(((String) (this.settings.get("emailsmtp"))), ((String) (this.settings.get("emailrcpt"))), this.messages.getString("UI5003"), email.toString(), imageFile);
                imageFile.delete();
                sending.add(Calendar.DATE, 1);
                // Advances this page's due time by one day after a send.
                timer.put(this.messages.getString("UI5003"), sending);
            }
        }
    }

    /**
     * Function constructing components for detailedReport event list page.<br>
     * This is the MAIN function to implement Detailed Report page for event
     * list.<br>
     * This function will obtain data from local data store, and show it from
     * views. The view includes 2 parts - Report period with network, and
     * Report Table.<br>
     * <p>
     * Priority keys are shown through the lookup catalog.
     */
    private void buildEventList() {
        Hashtable reports = (Hashtable) (this.settings.get("reports"));
        // The event list page has no chart, PDF export or email; it is shown and registered for
        // printing only.
        JPanel holder = (JPanel) (reports.get(this.messages.getString("UI5005")));
        holder.removeAll();
        holder.repaint();

        JLabel tip = new JLabel(this.messages.getString("UI3001"));
        JProgressBar status = new JProgressBar(0, 100);
        status.setValue(0);
        status.setStringPainted(true);
        holder.add(tip);
        holder.add(status);
        holder.validate();

        // Matches a full "date time.fraction" string and captures the part before the dot, so a
        // value ending in ".0" is shown without its fraction.
        Pattern datePattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
        Vector data = new Vector();

        Vector columns = new Vector();
        // Four columns: time, type, priority and message.
        columns.add(this.messages.getString("UI5006"));
        columns.add(this.messages.getString("UI5002"));
        columns.add(this.messages.getString("UI5004"));
        columns.add(this.messages.getString("UI5007"));

        // Returns every event in the period, newest first, with no row limit.
        String query = "select timestamp,type,priority,message from event where timestamp > ? and timestamp < ? order by timestamp desc";
        try {
            PreparedStatement select = this.connection.prepareStatement(query);
            select.setString(1, this.reportPeriod[0]);
            select.setString(2, this.reportPeriod[1]);
            ResultSet rs = select.executeQuery();

            while (rs.next()) {
                Vector row = new Vector();
                String tmp = rs.getString(1);
                // strip fractional seconds from the timestamp
                Matcher m = datePattern.matcher(tmp);
                // matches requires the whole string to fit; a timestamp without a fractional part
                // is shown unchanged.
                if (m.matches()) {
                    row.add(m.group(1));
                } else {
                    row.add(rs.getString(1));
                }
                row.add(rs.getString(2));
                // Priority is translated through the catalog, as on the priority page; type and
                // message are shown raw.
                row.add(this.lookup.lookupKey("priority", rs.getString(3)));
                row.add(rs.getString(4));
                data.add(row);
            }
            select.close();
        } catch (Exception ex) {
            this.logger.error("Error while querying summary information!");
        }
        status.setValue(50);
        JTable table = new JTable(new DefaultTableModel() {
            public final boolean isCellEditable(int row, int column) {
                return false;
            }
        }) {
            // The message column is narrow, so hovering over it shows the full message text; other
            // columns return null and show no tooltip.
            public final String getToolTipText(MouseEvent e) {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = this.rowAtPoint(p);
                // The view column is converted to the model index, so the tooltip still finds the
                // message after columns are dragged.
                int colIndex = this.convertColumnIndexToModel(this.columnAtPoint(p));

                if (colIndex == 3) {
                    tip = (String) (this.getModel().getValueAt(rowIndex, colIndex));
                }
                return tip;
            }

            public final TableCellRenderer getCellRenderer(int row, int column) {
                DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) (super.getCellRenderer(row, column));
                // There is no summary row here, and the row < getRowCount() test holds for every
                // rendered row, so every odd row is shaded.
                renderer.setBackground(((row % 2 == 1) & (row < getRowCount())) ? new Color(197, 197, 229) : this.getBackground());
                renderer.setHorizontalAlignment((column == 1) | (column == 2) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
                return renderer;
            }
        };
        ((DefaultTableModel) (table.getModel())).setDataVector(data, columns);
        int tableHeight = (table.getRowHeight() * (table.getRowCount()));
        table.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
        // The preferred widths of time, type, priority and message add up to 700, which is
        // panelWidth minus 40.
        int v[] = { 160, 100, 100, 340 };
        for (int j = 0; j < v.length; j++) {
            TableColumn thisColumn = table.getColumnModel().getColumn(j);
            thisColumn.setPreferredWidth(v[j]);
        }
        JScrollPane detailView = new JScrollPane(table);

        holder.removeAll();
        JLabel timeScope = new JLabel();
        // Unlike the summary pages, the period label here also shows the "reportNetwork" value.
        timeScope.setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ").append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
                .append(this.messages.getString("UI3034")).append(":</b> ").append(((String) (this.settings.get("reportNetwork")))).append("</html>").toString());
        timeScope.setPreferredSize(new Dimension(this.panelWidth - 20, 50));
        JPanel box = new JPanel();
        // Height is 50 for the label plus a 50 margin plus the full table height.
        box.setPreferredSize(new Dimension(this.panelWidth - 20, 50 + 50 + tableHeight));
        box.add(timeScope);
        box.add(detailView);
        JScrollPane scrollView = new JScrollPane(box);
        scrollView.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
        holder.add(scrollView);
        holder.validate();

        Hashtable prints = (Hashtable) (this.settings.get("prints"));
        // Replaces any earlier printable box under the UI5005 title.
        prints.put(this.messages.getString("UI5005"), box);
    }
}
