/*
 * Rebuilds Swing report panels from the webfilter table on each Observer notification.
 * Configuration and shared state all travel through one Hashtable given to the constructor:
 * connection, logger appender, resource bundle, subnet map, report period, target panels,
 * printable panels and per-report email schedules. update copies the period and top-N count out of
 * that table, then runs five builders in a fixed order. Four of them query grouped counts, draw a
 * 3D bar chart and a ranked table, and may mail the result daily; the last lists individual rows.
 * Each builder swaps a status label into its panel, then the finished report, and records the
 * printable panel.
 */
package com.miredor.fortigate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Runs one rebuild at a time through a boolean flag. Every other piece of state is read from, or
 * written back to, the shared params table.
 */
public final class ReportUpdater
    implements Observer
{

    /**
     * Shared with the rest of the program. It is read on every update and also written to under
     * 'prints' and 'emailtimer', so other code sees the latest printable panels and email times.
     */
    Hashtable params;

    /**
     * Base layout size in pixels. Charts and table viewports get panelWidth minus 50 (690), head
     * labels and print panels get minus 20 (720), and each report's outer scroll pane gets the
     * full 740 by 555.
     */
    int panelWidth = 740;
    int panelHeight = 555;
    /**
     * Number of ranked rows kept per grouped report. It is reread from 'reportTop' on every
     * update, and all rows beyond it are folded into the others row.
     */
    int topCount;
    
    /**
     * Index 0 is the start and index 1 the stop of the period. Both are bound as strings to the
     * two timestamp placeholders and printed in every report header.
     */
    String[] reportPeriod;
    /**
     * Taken from 'dbc' and used by every builder to prepare its query; the shown code never closes
     * it.
     */
    Connection dbConnection;

    /**
     * Supplies every visible label. The localized strings for keys such as UI8001 also serve as
     * lookup keys into the 'reports', 'prints' and 'emailtimer' tables, so those tables must be
     * filled using the same bundle.
     */
    ResourceBundle messages;
    Logger logger;

    /**
     * Set for the length of one rebuild, so a notification arriving meanwhile is logged and
     * dropped instead of starting a second rebuild over the same panels.
     */
    boolean updating;
    
    /**
     * The two formats work as a pair for email scheduling: today's date is formatted with
     * dateFormat, the configured time is appended, and the result is parsed back with
     * dateTimeFormat.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat dateTimeFormat;

    /**
     * Expects params to already hold 'logger' (a FileAppender), 'i18n' and 'dbc'. The
     * report-specific keys are read later, on each update, so they may change between
     * notifications.
     */
    public ReportUpdater(java.util.Hashtable params)
    {
        // Called before any other setup; update makes the same call at the start of every
        // notification.
        LicenseVerifier.verifyCertificate();

        updating = false;
        this.params = params;

        // Logger.getLogger returns one shared instance per name, so each ReportUpdater constructed
        // adds this appender to the same 'Webfilter' logger once more.
        logger = Logger.getLogger("Webfilter");
        logger.addAppender((FileAppender)this.params.get("logger"));

        // get i18n resource
        messages = (ResourceBundle)this.params.get("i18n");
            
        // get database connection
        dbConnection = (Connection)this.params.get("dbc");
            
        // lookup entry is fetched but not used
        this.params.get("lookup");
            
        // get report time range (for table header)
        reportPeriod = new String[2];

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    }

    /**
     * Both arguments are ignored, so any notification triggers a full rebuild from the current
     * params values.
     */
    public final void update(Observable observable, Object o)
    {
        LicenseVerifier.verifyCertificate();
            
        // get report time range
        reportPeriod[0] = (String)params.get("reportStart");
        // The period and top count are copied before the busy check, so even a dropped
        // notification refreshes these fields.
        reportPeriod[1] = (String)params.get("reportStop");
        // get top entry count
        topCount = ((Integer)params.get("reportTop")).intValue();

        // The flag guards against a notification that arrives while a rebuild is still running;
        // that later notification only produces a warning.
        if(updating == false)
        {
            updating = true;
            // Only RuntimeException is caught here. Each builder catches its own query errors, so
            // this mainly covers failed casts, missing table entries and layout errors; once one
            // builder throws, the builders after it are skipped for this notification.
            try
            {
                buildVisitedHostsReport();

                buildActiveHostReport();

                buildViolatedHostsReport();

                buildViolatedInternalHostsReport();

                // always update detail report last
                buildDetailReport();
            }
            catch (RuntimeException exception)
            {
                logger.error("Report update error!", exception);
            }
            finally
            {
                // Cleared in finally so that an exception cannot leave the flag set and block
                // every later update.
                updating = false;
            }
        }
        else
        {
            logger.warn("Got update notify while still updating!");
        }


    }

    /**
     * Builds an SQL fragment matching s_ip inside any configured subnet except 'ALL'. Bounds are
     * strict, so the network and broadcast numbers themselves are excluded. With subnets A and B
     * it yields '( s_ip > netA and s_ip < bcastA ) or ( s_ip > netB and s_ip < bcastB )'. Clause
     * order follows Hashtable enumeration, and with no entry besides 'ALL' it returns an empty
     * string.
     */
    private String sourceSubnetFilter()
    {
        StringBuffer filter = new StringBuffer();

        Vector list = new Vector();
        String key, data;

        Hashtable subnets = (Hashtable)params.get("subnets");

        // 'ALL' is skipped because selecting it means the union of all the other entries, which is
        // exactly what this fragment expresses.
        for(Enumeration iterator = subnets.keys() ; iterator.hasMoreElements() ;)
        {
            key = (String)iterator.nextElement();
            if(!key.equals("ALL"))
            {
                data = (String)subnets.get(key);
                // The value is the subnet string handed to IpNetmask. Its numeric network and
                // broadcast are pasted straight into the SQL text, so s_ip must be stored in the
                // same integer form.
                IpNetmask subnet = new IpNetmask(data);
                list.add(new StringBuffer("( s_ip > ").append(subnet.getNetwork())
                             .append(" and s_ip < ").append(subnet.getBroadcast())
                             .append(" )").toString());
            }
        }

        // Joins the clauses with ' or ', adding the separator after every element except the last.
        for(int i = 0; i < list.size(); i++)
        {
            if(i != list.size() - 1)
            {
                filter.append(new StringBuffer((String)list.get(i))
                                  .append(" or ").toString());
            }
            else
            {
                filter.append((String)list.get(i));
            }
        }

        return(filter.toString());

    }

    /**
     * Same construction as sourceSubnetFilter, but on t_ip. The builders OR the two fragments
     * together, so a row qualifies when either end lies in a configured subnet.
     */
    private String destinationSubnetFilter()
    {
        StringBuffer filter = new StringBuffer();

        Vector list = new Vector();
        String key, data;

        Hashtable subnets = (Hashtable)params.get("subnets");

        for(Enumeration iterator = subnets.keys() ; iterator.hasMoreElements() ;)
        {
            key = (String)iterator.nextElement();
            if(!key.equals("ALL"))
            {
                data = (String)subnets.get(key);
                IpNetmask subnet = new IpNetmask(data);
                list.add(new StringBuffer("( t_ip > ").append(subnet.getNetwork())
                             .append(" and t_ip < ").append(subnet.getBroadcast())
                             .append(" )").toString());
            }
        }

        for(int i = 0; i < list.size(); i++)
        {
            if(i != list.size() - 1)
            {
                filter.append(new StringBuffer((String)list.get(i))
                                  .append(" or ").toString());
            }
            else
            {
                filter.append((String)list.get(i));
            }
        }

        return(filter.toString());

    }

    /**
     * Ranks hostnames by how many status=2 rows they have within the period and selected network,
     * and renders a chart and table into the panel keyed by the localized UI8001 string. Steps run
     * in order: show a busy state, query, compute percentages, build chart and table, swap them
     * in, register the printable panel, then possibly email. A failed query is only logged, so the
     * panel then shows an empty ranking whose others and total rows read 0.
     */
    private void buildVisitedHostsReport()
    {

        // Both this table and the panel looked up in it must exist; a missing entry throws out of
        // the builder and aborts the rest of update.
        Hashtable reports = (Hashtable)params.get("reports");

        // display status while building report
        JPanel reportPanel = (JPanel)reports.get(messages.getString("UI8001"));
        // Clearing and repainting first lets the status label and indeterminate bar show while the
        // query runs. They are removed again before the finished report is added.
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel status = new JLabel(messages.getString("UI3001"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        reportPanel.add(status);
        reportPanel.add(progressBar);
        reportPanel.validate();

        // custom number format for labels
        DecimalFormat counterLabelFormatter = new DecimalFormat("#,###,###");
        // Groups thousands and keeps at most two decimals: 1234567 becomes '1,234,567', 33.3333
        // becomes '33.33', and 50.0 becomes '50'.
        DecimalFormat percentLabelFormatter = new DecimalFormat("#,###,###.##");

        // table headers
        Vector headers = new Vector();
        headers.add("#");
        headers.add(messages.getString("UI8002"));
        headers.add(messages.getString("UI8003"));
        headers.add(messages.getString("UI8004"));

        // table data
        Vector tableData = new Vector();


        // build report

        // report counters
        int count = 0;
        // total sums every grouped count, while others sums only the counts past the first
        // topCount. The ranked rows plus others therefore add up to total.
        long total = 0;
        long others = 0;


        // jfreechart dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        try
        {
            // query database
            StringBuffer sqlQuery;

            // 'ALL' ORs the per-subnet filters together. Any other value names one subnet, whose
            // bounds are inlined for both s_ip and t_ip.
            if(((String)params.get("reportNetwork")).equals("ALL"))
            {
                // network = all
                sqlQuery = new StringBuffer("select hostname,count(hostname) as counter from webfilter where status=2 and (")
                    .append(sourceSubnetFilter()).append(" or ")
                    .append(destinationSubnetFilter()).append(") and ");
            }
            else
            {
                // network is selected
                IpNetmask subnet =
                    new IpNetmask((String)((Hashtable)params.get("subnets"))
                                      .get((String)params.get("reportNetwork")));

                sqlQuery = new StringBuffer("select hostname,count(hostname) as counter from webfilter where status=2 and ((s_ip > ")
                    .append(subnet.getNetwork()).append(" and s_ip < ")
                    .append(subnet.getBroadcast()).append(") or ");
                sqlQuery.append("(t_ip > ").append(subnet.getNetwork())
                    .append(" and t_ip < ").append(subnet.getBroadcast())
                    .append(")) and ");

            }
            // Both period bounds are strict, so rows stamped exactly at the start or stop are left
            // out.
            sqlQuery.append("timestamp > ? and timestamp < ? ");
            sqlQuery.append("group by hostname ");
            // Descending count order is what makes the first topCount rows read below the top
            // ones.
            sqlQuery.append("order by counter desc");

            // Prepared anew on each build. Only the two timestamps are parameters; the subnet
            // numbers are already part of the SQL text.
            PreparedStatement statement = dbConnection.prepareStatement(sqlQuery.toString());
            statement.setString(1, reportPeriod[0]);
            statement.setString(2, reportPeriod[1]);
            ResultSet resultSet = statement.executeQuery();

            while(resultSet.next())
            {

                // The first topCount rows become ranked entries, and later rows only add to
                // others. Example with topCount 2 and counts 50, 30, 20: two ranked rows, others
                // 20, total 100.
                if(count < topCount)
                {
                    // add data to chart dataset
                    dataset.setValue(resultSet.getLong(2), resultSet.getString(1), "");

                    // add data to table vector
                    Vector row = new Vector();

                    // Row layout is rank (from 1), host, formatted count, and the raw count as a
                    // Long in column 3. The percent pass below reads that Long and then overwrites
                    // it.
                    row.add(new Integer(count+1));
                    row.add(resultSet.getString(1));
                    row.add(counterLabelFormatter.format(resultSet.getLong(2)));
                    row.add(new Long(resultSet.getLong(2)));
                    tableData.add(row);

                }
                else
                {
                    others = others + resultSet.getInt(2);
                }
                total = total + resultSet.getLong(2);

                // increment record count
                count++;
            }

            // close statement
            statement.close();
        }
        catch(Exception exception)
        {
            // Only the message is logged. Rows read before the failure stay in tableData, and the
            // report is still built from them.
            logger.error("Error while querying visited hostname summary!");
        }

        // calculate percent and update table vector
        for(int i = 0; i < tableData.size(); i++)
        {
            // Continuing the example, 50 / 100 * 100 gives '50%' and 30 gives '30%'. Column 3 must
            // still hold the Long here, so this pass can run only once per build.
            Vector row = (Vector)tableData.get(i);

            // calculate percent
            float percent = ((Long)row.get(3)).longValue() / (float)total * 100;

            // save percent to vector
            row.setElementAt(new StringBuffer(percentLabelFormatter.format(percent)).append("%").toString(), 3);
        }

        // add others row to table data vector
        Vector row = new Vector();
        // Summary rows carry no rank. They are always the last two rows, which the renderer below
        // leaves unshaded.
        row.add(messages.getString("UI3019"));
        row.add("");
        row.add(counterLabelFormatter.format(others));
        // When no row lies beyond topCount, the share is shown as 'n/a' rather than as '0%'.
        if(others == 0)
        {
            row.add("n/a");
        }
        else
        {
            // Continuing the example, 20 / 100 * 100 gives '20%'.
            row.add(new StringBuffer(percentLabelFormatter.format(others / (float)total * 100)).append("%").toString());
        }
        tableData.add(row);

        // add total to the last row of table vector
        row = new Vector();
        row.add(messages.getString("UI3020"));
        row.add("");
        row.add(counterLabelFormatter.format(total));
        // The total row is labelled 100% as a constant, not computed.
        row.add("100%");
        tableData.add(row);


        progressBar.setValue(50);


        // creates chart tooltip
        StandardCategoryToolTipGenerator categoryToolTip = new StandardCategoryToolTipGenerator(){
                // Each host is its own series within one shared empty-string category, and the
                // legend is turned off in createBarChart3D. Showing the series key in the tooltip
                // is therefore the only on-chart way to tell the bars apart.
                public final String generateToolTip(CategoryDataset categoryDataset,
                                                    int rowIndex,
                                                    int columnIndex){
                    return (String)categoryDataset.getRowKey(rowIndex);
                }
            };

        // create chart
        JFreeChart chart = ChartFactory.createBarChart3D(new StringBuffer("Top ")
                               .append(topCount).append(" ")
                               .append(messages.getString("UI8005")).toString(),
                                                         messages.getString("UI8002"),
                                                         messages.getString("UI8003"),
                                                         dataset,
                                                         PlotOrientation.VERTICAL,
                                                         false,
                                                         true,
                                                         false);


        // Set after creation so it replaces the default generator that createBarChart3D installs
        // when tooltips are enabled.
        chart.getCategoryPlot().getRenderer().setToolTipGenerator(categoryToolTip);


        // create chart panel
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(panelWidth - 50, 300));


        // create table panel
        // table column headers
        Vector columnHeaders = new Vector();
        columnHeaders.add("#");
        columnHeaders.add(messages.getString("UI8002"));
        columnHeaders.add(messages.getString("UI8003"));
        columnHeaders.add(messages.getString("UI8004"));

        // Cells are read-only, and the anonymous JTable restyles every cell through
        // getCellRenderer.
        JTable reportTable = new JTable(new DefaultTableModel(){
                public final boolean isCellEditable(int x, int y){
                    return false;
                }})
        {
            // The default renderer is one shared instance, so both background and alignment must
            // be set on every call; otherwise a previous cell's settings would carry over.
            public final javax.swing.table.TableCellRenderer getCellRenderer(int row, int column)
            {
                DefaultTableCellRenderer renderer =
                    (DefaultTableCellRenderer)super.getCellRenderer(row, column);
                DefaultTableCellRenderer rowRenderer = renderer;

                // Shades odd rows except the last two summary rows. With 3 ranked rows plus others
                // and total (5 rows), only row 1 is shaded, because rows 3 and 4 fail the test row
                // < 3.
                if((row % 2) == 1 & row < getRowCount() -2)
                {

                    rowRenderer.setBackground(new Color(197, 197, 229));
                }
                else
                {
                    rowRenderer.setBackground(getBackground());
                }
                // Rank, count and percent columns are right-aligned; the name column is
                // left-aligned.
                if( column == 0 |
                    column == 2 |
                    column == 3 )
                {
                    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                else
                {
                    renderer.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return(renderer);
            }};

        ((DefaultTableModel)reportTable.getModel()).setDataVector(tableData, columnHeaders);
        // The viewport is made tall enough for every row, so the table itself does not scroll and
        // the outer report pane does. For example, 12 rows at the default 16 pixels give 192.
        int tableHeight = reportTable.getRowHeight() * reportTable.getRowCount();

        reportTable.setPreferredScrollableViewportSize(new Dimension(panelWidth - 50, tableHeight));

        
        // set column width
        int[] columnWidth = {  50, 300, 150, 200 };

        // Widths follow the column order #, name, count, percent. An array longer than the column
        // count would make getColumn throw.
        for(int i = 0; i < columnWidth.length; i++)
        {
            reportTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidth[i]);
        }

        // create table scroll pane
        JScrollPane tablePanel = new JScrollPane(reportTable);


        // assemble final report
        // remove saved status
        reportPanel.removeAll();


        // print table describing query condition
        JLabel headLabel = new JLabel();
        // Shows the period and the selected network name (or 'ALL') as HTML, so the JLabel renders
        // the bold captions.
        headLabel.setText(new StringBuffer("<html><b>")
                              .append(messages.getString("UI3033"))
                              .append(":</b> ").append(reportPeriod[0])
                              .append(" ~ ").append(reportPeriod[1]).append("<br>")
                              .append("<b>")
                              .append(messages.getString("UI3034"))
                              .append(":</b> ").append((String)params.get("reportNetwork"))
                              .append("</html>").toString());
        headLabel.setPreferredSize(new Dimension(panelWidth - 20, 50));


        JPanel printPanel = new JPanel();
        // Height reserves 350 for the label and chart, then the table height, then 50 more. With
        // 12 rows that is 350 + 192 + 50 = 592, which the 555-high scroll pane then scrolls.
        printPanel.setPreferredSize(new Dimension(panelWidth - 20, 350 + tableHeight + 50));
        printPanel.add(headLabel);
        printPanel.add(chartPanel);
        printPanel.add(tablePanel);

        // Only the scroll pane goes into the visible panel. printPanel itself is the component
        // registered for printing.
        JScrollPane reportScroll = new JScrollPane(printPanel);
        reportScroll.setPreferredSize(new Dimension(panelWidth, panelHeight));

        reportPanel.add(reportScroll);
        reportPanel.validate();

        // store panel for printing
        Hashtable printPanels = (Hashtable)params.get("prints");
        // Replaces the previous printable panel for this report, so printing always uses the
        // latest build.
        printPanels.put(messages.getString("UI8001"), printPanel);

        // email notify
        if(LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") &
           ((Boolean)params.get("emailnotify")).booleanValue() == true)
        {

            // Inside the enterprise-and-emailnotify branch, now is captured once and compared with
            // this report's next send time.
            Calendar now = Calendar.getInstance();
            Calendar emailNext;

            Hashtable emailTimer = (Hashtable)params.get("emailtimer");

            // On the first build, the send time is derived from 'emailsched', a time of day
            // appended to today's date. Example: a schedule of 08:00:00 at 09:30 gives today
            // 08:00, which is already past, so it moves to tomorrow 08:00. At 07:00 it would stay
            // today.
            if(!emailTimer.containsKey(messages.getString("UI8001")))
            {
                Date next = null;

                try
                {
                    next = dateTimeFormat.parse(new StringBuffer(dateFormat.format(now.getTime()))
                                                    .append(" ")
                                                    .append((String)params.get("emailsched"))
                                                    .toString());
                }
                catch(Exception exception)
                {
                    logger.error("Error parsing email notify time!");
                    // A schedule that does not parse as HH:mm:ss ends this builder early. The
                    // panel is already shown and no timer entry is stored, so the parse is tried
                    // again on the next update.
                    return;
                }
                emailNext = Calendar.getInstance();
                emailNext.setTime(next);

                // Moving to tomorrow keeps a freshly seeded schedule from sending immediately for
                // a time that has already passed today.
                if(emailNext.before(now))
                {
                    emailNext.add(Calendar.DAY_OF_MONTH, 1);
                }

                // The Calendar stored here is the same object that is later advanced in place. It
                // is keyed by the localized report title.
                emailTimer.put(messages.getString("UI8001"), emailNext);
            }
            else
            {
                // retrieve next email time from hashtable
                emailNext = (Calendar)emailTimer.get(messages.getString("UI8001"));
            }

            // Sends once now is strictly after the stored time; an update at that exact instant
            // waits for the next one.
            if(now.after(emailNext))
            {
                // save chart image
                File chartImage = null;

                try
                {
                    // Uses a fixed file name per report in the working directory, written at the
                    // chart's on-screen size of 690 by 300 and deleted after sending.
                    chartImage = new File("img8001.jpg");
                    ChartUtilities.saveChartAsJPEG(chartImage, chart, panelWidth - 50, 300);
                }
                catch(Exception exception)
                {
                    // On failure only a message is logged. chartImage still refers to the File
                    // created above, and the mail is still built and sent.
                    logger.error("Error creating image file for email notify!");
                }


                StringBuffer htmlMessage = new StringBuffer();

                // The body mirrors the on-screen report: the header block, the chart referenced by
                // content id inline1, then a bordered table with the same four headings.
                htmlMessage.append("<html><body><table>")
                    .append(new StringBuffer("<tr><td><b>")
                                .append(messages.getString("UI3033"))
                                .append(":</b> ").append(reportPeriod[0])
                                .append(" ~ ").append(reportPeriod[1]).append("<br>")
                                .append("<b>")
                                .append(messages.getString("UI3034"))
                                .append(":</b> ").append((String)params.get("reportNetwork"))
                                .append("</td></tr>").toString())
                    .append("<tr><td>")
                    .append("<img src=\"cid:inline1\">")
                    .append("</td></tr>")
                    .append("<tr><td>")
                    .append("<table border=1 width=100%>")
                    .append(new StringBuffer("<tr><th>#</th><th>")
                                .append(messages.getString("UI8002"))
                                .append("</th>")
                                .append("<th>")
                                .append(messages.getString("UI8003"))
                                .append("</th><th>")
                                .append(messages.getString("UI8004"))
                                .append("</th></tr>").toString());

                        // Reuses tableData, so ranked rows arrive already formatted, and the
                        // others and total rows close the table.
                        for(int i = 0; i < tableData.size(); i++)
                        {
                            row = (Vector)tableData.get(i);
                            htmlMessage.append(new StringBuffer("<tr>")
                                                   .append("<td align=right>")
                                                   .append(row.get(0))
                                                   .append("</td><td>")
                                                   .append(row.get(1))
                                                   .append("</td>")
                                                   .append("<td align=right>")
                                                   .append(row.get(2))
                                                   .append("</td><td align=right>")
                                                   .append(row.get(3))
                                                   .append("</td>")
                                                   .append("</tr>").toString());
                        }

                        htmlMessage.append("</table></td></tr>");
                        htmlMessage.append("</table></body></html>");

                        // send email
                        Mailer.sendMail((String)params.get("emailsmtp"),
                                        (String)params.get("emailrcpt"),
                                        messages.getString("UI8001"),
                                        htmlMessage.toString(),
                                        chartImage);

                        // delete chart image
                        chartImage.delete();

                        // update next check-in time
                        emailNext.add(Calendar.DAY_OF_MONTH, 1);
                        // Advancing by exactly one day keeps the same clock time. The put stores
                        // the already-mutated object again under the same key.
                        emailTimer.put(messages.getString("UI8001"), emailNext);

            }
        }
    }

    /**
     * Same pipeline as buildVisitedHostsReport, but ranks the source addresses of status=2 rows
     * instead of hostnames, writing to the panel keyed by the UI8006 string. A row qualifies when
     * either s_ip or t_ip lies in a selected subnet, so a ranked source address can itself fall
     * outside every configured subnet.
     */
    private void buildActiveHostReport()
    {

        // As in the other builders, the 'reports' table must already hold a panel under this
        // report's localized key.
        Hashtable reports = (Hashtable)params.get("reports");

        // display status while building report
        JPanel reportPanel = (JPanel)reports.get(messages.getString("UI8006"));
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel status = new JLabel(messages.getString("UI3001"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        reportPanel.add(status);
        reportPanel.add(progressBar);
        reportPanel.validate();

        // custom number format for labels
        DecimalFormat counterLabelFormatter = new DecimalFormat("#,###,###");
        DecimalFormat percentLabelFormatter = new DecimalFormat("#,###,###.##");

        // table headers
        Vector headers = new Vector();
        headers.add("#");
        headers.add(messages.getString("UI8007"));
        headers.add(messages.getString("UI8003"));
        headers.add(messages.getString("UI8004"));

        // table data
        Vector tableData = new Vector();


        // build report

        // report counters
        int count = 0;
        long total = 0;
        long others = 0;


        // jfreechart dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        try
        {
            // query database
            StringBuffer sqlQuery;

            // Only the selected column and the GROUP BY differ from the hostname report; the
            // network and period filters are identical.
            if(((String)params.get("reportNetwork")).equals("ALL"))
            {
                // network = all
                sqlQuery = new StringBuffer("select s_ip,count(s_ip) as counter from webfilter where status=2 and (")
                    .append(sourceSubnetFilter()).append(" or ")
                    .append(destinationSubnetFilter()).append(") and ");
            }
            else
            {
                // network is selected
                IpNetmask subnet =
                    new IpNetmask((String)((Hashtable)params.get("subnets"))
                                      .get((String)params.get("reportNetwork")));

                sqlQuery = new StringBuffer("select s_ip,count(s_ip) as counter from webfilter where status=2 and ((s_ip > ")
                    .append(subnet.getNetwork()).append(" and s_ip < ")
                    .append(subnet.getBroadcast()).append(") or ");
                sqlQuery.append("(t_ip > ").append(subnet.getNetwork())
                    .append(" and t_ip < ").append(subnet.getBroadcast())
                    .append(")) and ");

            }
            sqlQuery.append("timestamp > ? and timestamp < ? ");
            sqlQuery.append("group by s_ip ");
            // Descending order again makes the first topCount grouped addresses the busiest ones.
            sqlQuery.append("order by counter desc");

            PreparedStatement statement = dbConnection.prepareStatement(sqlQuery.toString());
            statement.setString(1, reportPeriod[0]);
            statement.setString(2, reportPeriod[1]);
            ResultSet resultSet = statement.executeQuery();

            while(resultSet.next())
            {

                // Same ranking split: rows past topCount only feed others, while total counts
                // every row.
                if(count < topCount)
                {
                    // add data to chart dataset
                    dataset.setValue(resultSet.getLong(2), IpNetmask.intToIp(resultSet.getInt(1)), "");

                    // add data to table vector
                    Vector row = new Vector();

                    row.add(new Integer(count+1));
                    // s_ip is read as an int and converted by IpNetmask.intToIp for both the chart
                    // series key and the table cell, so both show the same text.
                    row.add(IpNetmask.intToIp(resultSet.getInt(1)));
                    row.add(counterLabelFormatter.format(resultSet.getLong(2)));
                    row.add(new Long(resultSet.getLong(2)));
                    tableData.add(row);

                }
                else
                {
                    others = others + resultSet.getInt(2);
                }
                total = total + resultSet.getLong(2);

                // increment record count
                count++;
            }

            // close statement
            statement.close();
        }
        catch(Exception exception)
        {
            // Logged only; the report is still built from whatever rows were read before the
            // failure.
            logger.error("Error while querying most active internal host!");
        }

        // calculate percent and update table vector
        for(int i = 0; i < tableData.size(); i++)
        {
            Vector row = (Vector)tableData.get(i);

            // calculate percent
            float percent = ((Long)row.get(3)).longValue() / (float)total * 100;

            // save percent to vector
            row.setElementAt(new StringBuffer(percentLabelFormatter.format(percent)).append("%").toString(), 3);
        }

        // add others row to table data vector
        Vector row = new Vector();
        row.add(messages.getString("UI3019"));
        row.add("");
        row.add(counterLabelFormatter.format(others));
        if(others == 0)
        {
            row.add("n/a");
        }
        else
        {
            // Others share of the total, e.g. 40 of 200 gives '20%'. As above, 'n/a' is used when
            // nothing lies beyond topCount.
            row.add(new StringBuffer(percentLabelFormatter.format(others / (float)total * 100)).append("%").toString());
        }
        tableData.add(row);

        // add total to the last row of table vector
        row = new Vector();
        row.add(messages.getString("UI3020"));
        row.add("");
        row.add(counterLabelFormatter.format(total));
        row.add("100%");
        tableData.add(row);


        progressBar.setValue(50);


        // creates chart tooltip
        StandardCategoryToolTipGenerator categoryToolTip = new StandardCategoryToolTipGenerator(){
                public final String generateToolTip(CategoryDataset categoryDataset,
                                                    int rowIndex,
                                                    int columnIndex){
                    // The tooltip shows the address string used as the series key, since the
                    // legend is off.
                    return (String)categoryDataset.getRowKey(rowIndex);
                }
            };

        // create chart
        JFreeChart chart = ChartFactory.createBarChart3D(new StringBuffer("Top ")
                               .append(topCount).append(" ")
                               .append(messages.getString("UI8007")).toString(),
                                                         messages.getString("UI8007"),
                                                         messages.getString("UI8003"),
                                                         dataset,
                                                         PlotOrientation.VERTICAL,
                                                         false,
                                                         true,
                                                         false);


        chart.getCategoryPlot().getRenderer().setToolTipGenerator(categoryToolTip);


        // create chart panel
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(panelWidth - 50, 300));


        // create table panel
        // table column headers
        Vector columnHeaders = new Vector();
        columnHeaders.add("#");
        columnHeaders.add(messages.getString("UI8007"));
        columnHeaders.add(messages.getString("UI8003"));
        columnHeaders.add(messages.getString("UI8004"));

        JTable reportTable = new JTable(new DefaultTableModel(){
                public final boolean isCellEditable(int x, int y){
                    return false;
                }})
        {
            public final javax.swing.table.TableCellRenderer getCellRenderer(int row, int column)
            {
                DefaultTableCellRenderer renderer =
                    (DefaultTableCellRenderer)super.getCellRenderer(row, column);
                DefaultTableCellRenderer rowRenderer = renderer;

                // Same shading rule as the hostname table: odd rows are shaded, and the last two
                // summary rows never are.
                if((row % 2) == 1 & row < getRowCount() -2)
                {

                    rowRenderer.setBackground(new Color(197, 197, 229));
                }
                else
                {
                    rowRenderer.setBackground(getBackground());
                }
                if( column == 0 |
                    column == 2 |
                    column == 3 )
                {
                    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                else
                {
                    renderer.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return(renderer);
            }};

        ((DefaultTableModel)reportTable.getModel()).setDataVector(tableData, columnHeaders);
        int tableHeight = reportTable.getRowHeight() * reportTable.getRowCount();

        reportTable.setPreferredScrollableViewportSize(new Dimension(panelWidth - 50, tableHeight));

        
        // set column width
        int[] columnWidth = {  50, 300, 150, 200 };

        for(int i = 0; i < columnWidth.length; i++)
        {
            reportTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidth[i]);
        }

        // create table scroll pane
        JScrollPane tablePanel = new JScrollPane(reportTable);


        // assemble final report
        // remove saved status
        reportPanel.removeAll();


        // print table describing query condition
        JLabel headLabel = new JLabel();
        headLabel.setText(new StringBuffer("<html><b>")
                              .append(messages.getString("UI3033"))
                              .append(":</b> ").append(reportPeriod[0])
                              .append(" ~ ").append(reportPeriod[1]).append("<br>")
                              .append("<b>")
                              .append(messages.getString("UI3034"))
                              .append(":</b> ").append((String)params.get("reportNetwork"))
                              .append("</html>").toString());
        headLabel.setPreferredSize(new Dimension(panelWidth - 20, 50));


        JPanel printPanel = new JPanel();
        // Sized like the hostname report: 350 for label and chart, then the table height, then 50
        // more.
        printPanel.setPreferredSize(new Dimension(panelWidth - 20, 350 + tableHeight + 50));
        printPanel.add(headLabel);
        printPanel.add(chartPanel);
        printPanel.add(tablePanel);

        JScrollPane reportScroll = new JScrollPane(printPanel);
        reportScroll.setPreferredSize(new Dimension(panelWidth, panelHeight));

        reportPanel.add(reportScroll);
        reportPanel.validate();

        // store panel for printing
        Hashtable printPanels = (Hashtable)params.get("prints");
        // The UI8006 string is also this report's key in 'reports', in 'emailtimer' and in the
        // mail subject.
        printPanels.put(messages.getString("UI8006"), printPanel);

        // email notify
        if(LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") &
           ((Boolean)params.get("emailnotify")).booleanValue() == true)
        {

            Calendar now = Calendar.getInstance();
            Calendar emailNext;

            Hashtable emailTimer = (Hashtable)params.get("emailtimer");

            // The timer entry is per report, so each of the four charts keeps its own next send
            // time even though they all share 'emailsched'.
            if(!emailTimer.containsKey(messages.getString("UI8006")))
            {
                Date next = null;

                try
                {
                    next = dateTimeFormat.parse(new StringBuffer(dateFormat.format(now.getTime()))
                                                    .append(" ")
                                                    .append((String)params.get("emailsched"))
                                                    .toString());
                }
                catch(Exception exception)
                {
                    logger.error("Error parsing email notify time!");
                    // An early return on a bad schedule skips only this report's email; update
                    // then goes on to the next builder.
                    return;
                }
                emailNext = Calendar.getInstance();
                emailNext.setTime(next);

                if(emailNext.before(now))
                {
                    emailNext.add(Calendar.DAY_OF_MONTH, 1);
                }

                emailTimer.put(messages.getString("UI8006"), emailNext);
            }
            else
            {
                // retrieve next email time from hashtable
                emailNext = (Calendar)emailTimer.get(messages.getString("UI8006"));
            }

            // Compared against this report's own stored time, which the first branch above may
            // have just seeded.
            if(now.after(emailNext))
            {
                // save chart image
                File chartImage = null;

                try
                {
                    // Each report has its own file name, so the image files of different reports
                    // never share a path.
                    chartImage = new File("img8006.jpg");
                    ChartUtilities.saveChartAsJPEG(chartImage, chart, panelWidth - 50, 300);
                }
                catch(Exception exception)
                {
                    logger.error("Error creating image file for email notify!");
                }


                StringBuffer htmlMessage = new StringBuffer();

                htmlMessage.append("<html><body><table>")
                    .append(new StringBuffer("<tr><td><b>")
                                .append(messages.getString("UI3033"))
                                .append(":</b> ").append(reportPeriod[0])
                                .append(" ~ ").append(reportPeriod[1]).append("<br>")
                                .append("<b>")
                                .append(messages.getString("UI3034"))
                                .append(":</b> ").append((String)params.get("reportNetwork"))
                                .append("</td></tr>").toString())
                    .append("<tr><td>")
                    .append("<img src=\"cid:inline1\">")
                    .append("</td></tr>")
                    .append("<tr><td>")
                    .append("<table border=1 width=100%>")
                    .append(new StringBuffer("<tr><th>#</th><th>")
                                .append(messages.getString("UI8007"))
                                .append("</th>")
                                .append("<th>")
                                .append(messages.getString("UI8003"))
                                .append("</th><th>")
                                .append(messages.getString("UI8004"))
                                .append("</th></tr>").toString());

                        for(int i = 0; i < tableData.size(); i++)
                        {
                            row = (Vector)tableData.get(i);
                            htmlMessage.append(new StringBuffer("<tr>")
                                                   .append("<td align=right>")
                                                   .append(row.get(0))
                                                   .append("</td><td>")
                                                   .append(row.get(1))
                                                   .append("</td>")
                                                   .append("<td align=right>")
                                                   .append(row.get(2))
                                                   .append("</td><td align=right>")
                                                   .append(row.get(3))
                                                   .append("</td>")
                                                   .append("</tr>").toString());
                        }

                        htmlMessage.append("</table></td></tr>");
                        htmlMessage.append("</table></body></html>");

                        // send email
                        Mailer.sendMail((String)params.get("emailsmtp"),
                                        (String)params.get("emailrcpt"),
                                        messages.getString("UI8006"),
                                        htmlMessage.toString(),
                                        chartImage);

                        // delete chart image
                        chartImage.delete();

                        // update next check-in time
                        emailNext.add(Calendar.DAY_OF_MONTH, 1);
                        // Stores the advanced time, so this report's next send is one day later at
                        // the same clock time.
                        emailTimer.put(messages.getString("UI8006"), emailNext);

            }
        }
    }

    /**
     * Hostname ranking like buildVisitedHostsReport, but counting status=1 rows. Output goes to
     * the panel keyed by UI8017, and the chart title uses UI8018.
     */
    private void buildViolatedHostsReport()
    {

        Hashtable reports = (Hashtable)params.get("reports");

        // display status while building report
        JPanel reportPanel = (JPanel)reports.get(messages.getString("UI8017"));
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel status = new JLabel(messages.getString("UI3001"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        reportPanel.add(status);
        reportPanel.add(progressBar);
        reportPanel.validate();

        // custom number format for labels
        DecimalFormat counterLabelFormatter = new DecimalFormat("#,###,###");
        DecimalFormat percentLabelFormatter = new DecimalFormat("#,###,###.##");

        // table headers
        Vector headers = new Vector();
        headers.add("#");
        headers.add(messages.getString("UI8002"));
        headers.add(messages.getString("UI8003"));
        headers.add(messages.getString("UI8004"));

        // table data
        Vector tableData = new Vector();


        // build report

        // report counters
        int count = 0;
        long total = 0;
        long others = 0;


        // jfreechart dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        try
        {
            // query database
            StringBuffer sqlQuery;

            // Only the status value differs from the visited-hostname query.
            if(((String)params.get("reportNetwork")).equals("ALL"))
            {
                // network = all
                sqlQuery = new StringBuffer("select hostname,count(hostname) as counter from webfilter where status=1 and (")
                    .append(sourceSubnetFilter()).append(" or ")
                    .append(destinationSubnetFilter()).append(") and ");
            }
            else
            {
                // network is selected
                IpNetmask subnet =
                    new IpNetmask((String)((Hashtable)params.get("subnets"))
                                      .get((String)params.get("reportNetwork")));

                sqlQuery = new StringBuffer("select hostname,count(hostname) as counter from webfilter where status=1 and ((s_ip > ")
                    .append(subnet.getNetwork()).append(" and s_ip < ")
                    .append(subnet.getBroadcast()).append(") or ");
                sqlQuery.append("(t_ip > ").append(subnet.getNetwork())
                    .append(" and t_ip < ").append(subnet.getBroadcast())
                    .append(")) and ");
            }
            sqlQuery.append("timestamp > ? and timestamp < ? ");
            sqlQuery.append("group by hostname ");
            // Count order puts the hostnames with the most status=1 rows first.
            sqlQuery.append("order by counter desc");

            PreparedStatement statement = dbConnection.prepareStatement(sqlQuery.toString());
            statement.setString(1, reportPeriod[0]);
            statement.setString(2, reportPeriod[1]);
            ResultSet resultSet = statement.executeQuery();

            while(resultSet.next())
            {

                // Same topCount split as before: with topCount 10 and 25 hostnames, the last 15 go
                // into others.
                if(count < topCount)
                {
                    // add data to chart dataset
                    dataset.setValue(resultSet.getLong(2), resultSet.getString(1), "");

                    // add data to table vector
                    Vector row = new Vector();

                    row.add(new Integer(count+1));
                    row.add(resultSet.getString(1));
                    row.add(counterLabelFormatter.format(resultSet.getLong(2)));
                    row.add(new Long(resultSet.getLong(2)));
                    tableData.add(row);

                }
                else
                {
                    others = others + resultSet.getInt(2);
                }
                total = total + resultSet.getLong(2);

                // increment record count
                count++;
            }

            // close statement
            statement.close();
        }
        catch(Exception exception)
        {
            // Only the message is logged; partial rows remain and the report is built from them.
            logger.error("Error while querying violated hostname summary!");
        }

        // calculate percent and update table vector
        for(int i = 0; i < tableData.size(); i++)
        {
            // Shares are relative to this report's own status=1 total, not to all traffic in the
            // period.
            Vector row = (Vector)tableData.get(i);

            // calculate percent
            float percent = ((Long)row.get(3)).longValue() / (float)total * 100;

            // save percent to vector
            row.setElementAt(new StringBuffer(percentLabelFormatter.format(percent)).append("%").toString(), 3);
        }

        // add others row to table data vector
        Vector row = new Vector();
        row.add(messages.getString("UI3019"));
        row.add("");
        row.add(counterLabelFormatter.format(others));
        if(others == 0)
        {
            row.add("n/a");
        }
        else
        {
            // Example: others of 30 out of a total of 120 gives '25%'.
            row.add(new StringBuffer(percentLabelFormatter.format(others / (float)total * 100)).append("%").toString());
        }
        tableData.add(row);

        // add total to the last row of table vector
        row = new Vector();
        row.add(messages.getString("UI3020"));
        row.add("");
        row.add(counterLabelFormatter.format(total));
        row.add("100%");
        tableData.add(row);


        progressBar.setValue(50);


        // creates chart tooltip
        StandardCategoryToolTipGenerator categoryToolTip = new StandardCategoryToolTipGenerator(){
                public final String generateToolTip(CategoryDataset categoryDataset,
                                                    int rowIndex,
                                                    int columnIndex){
                    return (String)categoryDataset.getRowKey(rowIndex);
                }
            };

        // create chart
        JFreeChart chart = ChartFactory.createBarChart3D(new StringBuffer("Top ")
                               .append(topCount).append(" ")
                               .append(messages.getString("UI8018")).toString(),
                                                         messages.getString("UI8002"),
                                                         messages.getString("UI8003"),
                                                         dataset,
                                                         PlotOrientation.VERTICAL,
                                                         false,
                                                         true,
                                                         false);


        chart.getCategoryPlot().getRenderer().setToolTipGenerator(categoryToolTip);


        // create chart panel
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(panelWidth - 50, 300));


        // create table panel
        // table column headers
        Vector columnHeaders = new Vector();
        columnHeaders.add("#");
        columnHeaders.add(messages.getString("UI8002"));
        columnHeaders.add(messages.getString("UI8003"));
        columnHeaders.add(messages.getString("UI8004"));

        JTable reportTable = new JTable(new DefaultTableModel(){
                public final boolean isCellEditable(int x, int y){
                    return false;
                }})
        {
            public final javax.swing.table.TableCellRenderer getCellRenderer(int row, int column)
            {
                DefaultTableCellRenderer renderer =
                    (DefaultTableCellRenderer)super.getCellRenderer(row, column);
                DefaultTableCellRenderer rowRenderer = renderer;

                // The bottom summary rows stay unshaded here too.
                if((row % 2) == 1 & row < getRowCount() -2)
                {

                    rowRenderer.setBackground(new Color(197, 197, 229));
                }
                else
                {
                    rowRenderer.setBackground(getBackground());
                }
                if( column == 0 |
                    column == 2 |
                    column == 3 )
                {
                    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                else
                {
                    renderer.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return(renderer);
            }};

        ((DefaultTableModel)reportTable.getModel()).setDataVector(tableData, columnHeaders);
        int tableHeight = reportTable.getRowHeight() * reportTable.getRowCount();

        reportTable.setPreferredScrollableViewportSize(new Dimension(panelWidth - 50, tableHeight));

        
        // set column width
        int[] columnWidth = {  50, 300, 150, 200 };

        for(int i = 0; i < columnWidth.length; i++)
        {
            reportTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidth[i]);
        }

        // create table scroll pane
        JScrollPane tablePanel = new JScrollPane(reportTable);


        // assemble final report
        // remove saved status
        reportPanel.removeAll();


        // print table describing query condition
        JLabel headLabel = new JLabel();
        headLabel.setText(new StringBuffer("<html><b>")
                              .append(messages.getString("UI3033"))
                              .append(":</b> ").append(reportPeriod[0])
                              .append(" ~ ").append(reportPeriod[1]).append("<br>")
                              .append("<b>")
                              .append(messages.getString("UI3034"))
                              .append(":</b> ").append((String)params.get("reportNetwork"))
                              .append("</html>").toString());
        headLabel.setPreferredSize(new Dimension(panelWidth - 20, 50));


        JPanel printPanel = new JPanel();
        printPanel.setPreferredSize(new Dimension(panelWidth - 20, 350 + tableHeight + 50));
        printPanel.add(headLabel);
        printPanel.add(chartPanel);
        printPanel.add(tablePanel);

        JScrollPane reportScroll = new JScrollPane(printPanel);
        reportScroll.setPreferredSize(new Dimension(panelWidth, panelHeight));

        reportPanel.add(reportScroll);
        reportPanel.validate();

        // store panel for printing
        Hashtable printPanels = (Hashtable)params.get("prints");
        // The print panel is stored under the UI8017 string, replacing the one from the last
        // build.
        printPanels.put(messages.getString("UI8017"), printPanel);

        // email notify
        if(LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") &
           ((Boolean)params.get("emailnotify")).booleanValue() == true)
        {

            Calendar now = Calendar.getInstance();
            Calendar emailNext;

            Hashtable emailTimer = (Hashtable)params.get("emailtimer");

            // The first build of this report seeds its own timer entry from 'emailsched', using
            // the same today-or-tomorrow rule.
            if(!emailTimer.containsKey(messages.getString("UI8017")))
            {
                Date next = null;

                try
                {
                    next = dateTimeFormat.parse(new StringBuffer(dateFormat.format(now.getTime()))
                                                    .append(" ")
                                                    .append((String)params.get("emailsched"))
                                                    .toString());
                }
                catch(Exception exception)
                {
                    logger.error("Error parsing email notify time!");
                    // A parse failure returns before the timer entry is stored, so the next update
                    // tries again.
                    return;
                }
                emailNext = Calendar.getInstance();
                emailNext.setTime(next);

                if(emailNext.before(now))
                {
                    emailNext.add(Calendar.DAY_OF_MONTH, 1);
                }

                emailTimer.put(messages.getString("UI8017"), emailNext);
            }
            else
            {
                // retrieve next email time from hashtable
                emailNext = (Calendar)emailTimer.get(messages.getString("UI8017"));
            }

            // Each of the four grouped reports is mailed separately, with its localized title as
            // subject, once its own time has passed.
            if(now.after(emailNext))
            {
                // save chart image
                File chartImage = null;

                try
                {
                    // The image file for this report, written at 690 by 300 and removed after the
                    // mail call.
                    chartImage = new File("img8017.jpg");
                    ChartUtilities.saveChartAsJPEG(chartImage, chart, panelWidth - 50, 300);
                }
                catch(Exception exception)
                {
                    logger.error("Error creating image file for email notify!");
                }


                StringBuffer htmlMessage = new StringBuffer();

                htmlMessage.append("<html><body><table>")
                    .append(new StringBuffer("<tr><td><b>")
                                .append(messages.getString("UI3033"))
                                .append(":</b> ").append(reportPeriod[0])
                                .append(" ~ ").append(reportPeriod[1]).append("<br>")
                                .append("<b>")
                                .append(messages.getString("UI3034"))
                                .append(":</b> ").append((String)params.get("reportNetwork"))
                                .append("</td></tr>").toString())
                    .append("<tr><td>")
                    .append("<img src=\"cid:inline1\">")
                    .append("</td></tr>")
                    .append("<tr><td>")
                    .append("<table border=1 width=100%>")
                    .append(new StringBuffer("<tr><th>#</th><th>")
                                .append(messages.getString("UI8002"))
                                .append("</th>")
                                .append("<th>")
                                .append(messages.getString("UI8003"))
                                .append("</th><th>")
                                .append(messages.getString("UI8004"))
                                .append("</th></tr>").toString());

                        for(int i = 0; i < tableData.size(); i++)
                        {
                            row = (Vector)tableData.get(i);
                            htmlMessage.append(new StringBuffer("<tr>")
                                                   .append("<td align=right>")
                                                   .append(row.get(0))
                                                   .append("</td><td>")
                                                   .append(row.get(1))
                                                   .append("</td>")
                                                   .append("<td align=right>")
                                                   .append(row.get(2))
                                                   .append("</td><td align=right>")
                                                   .append(row.get(3))
                                                   .append("</td>")
                                                   .append("</tr>").toString());
                        }

                        htmlMessage.append("</table></td></tr>");
                        htmlMessage.append("</table></body></html>");

                        // send email
                        Mailer.sendMail((String)params.get("emailsmtp"),
                                        (String)params.get("emailrcpt"),
                                        messages.getString("UI8017"),
                                        htmlMessage.toString(),
                                        chartImage);

                        // delete chart image
                        chartImage.delete();

                        // update next check-in time
                        emailNext.add(Calendar.DAY_OF_MONTH, 1);
                        // Advances the next send by one day at the same clock time.
                        emailTimer.put(messages.getString("UI8017"), emailNext);

            }
        }
    }


    /**
     * Source-address ranking like buildActiveHostReport, restricted to status=1 rows. The panel
     * key is UI8019 and the chart title is UI8020.
     */
    private void buildViolatedInternalHostsReport()
    {

        Hashtable reports = (Hashtable)params.get("reports");

        // display status while building report
        JPanel reportPanel = (JPanel)reports.get(messages.getString("UI8019"));
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel status = new JLabel(messages.getString("UI3001"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        reportPanel.add(status);
        reportPanel.add(progressBar);
        reportPanel.validate();

        // custom number format for labels
        DecimalFormat counterLabelFormatter = new DecimalFormat("#,###,###");
        DecimalFormat percentLabelFormatter = new DecimalFormat("#,###,###.##");

        // table headers
        Vector headers = new Vector();
        headers.add("#");
        headers.add(messages.getString("UI8007"));
        headers.add(messages.getString("UI8003"));
        headers.add(messages.getString("UI8004"));

        // table data
        Vector tableData = new Vector();


        // build report

        // report counters
        int count = 0;
        long total = 0;
        long others = 0;


        // jfreechart dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        try
        {
            // query database
            StringBuffer sqlQuery;

            // Selects and groups by s_ip with status=1; the network filters match those of the
            // other three grouped reports.
            if(((String)params.get("reportNetwork")).equals("ALL"))
            {
                // network = all
                sqlQuery = new StringBuffer("select s_ip,count(s_ip) as counter from webfilter where status=1 and (")
                    .append(sourceSubnetFilter()).append(" or ")
                    .append(destinationSubnetFilter()).append(") and ");
            }
            else
            {
                // network is selected
                IpNetmask subnet =
                    new IpNetmask((String)((Hashtable)params.get("subnets"))
                                      .get((String)params.get("reportNetwork")));

                sqlQuery = new StringBuffer("select s_ip,count(s_ip) as counter from webfilter where status=1 and ((s_ip > ")
                    .append(subnet.getNetwork()).append(" and s_ip < ")
                    .append(subnet.getBroadcast()).append(") or ");
                sqlQuery.append("(t_ip > ").append(subnet.getNetwork())
                    .append(" and t_ip < ").append(subnet.getBroadcast())
                    .append(")) and ");
            }
            sqlQuery.append("timestamp > ? and timestamp < ? ");
            sqlQuery.append("group by s_ip ");
            sqlQuery.append("order by counter desc");

            PreparedStatement statement = dbConnection.prepareStatement(sqlQuery.toString());
            statement.setString(1, reportPeriod[0]);
            statement.setString(2, reportPeriod[1]);
            ResultSet resultSet = statement.executeQuery();

            while(resultSet.next())
            {

                // Addresses past the first topCount only add to others.
                if(count < topCount)
                {
                    // add data to chart dataset
                    dataset.setValue(resultSet.getLong(2), IpNetmask.intToIp(resultSet.getInt(1)), "");

                    // add data to table vector
                    Vector row = new Vector();

                    row.add(new Integer(count+1));
                    // Uses the same intToIp conversion as the active-host report, so series keys
                    // and table cells agree.
                    row.add(IpNetmask.intToIp(resultSet.getInt(1)));
                    row.add(counterLabelFormatter.format(resultSet.getLong(2)));
                    row.add(new Long(resultSet.getLong(2)));
                    tableData.add(row);

                }
                else
                {
                    others = others + resultSet.getInt(2);
                }
                total = total + resultSet.getLong(2);

                // increment record count
                count++;
            }

            // close statement
            statement.close();
        }
        catch(Exception exception)
        {
            // Logged only; partial results still produce a report.
            logger.error("Error while querying most policy violated internal host!");
        }

        // calculate percent and update table vector
        for(int i = 0; i < tableData.size(); i++)
        {
            Vector row = (Vector)tableData.get(i);

            // calculate percent
            float percent = ((Long)row.get(3)).longValue() / (float)total * 100;

            // save percent to vector
            row.setElementAt(new StringBuffer(percentLabelFormatter.format(percent)).append("%").toString(), 3);
        }

        // add others row to table data vector
        Vector row = new Vector();
        row.add(messages.getString("UI3019"));
        row.add("");
        row.add(counterLabelFormatter.format(others));
        if(others == 0)
        {
            row.add("n/a");
        }
        else
        {
            // Example: 15 others out of a total of 60 gives 15 / 60 * 100 = 25, shown as '25%'.
            row.add(new StringBuffer(percentLabelFormatter.format(others / (float)total * 100)).append("%").toString());
        }
        tableData.add(row);

        // add total to the last row of table vector
        row = new Vector();
        row.add(messages.getString("UI3020"));
        row.add("");
        row.add(counterLabelFormatter.format(total));
        row.add("100%");
        tableData.add(row);


        progressBar.setValue(50);


        // creates chart tooltip
        StandardCategoryToolTipGenerator categoryToolTip = new StandardCategoryToolTipGenerator(){
                public final String generateToolTip(CategoryDataset categoryDataset,
                                                    int rowIndex,
                                                    int columnIndex){
                    return (String)categoryDataset.getRowKey(rowIndex);
                }
            };

        // create chart
        JFreeChart chart = ChartFactory.createBarChart3D(new StringBuffer("Top ")
                               .append(topCount).append(" ")
                               .append(messages.getString("UI8020")).toString(),
                                                         messages.getString("UI8007"),
                                                         messages.getString("UI8003"),
                                                         dataset,
                                                         PlotOrientation.VERTICAL,
                                                         false,
                                                         true,
                                                         false);


        chart.getCategoryPlot().getRenderer().setToolTipGenerator(categoryToolTip);


        // create chart panel
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(panelWidth - 50, 300));


        // create table panel
        // table column headers
        Vector columnHeaders = new Vector();
        columnHeaders.add("#");
        columnHeaders.add(messages.getString("UI8007"));
        columnHeaders.add(messages.getString("UI8003"));
        columnHeaders.add(messages.getString("UI8004"));

        JTable reportTable = new JTable(new DefaultTableModel(){
                public final boolean isCellEditable(int x, int y){
                    return false;
                }})
        {
            public final javax.swing.table.TableCellRenderer getCellRenderer(int row, int column)
            {
                DefaultTableCellRenderer renderer =
                    (DefaultTableCellRenderer)super.getCellRenderer(row, column);
                DefaultTableCellRenderer rowRenderer = renderer;

                // Odd ranked rows are shaded, and the two summary rows at the bottom are not.
                if((row % 2) == 1 & row < getRowCount() -2)
                {

                    rowRenderer.setBackground(new Color(197, 197, 229));
                }
                else
                {
                    rowRenderer.setBackground(getBackground());
                }
                if( column == 0 |
                    column == 2 |
                    column == 3 )
                {
                    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                else
                {
                    renderer.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return(renderer);
            }};

        ((DefaultTableModel)reportTable.getModel()).setDataVector(tableData, columnHeaders);
        int tableHeight = reportTable.getRowHeight() * reportTable.getRowCount();

        reportTable.setPreferredScrollableViewportSize(new Dimension(panelWidth - 50, tableHeight));

        
        // set column width
        int[] columnWidth = {  50, 300, 150, 200 };

        for(int i = 0; i < columnWidth.length; i++)
        {
            reportTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidth[i]);
        }

        // create table scroll pane
        JScrollPane tablePanel = new JScrollPane(reportTable);


        // assemble final report
        // remove saved status
        reportPanel.removeAll();


        // print table describing query condition
        JLabel headLabel = new JLabel();
        headLabel.setText(new StringBuffer("<html><b>")
                              .append(messages.getString("UI3033"))
                              .append(":</b> ").append(reportPeriod[0])
                              .append(" ~ ").append(reportPeriod[1]).append("<br>")
                              .append("<b>")
                              .append(messages.getString("UI3034"))
                              .append(":</b> ").append((String)params.get("reportNetwork"))
                              .append("</html>").toString());
        headLabel.setPreferredSize(new Dimension(panelWidth - 20, 50));


        JPanel printPanel = new JPanel();
        // Same height rule: 350 for label and chart, then the table height, then 50 more.
        printPanel.setPreferredSize(new Dimension(panelWidth - 20, 350 + tableHeight + 50));
        printPanel.add(headLabel);
        printPanel.add(chartPanel);
        printPanel.add(tablePanel);

        JScrollPane reportScroll = new JScrollPane(printPanel);
        reportScroll.setPreferredSize(new Dimension(panelWidth, panelHeight));

        reportPanel.add(reportScroll);
        reportPanel.validate();

        // store panel for printing
        Hashtable printPanels = (Hashtable)params.get("prints");
        // Registers this build's printable panel under the UI8019 string.
        printPanels.put(messages.getString("UI8019"), printPanel);

        // email notify
        if(LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") &
           ((Boolean)params.get("emailnotify")).booleanValue() == true)
        {

            Calendar now = Calendar.getInstance();
            Calendar emailNext;

            Hashtable emailTimer = (Hashtable)params.get("emailtimer");

            // Uses its own timer entry, independent of the other reports' send times.
            if(!emailTimer.containsKey(messages.getString("UI8019")))
            {
                Date next = null;

                try
                {
                    next = dateTimeFormat.parse(new StringBuffer(dateFormat.format(now.getTime()))
                                                    .append(" ")
                                                    .append((String)params.get("emailsched"))
                                                    .toString());
                }
                catch(Exception exception)
                {
                    logger.error("Error parsing email notify time!");
                    return;
                }
                emailNext = Calendar.getInstance();
                emailNext.setTime(next);

                if(emailNext.before(now))
                {
                    emailNext.add(Calendar.DAY_OF_MONTH, 1);
                }

                emailTimer.put(messages.getString("UI8019"), emailNext);
            }
            else
            {
                // retrieve next email time from hashtable
                emailNext = (Calendar)emailTimer.get(messages.getString("UI8019"));
            }

            // Mails only after this report's own scheduled time has passed.
            if(now.after(emailNext))
            {
                // save chart image
                File chartImage = null;

                try
                {
                    // Its own file name, so it never collides with another report's image.
                    chartImage = new File("img8019.jpg");
                    ChartUtilities.saveChartAsJPEG(chartImage, chart, panelWidth - 50, 300);
                }
                catch(Exception exception)
                {
                    logger.error("Error creating image file for email notify!");
                }


                StringBuffer htmlMessage = new StringBuffer();

                htmlMessage.append("<html><body><table>")
                    .append(new StringBuffer("<tr><td><b>")
                                .append(messages.getString("UI3033"))
                                .append(":</b> ").append(reportPeriod[0])
                                .append(" ~ ").append(reportPeriod[1]).append("<br>")
                                .append("<b>")
                                .append(messages.getString("UI3034"))
                                .append(":</b> ").append((String)params.get("reportNetwork"))
                                .append("</td></tr>").toString())
                    .append("<tr><td>")
                    .append("<img src=\"cid:inline1\">")
                    .append("</td></tr>")
                    .append("<tr><td>")
                    .append("<table border=1 width=100%>")
                    .append(new StringBuffer("<tr><th>#</th><th>")
                                .append(messages.getString("UI8007"))
                                .append("</th>")
                                .append("<th>")
                                .append(messages.getString("UI8003"))
                                .append("</th><th>")
                                .append(messages.getString("UI8004"))
                                .append("</th></tr>").toString());

                        for(int i = 0; i < tableData.size(); i++)
                        {
                            row = (Vector)tableData.get(i);
                            htmlMessage.append(new StringBuffer("<tr>")
                                                   .append("<td align=right>")
                                                   .append(row.get(0))
                                                   .append("</td><td>")
                                                   .append(row.get(1))
                                                   .append("</td>")
                                                   .append("<td align=right>")
                                                   .append(row.get(2))
                                                   .append("</td><td align=right>")
                                                   .append(row.get(3))
                                                   .append("</td>")
                                                   .append("</tr>").toString());
                        }

                        htmlMessage.append("</table></td></tr>");
                        htmlMessage.append("</table></body></html>");

                        // send email
                        Mailer.sendMail((String)params.get("emailsmtp"),
                                        (String)params.get("emailrcpt"),
                                        messages.getString("UI8019"),
                                        htmlMessage.toString(),
                                        chartImage);

                        // delete chart image
                        chartImage.delete();

                        // update next check-in time
                        emailNext.add(Calendar.DAY_OF_MONTH, 1);
                        // The next send for this report is one day later at the same clock time.
                        emailTimer.put(messages.getString("UI8019"), emailNext);

            }
        }
    }


    /**
     * Lists individual webfilter rows, newest first, for the period and network, with no chart and
     * no email. It writes the panel and the printable panel keyed by the UI8008 string. At most
     * reportDetailMax rows are shown, and a query failure keeps the rows read so far.
     */
    private void buildDetailReport()
    {

        Hashtable reports = (Hashtable)params.get("reports");

        // display status while building report
        JPanel reportPanel = (JPanel)reports.get(messages.getString("UI8008"));
        // Shows the same busy state as the grouped reports while the query runs.
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel status = new JLabel(messages.getString("UI3001"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        reportPanel.add(status);
        reportPanel.add(progressBar);
        reportPanel.validate();


        // build report

        // report counters
        int count = 0;


        // status cache
        Hashtable statusCache = new Hashtable();
        // Maps the two status codes to localized labels. A status other than 1 or 2 finds no
        // entry, and its cell renders empty.
        statusCache.put(new Integer(1), messages.getString("UI8015"));
        statusCache.put(new Integer(2), messages.getString("UI8016"));
        
        // table headers
        Vector headers = new Vector();
        // Data rows follow the order timestamp, source address, port, hostname, url, status, so
        // these six headers must stay in that order.
        headers.add(messages.getString("UI8009"));
        headers.add(messages.getString("UI8010"));
        headers.add(messages.getString("UI8011"));
        headers.add(messages.getString("UI8012"));
        headers.add(messages.getString("UI8013"));
        headers.add(messages.getString("UI8014"));

        Vector tableData = new Vector();

        
        // Drops a fractional-seconds suffix: a value of the form 'yyyy-MM-dd HH:mm:ss.S' keeps
        // only the part before the dot.
        Pattern connDatePattern = 
            Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
        Matcher matcher;

        // retrive max rows from hashtable
        int reportDetailMax = ((Integer)params.get("reportDetailMax")).intValue();
        
        // reportDetailMax is read before the try, so a missing entry throws out of the builder
        // instead of being logged.
        try
        {
            // query database
            StringBuffer sqlQuery;

            // Uses the same network and period filter as the grouped reports, but with no status
            // condition, so rows of both status values appear.
            if(((String)params.get("reportNetwork")).equals("ALL"))
            {
                // network = all
                sqlQuery = new StringBuffer("select timestamp,s_ip,s_port,hostname,url,status from webfilter where (")
                    .append(sourceSubnetFilter()).append(" or ")
                    .append(destinationSubnetFilter()).append(") and ");
            }
            else
            {
                // network is selected
                IpNetmask subnet =
                    new IpNetmask((String)((Hashtable)params.get("subnets"))
                                      .get((String)params.get("reportNetwork")));

                sqlQuery = new StringBuffer("select timestamp,s_ip,s_port,hostname,url,status from webfilter where ((s_ip > ")
                    .append(subnet.getNetwork()).append(" and s_ip < ")
                    .append(subnet.getBroadcast()).append(") or ");
                sqlQuery.append("(t_ip > ").append(subnet.getNetwork())
                    .append(" and t_ip < ").append(subnet.getBroadcast())
                    .append(")) and ");
            }
            sqlQuery.append("timestamp > ? and timestamp < ? ");
            // Newest rows first, so the cap below keeps the most recent rows.
            sqlQuery.append("order by timestamp desc");

            PreparedStatement statement = dbConnection.prepareStatement(sqlQuery.toString());
            statement.setString(1, reportPeriod[0]);
            statement.setString(2, reportPeriod[1]);
            ResultSet resultSet = statement.executeQuery();

            // Stops after reportDetailMax rows. For example, with a cap of 500 and 2,000 matching
            // rows, only the newest 500 are shown.
            while(resultSet.next() & count < reportDetailMax)
            {

                Vector row = new Vector();

                
                // matches() requires the whole string to fit the pattern, so any other timestamp
                // text falls back to the raw value.
                matcher = connDatePattern.matcher(resultSet.getString(1));
                if(matcher.matches())
                {
                    row.add(matcher.group(1));
                }
                else
                {
                    row.add(resultSet.getString(1));
                }
                // The source address is converted to text, just as in the ranked address reports.
                row.add(IpNetmask.intToIp(resultSet.getInt(2)));
                // The port is kept as an Integer; the renderer right-aligns column 2.
                row.add(new Integer(resultSet.getInt(3)));
                row.add(resultSet.getString(4));
                row.add(resultSet.getString(5));
                // Looked up by the status code read as an int; unknown codes yield null.
                row.add((String)statusCache.get(new Integer(resultSet.getInt(6))));

                // store results in a table
                tableData.add(row);

                // increment count
                count++;

            }

            statement.close();
        }
        catch(Exception exception)
        {
            // Only the message is logged; rows already added are still shown.
            logger.error("Error while querying webfilter details!");
        }

        // Read-only like the summary tables. It also shows hostname and url in a tooltip, so long
        // values can be read in full.
        JTable table = new JTable(new DefaultTableModel(){
                public final boolean isCellEditable(int x, int y){
                    return false;
                }})
        {
            public final String getToolTipText(MouseEvent mouseEvent)
            {
                Point point = mouseEvent.getPoint();
                int row = rowAtPoint(point);
                int column = columnAtPoint(point);
                // convertColumnIndexToModel maps the visual column back to the model, so the
                // tooltip still picks hostname or url after the user drags columns around.
                int actualColumn = convertColumnIndexToModel(column);

                // Model columns 3 and 4 are hostname and url. Every other column returns null,
                // which means no tooltip.
                if(actualColumn == 3 | actualColumn == 4)
                {
                    return (String)getModel().getValueAt(row, actualColumn);
                }
                else
                {
                    return null;
                }

            }

            public final javax.swing.table.TableCellRenderer getCellRenderer(int row, int column)
            {
                DefaultTableCellRenderer renderer =
                    (DefaultTableCellRenderer)super.getCellRenderer(row, column);
                DefaultTableCellRenderer rowRenderer = renderer;

                // There are no summary rows here, so every odd row is shaded.
                if((row % 2) == 1 & row < getRowCount())
                {

                    rowRenderer.setBackground(new Color(197, 197, 229));
                }
                else
                {
                    rowRenderer.setBackground(getBackground());
                }
                // Only the port column is right-aligned; the shared renderer is reset to left for
                // every other cell.
                if( column == 2 )
                {
                    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                else
                {
                    renderer.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return(renderer);
            }};

        
        ((DefaultTableModel)table.getModel()).setDataVector(tableData, headers);

        int rowHeight = table.getRowHeight();
        int rowCount = table.getRowCount();
        // The viewport height covers all rows, e.g. 500 rows at 16 pixels is 8,000, leaving
        // scrolling to the outer pane.
        int tableHeight = rowHeight * rowCount;
        table.setPreferredScrollableViewportSize(new Dimension(panelWidth - 50, tableHeight));

        // Preferred widths for the six columns in order; they sum to 705 against the 690-pixel
        // viewport width set above.
        int[] c = { 150, 115, 70, 160, 160, 50 };
        for(int i = 0; i < c.length; i++)
        {
            table.getColumnModel().getColumn(i).setPreferredWidth(c[i]);
        }
        
        JScrollPane tableScroll = new JScrollPane(table);
        
        // retrieve print panel
        Hashtable printPanels = (Hashtable)params.get("prints");

        // remove saved status
        reportPanel.removeAll();

        // print table describing query condition
        
        JLabel headLabel = new JLabel();
        headLabel.setText(new StringBuffer("<html><b>")
                              .append(messages.getString("UI3033"))
                              .append(":</b> ").append(reportPeriod[0])
                              .append(" ~ ").append(reportPeriod[1]).append("<br>")
                              .append("<b>")
                              .append(messages.getString("UI3034"))
                              .append(":</b> ").append((String)params.get("reportNetwork"))
                              .append("</html>").toString());
        headLabel.setPreferredSize(new Dimension(panelWidth - 20, 50));

        JPanel printPanel = new JPanel();
        // There is no chart here, so the height is 50 for the label, then the table height, then
        // 50 more.
        printPanel.setPreferredSize(new Dimension(panelWidth - 20, 50 + tableHeight + 50));
        printPanel.add(headLabel);
        printPanel.add(tableScroll);

        JScrollPane reportScroll = new JScrollPane(printPanel);
        reportScroll.setPreferredSize(new Dimension(panelWidth, panelHeight));

        reportPanel.add(reportScroll);
        // The finished scroll pane replaces the status label and progress bar removed just above.
        reportPanel.validate();

        // store panel for printing
        printPanels.put(messages.getString("UI8008"), printPanel);

    }


}
