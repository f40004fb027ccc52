/*
 * Builds three spam reports from the spam table each time an observed object notifies it: a
 * summary by spam type, a summary by source address, and a capped list of individual records. Each
 * report is laid out as a Swing panel. update copies the reporting period and row limit from the
 * shared config table, then runs the three builders in turn. Each builder selects records within
 * that period whose source or target address falls in the chosen subnet, or in any configured
 * subnet. Each builder stores its finished panel in the config's prints table; the two summaries
 * also draw a pie chart, can export to PDF and can mail themselves on a daily schedule.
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

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;

/**
 * update is the only public entry point. The private builders share the config table and the
 * fields below, and they rely on update having filled reportRange and reportTop first.
 */
public final class SpamReportBuilder implements Observer 
    {
    /**
     * Shared settings table. Besides the keys read in the constructor, the builders read reports,
     * prints, subnets, reportNetwork, emailtimer and the email keys from it on every run, so
     * values changed elsewhere are picked up on the next update.
     */
    Hashtable config;
    /**
     * Number of grouped rows shown one by one in each summary; the rest are folded into the others
     * line. Refreshed from reportTop on every update.
     */
    int reportTop;
    /**
     * Start and stop of the period, in that order. They are bound as text to the two timestamp
     * placeholders of every query, and the strict comparisons exclude both ends.
     */
    String[] reportRange;
    /**
     * Turns stored type and status codes into display labels through lookupKey, with the spam_type
     * and spam_status groups.
     */
    PredefinedCatalog lookup;
    Connection connection;
    ResourceBundle messages;
    Logger logger;
    /**
     * Re-entry guard. It stays set while update runs the builders, so a notification that arrives
     * meanwhile is logged and dropped instead of starting a second run.
     */
    boolean updating;
    /**
     * Base layout size. The table viewport, the criteria label and the center panel widths are
     * derived from panelWidth (minus 50 or 20), and the outer scroll pane uses both values.
     */
    int panelWidth=740;
    int panelHeight=555;
    /**
     * dayFormat yields today's date part and dateTimeFormat parses it joined with the emailsched
     * time, so emailsched has to be in HH:mm:ss form.
     */
    SimpleDateFormat dayFormat;
    SimpleDateFormat dateTimeFormat;
    
    /**
     * Takes its logger appender, i18n bundle, JDBC connection and lookup catalog from the config
     * keys logger, i18n, dbc and lookup. A value of another type fails here with a
     * ClassCastException. LicenseVerifier.verifyCertificate is called before any of this.
     */
    public SpamReportBuilder(Hashtable reportConfig)
        {
        LicenseVerifier.verifyCertificate();
        updating=false;
        config=reportConfig;
        logger=Logger.getLogger("Spam");
        logger.addAppender((FileAppender)config.get("logger"));
        messages=(ResourceBundle)config.get("i18n");
        connection=(Connection)config.get("dbc");
        lookup=(PredefinedCatalog)config.get("lookup");
        reportRange=new String[2];
        dayFormat=new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

    /**
     * Re-reads reportStart, reportStop and reportTop on every notification, so callers change the
     * period by editing the config before notifying. reportTop must be an Integer. Both arguments
     * are ignored.
     */
    public final void update(Observable obs,Object obj)
        {
        LicenseVerifier.verifyCertificate();
        reportRange[0]=(String)config.get("reportStart");
        reportRange[1]=(String)config.get("reportStop");
        reportTop=((Integer)config.get("reportTop")).intValue();
        if (!updating)
            {
            updating=true;
            try
                {
                // The builders run in this fixed order. A RuntimeException from one skips the rest
                // for this round, while query errors are caught and logged inside each builder, so
                // the later builders still run.
                buildSpamTypeReport();
                buildSourceReport();
                buildDetailReport();
                }
            catch (RuntimeException exception)
                {
                logger.error("Report update error!", exception);
                }
            finally
                {
                // Cleared in finally so that a failed run does not block every later update.
                updating=false;
                }
            }
        else logger.warn("Got update notify while still updating!");
        }

    /**
     * Builds an OR of range tests on s_ip, one per configured subnet except the ALL entry, with
     * IpNetmask's network and broadcast values as exclusive bounds. With subnets A and B it yields
     * "( s_ip > netA and s_ip < bcastA ) or ( s_ip > netB and s_ip < bcastB )", in the Hashtable's
     * enumeration order. The bounds go into the SQL text as numbers.
     */
    private String sourceSubnetFilter()
        {
        StringBuffer ret=new StringBuffer();
        Vector tmp=new Vector();
        Hashtable subnets=(Hashtable)config.get("subnets");
        Enumeration ids=subnets.keys();
        while (ids.hasMoreElements())
            {
            String id=(String)ids.nextElement();
            if (!id.equals("ALL"))
                {
                String tmpNet=(String)subnets.get(id);
                IpNetmask netmask=new IpNetmask(tmpNet);
                tmp.add(new StringBuffer("( s_ip > ").append(netmask.getNetwork())
                    .append(" and s_ip < ").append(netmask.getBroadcast()).append(" )")
                    .toString());
                }
            }
        // Joins the collected tests with " or ", placing the separator after every test except the
        // last.
        for (int i=0;i<tmp.size();i++)
            {
            if (i!=tmp.size()-1) 
                ret.append(new StringBuffer((String)tmp.get(i)).append(" or ").toString());
            else ret.append((String)tmp.get(i));
            }
        return ret.toString();
        }

    /**
     * Same as sourceSubnetFilter but tests the target column t_ip. The builders OR the two
     * filters, so a record matches when either end lies in a configured subnet.
     */
    private String destSubnetFilter()
        {
        StringBuffer ret=new StringBuffer();
        Vector tmp=new Vector();
        Hashtable subnets=(Hashtable)config.get("subnets");
        Enumeration ids=subnets.keys();
        while (ids.hasMoreElements())
            {
            String id=(String)ids.nextElement();
            if (!id.equals("ALL"))
                {
                String tmpNet=(String)subnets.get(id);
                IpNetmask netmask=new IpNetmask(tmpNet);
                tmp.add(new StringBuffer("( t_ip > ").append(netmask.getNetwork())
                    .append(" and t_ip < ").append(netmask.getBroadcast()).append(" )")
                    .toString());
                }
            }
        for (int i=0;i<tmp.size();i++)
            {
            if (i!=tmp.size()-1) ret.append(new StringBuffer((String)tmp.get(i)).append(" or ").toString());
            else ret.append((String)tmp.get(i));
            }
        return ret.toString();
        }

    /**
     * Fills the panel registered under the UI7001 title with a criteria label, a pie chart of
     * counts by spam type, and a ranked table of type and status pairs. The steps run in order:
     * wait view, query and tally, shares and summary rows, chart and table, final layout, then
     * print registration, optional PDF export and optional mail.
     */
    private void buildSpamTypeReport()
        {
        Hashtable reports=(Hashtable)config.get("reports");
        JPanel reportPanel=(JPanel)reports.get(messages.getString("UI7001"));
        // Clears the previous report and shows a wait label and progress bar until the final
        // layout below replaces them.
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel txtWait=new JLabel(messages.getString("UI3001"));
        JProgressBar pgbReport=new JProgressBar();
        pgbReport.setIndeterminate(true);
        reportPanel.add(txtWait);
        reportPanel.add(pgbReport);
        reportPanel.validate();

        DecimalFormat intFormat=new DecimalFormat("#,###,###");
        DecimalFormat decimalFormat=new DecimalFormat("#,###,###.##");
        // Table columns are rank, type, status, formatted count and share. Column 4 first holds
        // the raw count and becomes the share text once the grand total is known.
        Vector header=new Vector();
        header.add("#");
        header.add(messages.getString("UI3022"));
        header.add(messages.getString("UI4003"));
        header.add(messages.getString("UI3024"));
        header.add(messages.getString("UI3037"));
        Vector data=new Vector();
        // i counts every grouped row read, sum totals all counts, and others totals the counts of
        // rows beyond reportTop.
        int i=0;
        long sum=0;
        long others=0;
        DefaultPieDataset dataset=new DefaultPieDataset();

        try
            {
            StringBuffer query;
            // For ALL, a record matches when either address lies in any configured subnet.
            // Otherwise only the subnet named by reportNetwork is looked up in the subnets table
            // and tested on both address columns.
            if (((String)config.get("reportNetwork")).equals("ALL"))
                {
                query=new StringBuffer("select type,count(type) as counter,status from spam where (")
                    .append(sourceSubnetFilter())
                    .append(" or ")
                    .append(destSubnetFilter())
                    .append(") and ");
                }
            else
                {
                IpNetmask netmask=new IpNetmask((String)((Hashtable)config.get("subnets")).get((String)config.get("reportNetwork")));
                query=new StringBuffer("select type,count(type) as counter,status from spam where ((s_ip > ")
                    .append(netmask.getNetwork())
                    .append(" and s_ip < ")
                    .append(netmask.getBroadcast())
                    .append(") or ")
                    .append("(t_ip > ")
                    .append(netmask.getNetwork())
                    .append(" and t_ip < ")
                    .append(netmask.getBroadcast())
                    .append(")) and ");
                }
            // Grouping by type and status gives one row per pair, and sorting by count descending
            // makes the first reportTop rows the largest ones.
            String sqlquery=query.append("timestamp > ? and timestamp < ? ")
                .append("group by type,status ")
                .append("order by counter desc")
                .toString();

            PreparedStatement svcsth=connection.prepareStatement(sqlquery);
            svcsth.setString(1,reportRange[0]);
            svcsth.setString(2,reportRange[1]);
            ResultSet svcrs=svcsth.executeQuery();

            while (svcrs.next())
                {
                // Only the first reportTop rows become table rows and chart slices, but every row
                // adds to sum. With reportTop 5 and eight result rows, rows six to eight go into
                // others.
                if (i<reportTop)
                    {
                    Vector row=new Vector();
                    // The chart key is the looked-up type label. A type listed under several
                    // statuses adds up its rows in one slice.
                    String slice=lookup.lookupKey("spam_type",svcrs.getString(1));
                    dataset.setValue(slice,new Integer(svcrs.getInt(2)+(dataset.getIndex(slice)<0 ? 0 : dataset.getValue(slice).intValue())));
                    row.add(new Integer(i+1));
                    row.add(lookup.lookupKey("spam_type",svcrs.getString(1)));
                    row.add(lookup.lookupKey("spam_status",svcrs.getString(3)));
                    row.add(intFormat.format(svcrs.getInt(2)));
                    // Raw count kept as an Integer so that the share can be computed after the
                    // loop.
                    row.add(new Integer(svcrs.getInt(2)));
                    data.add(row);
                    }
                else others+=svcrs.getInt(2);
                sum+=svcrs.getInt(2);
                i++;
                }

            svcsth.close();
            }
        catch (Exception err)
            {
            // The exception itself is not logged. The report still renders with whatever rows were
            // read before the failure.
            logger.error("Error while querying service spam summary!");
            }
        // Replaces the raw count with its share of sum, shown with at most two decimals. A count
        // of 50 out of a sum of 200 gives 50/200*100 = 25.0, shown as 25%.
        for (i=0;i<data.size();i++)
            {
            Vector row=(Vector)data.get(i);
            float percentage=(float)((Integer)row.get(4)).intValue()/sum*100;
            row.setElementAt(new StringBuffer(String.valueOf(decimalFormat.format(percentage))).append("%").toString(),4);
            }
        // The others row shows n/a when nothing was folded in; otherwise it shows its share of
        // sum. The total row always reads 100%. These two rows are always last, which the renderer
        // depends on.
        Vector subTotal=new Vector();
        subTotal.add(messages.getString("UI3019"));
        subTotal.add("");
        subTotal.add("");
        subTotal.add(intFormat.format(others));
        if (others==0) subTotal.add("n/a");
        else subTotal.add(new StringBuffer(String.valueOf(decimalFormat.format((float)others/(float)sum*100))).append("%").toString());
        data.add(subTotal);
        Vector total=new Vector();
        total.add(messages.getString("UI3020"));
        total.add("");
        total.add("");
        total.add(intFormat.format(sum));
        total.add("100%");
        data.add(total);
        pgbReport.setValue(50);

        JLabel imgChart=new JLabel();
        imgChart.setPreferredSize(new Dimension(600,300));
        // Pie chart with tooltips but without legend or URLs. It is rendered once into a 600x300
        // image, so the label shows a static picture.
        JFreeChart chart=ChartFactory.createPieChart3D(messages.getString("UI7002"),dataset,false,true,false);
        BufferedImage chartImage=chart.createBufferedImage(600,300);
        imgChart.setIcon(new ImageIcon(chartImage));

        // The model refuses every edit; the JTable subclass only changes how cells are rendered.
        JTable table=new JTable(new DefaultTableModel()
            {
            public final boolean isCellEditable(int rowIndex,int vColIndex) 
                {
                return false;
                }
            })
            {
            public final TableCellRenderer getCellRenderer(int row,int col)
                {
                DefaultTableCellRenderer cellRenderer=(DefaultTableCellRenderer)super.getCellRenderer(row,col);
                // Stripes odd rows but leaves the last two rows, others and total, plain. With
                // five ranked rows plus the two summary rows, rows 1 and 3 are shaded and rows 5
                // and 6 are not. The shared default renderer is reused, so its background and
                // alignment are reset on every call.
                if (row%2==1&row<getRowCount()-2) cellRenderer.setBackground(new Color(197,197,229));
                else cellRenderer.setBackground(getBackground());
                // Rank, status, count and share are right-aligned; only the type column is
                // left-aligned.
                if (col==0|col==2|col==3|col==4) cellRenderer.setHorizontalAlignment(cellRenderer.RIGHT);
                else cellRenderer.setHorizontalAlignment(cellRenderer.LEFT);
                return cellRenderer;
                }
            };
        ((DefaultTableModel)table.getModel()).setDataVector(data,header);
        // The viewport height is row height times row count, so the whole table shows without an
        // inner scroll bar; the outer scroll pane handles overflow.
        table.setPreferredScrollableViewportSize(new Dimension(panelWidth-50,table.getRowHeight()*table.getRowCount()));
        // Preferred widths for the five columns, in header order.
        int[] colSize={100,300,100,100,100};
        for (i=0;i<colSize.length;i++) table.getColumnModel().getColumn(i).setPreferredWidth(colSize[i]);
        JScrollPane scrollTable=new JScrollPane(table);

        // Drops the wait label and progress bar before adding the finished layout.
        reportPanel.removeAll();
        JLabel txtCriteria=new JLabel();
        txtCriteria.setText(new StringBuffer("<html><b>").append(messages.getString("UI3033")).append(":</b> ")
            .append(reportRange[0]).append(" ~ ").append(reportRange[1])
            .append("<br>")
            .append("<b>").append(messages.getString("UI3034")).append(":</b> ")
            .append((String)config.get("reportNetwork")).append("</html>")
            .toString());
        txtCriteria.setPreferredSize(new Dimension(panelWidth-20,50));
        JPanel centerPanel=new JPanel();
        // The height is 350 for the criteria label and chart, plus the table height, plus a 50
        // margin. With 7 rows at the default 16 pixels this is 350 + 112 + 50 = 512.
        centerPanel.setPreferredSize(new Dimension(panelWidth-20,350+(table.getRowHeight()*table.getRowCount())+50));
        centerPanel.add(txtCriteria);
        centerPanel.add(imgChart);
        centerPanel.add(scrollTable);
        JScrollPane scroll=new JScrollPane(centerPanel);
        scroll.setPreferredSize(new Dimension(panelWidth,panelHeight));
        reportPanel.add(scroll);
        reportPanel.validate();
        
        Hashtable prints=(Hashtable)config.get("prints");
        // The center panel, not its scroll pane, is stored under the report title, so the prints
        // table holds the full content rather than the visible part.
        prints.put(messages.getString("UI7001"),centerPanel);
        // Export to PDF if required
        if (config.containsKey("pdf"))
            {
            // The export target is the pdf directory from config joined with the report title.
            PdfExporter.exportToPdf(
                new StringBuffer(String.valueOf((String)config.get("pdf"))).append("/")
                .append(messages.getString("UI7001"))
                .toString(),
                centerPanel);
            }
        // Send e-mail notification if required
        if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE")&(((Boolean)config.get("emailnotify")).booleanValue()))
            {
            // This block runs only when the certificate's feature field is ENTERPRISE and
            // emailnotify is true. The single & evaluates both sides, so emailnotify must be
            // present as a Boolean even when the feature differs.
            Calendar now=Calendar.getInstance();
            // Calculate send time
            Hashtable timers=(Hashtable)config.get("emailtimer");
            Calendar nextTime=null;
            // On the first run there is no timer entry for this title, so the next send time is
            // today at the emailsched time, moved to tomorrow if already past. With emailsched
            // 08:00:00 and the current time 10:00, the first mail goes out tomorrow at 08:00.
            if (!timers.containsKey(messages.getString("UI7001")))
                {
                Date sendTime=null;
                try
                    {
                    StringBuffer parseTime=new StringBuffer(String.valueOf(dayFormat.format(now.getTime())));
                    parseTime.append(" ").append((String)config.get("emailsched"));
                    sendTime=dateTimeFormat.parse(parseTime.toString());
                    }
                catch (Exception err)
                    {
                    logger.error("Error parsing email notify time!");
                    // On an unparsable emailsched the method returns before storing a timer, so
                    // parsing is tried again on the next update.
                    return;
                    }
                nextTime=Calendar.getInstance();
                nextTime.setTime(sendTime);
                // If time calculated is previous than current time we create it for next day
                if (nextTime.before(now)) nextTime.add(Calendar.DATE,1);
                timers.put(messages.getString("UI7001"),nextTime);
                }
            else nextTime=(Calendar)timers.get(messages.getString("UI7001"));
            // If time to send notification then send it
            if (now.after(nextTime))
                {
                // Once the current time passes the stored time, the chart is written as a JPEG of
                // panelWidth-50 by 300 pixels in the working directory and mailed with an HTML
                // copy of the table.
                File nFile=null;
                try
                    {
                    nFile=new File("img7001.jpg");
                    ChartUtilities.saveChartAsJPEG(nFile,chart,panelWidth-50,300);
                    }
                catch (Exception err)
                    {
                    logger.error("Error creating image file for email notify!");
                    }
                StringBuffer emailBody=new StringBuffer();
                // The body repeats the criteria, refers to the chart as cid:inline1, and lists
                // every table row including others and total, so the mail matches the panel.
                emailBody.append(
                    new StringBuffer("<html><body><table><tr><td><b>").append(messages.getString("UI3033")).append(":</b> ")
                    .append(reportRange[0]).append(" ~ ").append(reportRange[1])
                    .append("<br>")
                    .append("<b>").append(messages.getString("UI3034")).append(":</b> ")
                    .append((String)config.get("reportNetwork")).append("</td></tr>")
                    .append("<tr><td>")
                    .append("<img src=\"cid:inline1\">")
                    .append("</td></tr>")
                    .append("<tr><td>")
                    .append("<table border=1 width=100%>")
                    .append("<tr><th>#</th><th>").append(messages.getString("UI3022")).append("</th>")
                    .append("<th>").append(messages.getString("UI4003")).append("</th><th>").append(messages.getString("UI3024")).append("</th>")
                    .append("<th>").append(messages.getString("UI3037")).append("</th></tr>")
                    .toString());
                for (int j=0;j<data.size();j++)
                    {
                    Vector row=(Vector)data.get(j);
                    emailBody.append(new StringBuffer("<tr><td align=right>")
                        .append(row.get(0)).append("</td><td align=center>")
                        .append(row.get(1)).append("</td>")
                        .append("<td align=center>").append(row.get(2)).append("</td><td align=right>")
                        .append(row.get(3)).append("</td>")
                        .append("<td align=right>").append(row.get(4)).append("</td></tr>")
                        .toString());
                    }
                emailBody.append("</table></td></tr></table></body></html>");
                // Uses the SMTP host and recipient from config, with the report title as subject
                // and the JPEG file as the last argument.
                Mailer.sendMail(
                    (String)config.get("emailsmtp"),
                    (String)config.get("emailrcpt"),
                    messages.getString("UI7001"),
                    emailBody.toString(),
                    nFile);
                // After sending, the image file is deleted and the timer advances one day from its
                // scheduled time rather than from now, keeping a fixed time of day. The same
                // Calendar object stays in the timers table.
                nFile.delete();
                nextTime.add(Calendar.DATE,1);
                timers.put(messages.getString("UI7001"),nextTime);
                }
            }
        }

    /**
     * Same steps as buildSpamTypeReport, but grouped by source address and status. It fills the
     * UI7006 panel, titles the chart UI7007 and writes the mail image to img7006.jpg.
     */
    private void buildSourceReport()
        {
        Hashtable reports=(Hashtable)config.get("reports");
        JPanel reportPanel=(JPanel)reports.get(messages.getString("UI7006"));
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel txtWait=new JLabel(messages.getString("UI3001"));
        JProgressBar pgbReport=new JProgressBar();
        pgbReport.setIndeterminate(true);
        reportPanel.add(txtWait);
        reportPanel.add(pgbReport);
        reportPanel.validate();

        DecimalFormat intFormat=new DecimalFormat("#,###,###");
        DecimalFormat decimalFormat=new DecimalFormat("#,###,###.##");
        Vector header=new Vector();
        header.add("#");
        header.add(messages.getString("UI3045"));
        header.add(messages.getString("UI4003"));
        header.add(messages.getString("UI3024"));
        header.add(messages.getString("UI3037"));
        Vector data=new Vector();
        int i=0;
        long sum=0;
        long others=0;
        DefaultPieDataset dataset=new DefaultPieDataset();

        try
            {
            StringBuffer query;
            // Subnet selection works exactly as in the type report: any configured subnet for ALL,
            // otherwise only the named one, on either address column.
            if (((String)config.get("reportNetwork")).equals("ALL"))
                {
                query=new StringBuffer("select s_ip,count(s_ip) as counter,status from spam where (")
                    .append(sourceSubnetFilter())
                    .append(" or ")
                    .append(destSubnetFilter())
                    .append(") and ");
                }
            else
                {
                IpNetmask netmask=new IpNetmask((String)((Hashtable)config.get("subnets")).get((String)config.get("reportNetwork")));
                query=new StringBuffer("select s_ip,count(s_ip) as counter,status from spam where ((s_ip > ")
                    .append(netmask.getNetwork())
                    .append(" and s_ip < ")
                    .append(netmask.getBroadcast())
                    .append(") or ")
                    .append("(t_ip > ")
                    .append(netmask.getNetwork())
                    .append(" and t_ip < ")
                    .append(netmask.getBroadcast())
                    .append(")) and ");
                }
            // One row per source address and status pair, largest counts first, so the first
            // reportTop rows are the top sources.
            String sqlquery=query.append("timestamp > ? and timestamp < ? ")
                .append("group by s_ip,status ")
                .append("order by counter desc")
                .toString();

            PreparedStatement svcsth=connection.prepareStatement(sqlquery);
            svcsth.setString(1,reportRange[0]);
            svcsth.setString(2,reportRange[1]);
            ResultSet svcrs=svcsth.executeQuery();

            while (svcrs.next())
                {
                // As in the type report, only the first reportTop rows are shown and charted, the
                // rest go into others, and every row counts toward sum.
                if (i<reportTop)
                    {
                    Vector row=new Vector();
                    // s_ip is stored as an int and shown in dotted form. One address can appear
                    // once per status, and its rows add up in one slice, as in the type report.
                    String slice=IpNetmask.intToIp(svcrs.getInt(1));
                    dataset.setValue(slice,new Integer(svcrs.getInt(2)+(dataset.getIndex(slice)<0 ? 0 : dataset.getValue(slice).intValue())));
                    row.add(new Integer(i+1));
                    row.add(IpNetmask.intToIp(svcrs.getInt(1)));
                    row.add(lookup.lookupKey("spam_status",svcrs.getString(3)));
                    row.add(intFormat.format(svcrs.getInt(2)));
                    row.add(new Integer(svcrs.getInt(2)));
                    data.add(row);
                    }
                else others+=svcrs.getInt(2);
                sum+=svcrs.getInt(2);
                i++;
                }

            svcsth.close();
            }
        catch (Exception err)
            {
            logger.error("Error while querying spam source summary!");
            }
        // Turns each raw count into its share of sum, as in the type report. A count of 30 out of
        // 120 becomes 25%.
        for (i=0;i<data.size();i++)
            {
            Vector row=(Vector)data.get(i);
            float percentage=(float)((Integer)row.get(4)).intValue()/sum*100;
            row.setElementAt(new StringBuffer(String.valueOf(decimalFormat.format(percentage))).append("%").toString(),4);
            }
        Vector subTotal=new Vector();
        subTotal.add(messages.getString("UI3019"));
        subTotal.add("");
        subTotal.add("");
        subTotal.add(intFormat.format(others));
        if (others==0) subTotal.add("n/a");
        else subTotal.add(new StringBuffer(String.valueOf(decimalFormat.format((float)others/(float)sum*100))).append("%").toString());
        data.add(subTotal);
        Vector total=new Vector();
        total.add(messages.getString("UI3020"));
        total.add("");
        total.add("");
        total.add(intFormat.format(sum));
        total.add("100%");
        data.add(total);
        pgbReport.setValue(50);

        JLabel imgChart=new JLabel();
        imgChart.setPreferredSize(new Dimension(600,300));
        JFreeChart chart=ChartFactory.createPieChart3D(messages.getString("UI7007"),dataset,false,true,false);
        BufferedImage chartImage=chart.createBufferedImage(600,300);
        imgChart.setIcon(new ImageIcon(chartImage));

        JTable table=new JTable(new DefaultTableModel()
            {
            public final boolean isCellEditable(int rowIndex,int vColIndex) 
                {
                return false;
                }
            })
            {
            public final TableCellRenderer getCellRenderer(int row,int col)
                {
                DefaultTableCellRenderer cellRenderer=(DefaultTableCellRenderer)super.getCellRenderer(row,col);
                // Same striping rule as the type report: the last two rows, others and total, stay
                // plain.
                if (row%2==1&row<getRowCount()-2) cellRenderer.setBackground(new Color(197,197,229));
                else cellRenderer.setBackground(getBackground());
                // The address column is left-aligned; rank, status, count and share are
                // right-aligned.
                if (col==0|col==2|col==3|col==4) cellRenderer.setHorizontalAlignment(cellRenderer.RIGHT);
                else cellRenderer.setHorizontalAlignment(cellRenderer.LEFT);
                return cellRenderer;
                }
            };
        ((DefaultTableModel)table.getModel()).setDataVector(data,header);
        table.setPreferredScrollableViewportSize(new Dimension(panelWidth-50,table.getRowHeight()*table.getRowCount()));
        int[] colSize={100,300,100,100,100};
        for (i=0;i<colSize.length;i++) table.getColumnModel().getColumn(i).setPreferredWidth(colSize[i]);
        JScrollPane scrollTable=new JScrollPane(table);

        reportPanel.removeAll();
        JLabel txtCriteria=new JLabel();
        txtCriteria.setText(new StringBuffer("<html><b>").append(messages.getString("UI3033")).append(":</b> ")
            .append(reportRange[0]).append(" ~ ").append(reportRange[1])
            .append("<br>")
            .append("<b>").append(messages.getString("UI3034")).append(":</b> ")
            .append((String)config.get("reportNetwork")).append("</html>")
            .toString());
        txtCriteria.setPreferredSize(new Dimension(panelWidth-20,50));
        JPanel centerPanel=new JPanel();
        // Same height rule as the type report: 350 for the label and chart, plus the table, plus
        // 50.
        centerPanel.setPreferredSize(new Dimension(panelWidth-20,350+(table.getRowHeight()*table.getRowCount())+50));
        centerPanel.add(txtCriteria);
        centerPanel.add(imgChart);
        centerPanel.add(scrollTable);
        JScrollPane scroll=new JScrollPane(centerPanel);
        scroll.setPreferredSize(new Dimension(panelWidth,panelHeight));
        reportPanel.add(scroll);
        reportPanel.validate();
        
        Hashtable prints=(Hashtable)config.get("prints");
        // Registered for printing under the UI7006 title, in a separate entry from the type
        // report.
        prints.put(messages.getString("UI7006"),centerPanel);
        // Export to PDF if required
        if (config.containsKey("pdf"))
            {
            PdfExporter.exportToPdf(
                new StringBuffer(String.valueOf((String)config.get("pdf"))).append("/")
                .append(messages.getString("UI7006"))
                .toString(),
                centerPanel);
            }
        // Send e-mail notification if required
        if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE")&(((Boolean)config.get("emailnotify")).booleanValue()))
            {
            Calendar now=Calendar.getInstance();
            // Calculate send time
            Hashtable timers=(Hashtable)config.get("emailtimer");
            Calendar nextTime=null;
            // The mail timer is keyed by this report's own title, so the two summaries keep
            // independent schedules in the shared emailtimer table.
            if (!timers.containsKey(messages.getString("UI7006")))
                {
                Date sendTime=null;
                try
                    {
                    StringBuffer parseTime=new StringBuffer(String.valueOf(dayFormat.format(now.getTime())));
                    parseTime.append(" ").append((String)config.get("emailsched"));
                    sendTime=dateTimeFormat.parse(parseTime.toString());
                    }
                catch (Exception err)
                    {
                    logger.error("Error parsing email notify time!");
                    return;
                    }
                nextTime=Calendar.getInstance();
                nextTime.setTime(sendTime);
                // If time calculated is previous than current time we create it for next day
                if (nextTime.before(now)) nextTime.add(Calendar.DATE,1);
                timers.put(messages.getString("UI7006"),nextTime);
                }
            else nextTime=(Calendar)timers.get(messages.getString("UI7006"));
            // If time to send notification then send it
            if (now.after(nextTime))
                {
                File nFile=null;
                try
                    {
                    nFile=new File("img7006.jpg");
                    ChartUtilities.saveChartAsJPEG(nFile,chart,panelWidth-50,300);
                    }
                catch (Exception err)
                    {
                    logger.error("Error creating image file for email notify!");
                    }
                StringBuffer emailBody=new StringBuffer();
                emailBody.append(
                    new StringBuffer("<html><body><table><tr><td><b>").append(messages.getString("UI3033")).append(":</b> ")
                    .append(reportRange[0]).append(" ~ ").append(reportRange[1])
                    .append("<br>")
                    .append("<b>").append(messages.getString("UI3034")).append(":</b> ")
                    .append((String)config.get("reportNetwork")).append("</td></tr>")
                    .append("<tr><td>")
                    .append("<img src=\"cid:inline1\">")
                    .append("</td></tr>")
                    .append("<tr><td>")
                    .append("<table border=1 width=100%>")
                    .append("<tr><th>#</th><th>").append(messages.getString("UI3045")).append("</th>")
                    .append("<th>").append(messages.getString("UI4003")).append("</th><th>").append(messages.getString("UI3024")).append("</th>")
                    .append("<th>").append(messages.getString("UI3037")).append("</th></tr>")
                    .toString());
                for (int j=0;j<data.size();j++)
                    {
                    Vector row=(Vector)data.get(j);
                    emailBody.append(new StringBuffer("<tr><td align=right>")
                        .append(row.get(0)).append("</td><td align=center>")
                        .append(row.get(1)).append("</td>")
                        .append("<td align=center>").append(row.get(2)).append("</td><td align=right>")
                        .append(row.get(3)).append("</td>")
                        .append("<td align=right>").append(row.get(4)).append("</td></tr>")
                        .toString());
                    }
                emailBody.append("</table></td></tr></table></body></html>");
                Mailer.sendMail(
                    (String)config.get("emailsmtp"),
                    (String)config.get("emailrcpt"),
                    messages.getString("UI7006"),
                    emailBody.toString(),
                    nFile);
                nFile.delete();
                // Moves this report's send time one day on, independently of the type report's
                // timer.
                nextTime.add(Calendar.DATE,1);
                timers.put(messages.getString("UI7006"),nextTime);
                }
            }
        }

    /**
     * Lists individual records newest first, capped at reportDetailMax rows, in the UI7003 panel.
     * There is no chart, no summary rows, no PDF export and no mail.
     */
    private void buildDetailReport()
        {
        Hashtable reports=(Hashtable)config.get("reports");
        JPanel reportPanel=(JPanel)reports.get(messages.getString("UI7003"));
        reportPanel.removeAll();
        reportPanel.repaint();
        JLabel txtWait=new JLabel(messages.getString("UI3001"));
        // Unlike the summaries, this bar is determinate from 0 to 100 with its value painted, and
        // it is set to 50 after the query.
        JProgressBar pgbReport=new JProgressBar(0,100);
        pgbReport.setValue(0);
        pgbReport.setStringPainted(true);
        reportPanel.add(txtWait);
        reportPanel.add(pgbReport);
        reportPanel.validate();

        int i=0;
        // Matches a date-time with a fractional seconds part and captures it without the fraction,
        // so text of the form yyyy-MM-dd HH:mm:ss.0 is shown as yyyy-MM-dd HH:mm:ss. Values
        // without a fraction are shown unchanged.
        Pattern datePattern=Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
        Vector data=new Vector();
        Vector header=new Vector();
        header.add(messages.getString("UI3044"));
        header.add(messages.getString("UI3022"));
        header.add(messages.getString("UI4003"));
        header.add(messages.getString("UI7004"));
        header.add(messages.getString("UI7005"));
        header.add(messages.getString("UI5007"));

        // reportDetailMax must be an Integer in config. It caps the rows read, not the rows the
        // query matches.
        int recMax=((Integer)config.get("reportDetailMax")).intValue();
        String sqlquery;
        // The query is built before the try block, with the same subnet selection as the
        // summaries, and sorted by timestamp descending.
        if (((String)config.get("reportNetwork")).equals("ALL"))
            {
            sqlquery=new StringBuffer("select timestamp,type,status,sender,rcpt,message from spam where (")
                .append(sourceSubnetFilter()).append(" or ")
                .append(destSubnetFilter())
                .append(") and ")
                .append("timestamp > ? and timestamp < ? ")
                .append("order by timestamp desc")
                .toString();
            }
        else
            {
            IpNetmask netmask=new IpNetmask((String)((Hashtable)config.get("subnets")).get((String)config.get("reportNetwork")));
            sqlquery=new StringBuffer("select timestamp,type,status,sender,rcpt,message from spam where ((s_ip > ")
                .append(netmask.getNetwork()).append(" and s_ip < ")
                .append(netmask.getBroadcast()).append(") or ")
                .append("(t_ip > ")
                .append(netmask.getNetwork()).append(" and t_ip < ")
                .append(netmask.getBroadcast()).append(")) and ")
                .append("timestamp > ? and timestamp < ? ")
                .append("order by timestamp desc")
                .toString();
            }

        try
            {
            PreparedStatement svcsth=connection.prepareStatement(sqlquery);
            svcsth.setString(1,reportRange[0]);
            svcsth.setString(2,reportRange[1]);
            ResultSet svcrs=svcsth.executeQuery();

            // Stops at the end of the results or after recMax rows, whichever comes first.
            while ((svcrs.next())&(i<recMax))
                {
                Vector rows=new Vector();
                Matcher match=datePattern.matcher(svcrs.getString(1));
                if (match.matches()) rows.add(match.group(1));
                else rows.add(svcrs.getString(1));
                // Type and status are shown as lookup labels; sender, recipient and message text
                // are shown as stored.
                rows.add(lookup.lookupKey("spam_type",svcrs.getString(2)));
                rows.add(lookup.lookupKey("spam_status",svcrs.getString(3)));
                rows.add(svcrs.getString(4));
                rows.add(svcrs.getString(5));
                rows.add(svcrs.getString(6));
                data.add(rows);
                i++;
                }
            svcsth.close();
            }
        catch (Exception err)
            {
            logger.error("Error while querying spam detail information!");
            }
        pgbReport.setValue(50);
 
        JTable table=new JTable(new DefaultTableModel()
            {
            public final boolean isCellEditable(int rowIndex,int vColIndex) 
                {
                return false;
                }
            }) 
            {
            // Shows the full text of the sender, recipient and message cells as a tooltip. The
            // view column is converted to its model index, so the check still holds if columns are
            // reordered. Any other column returns null, which means no tooltip.
            public final String getToolTipText(MouseEvent objEvent)
                {
                Point point=objEvent.getPoint();
                int row=rowAtPoint(point);
                int col=columnAtPoint(point);
                col=convertColumnIndexToModel(col);
                if (col==3|col==4|col==5) return (String)getModel().getValueAt(row,col);
                else return null;
                }

            public final TableCellRenderer getCellRenderer(int row,int col)
                {
                DefaultTableCellRenderer cellRenderer = (DefaultTableCellRenderer)super.getCellRenderer(row,col);
 
                // Shades every odd row. This table has no summary rows, so no rows are left out of
                // the striping.
                if (row%2==1&row<getRowCount()) cellRenderer.setBackground(new Color(197,197,229));
                else cellRenderer.setBackground(getBackground());
 
                // Type and status are right-aligned; the timestamp and text columns are
                // left-aligned.
                if (col==1|col==2) cellRenderer.setHorizontalAlignment(cellRenderer.RIGHT);
                else cellRenderer.setHorizontalAlignment(cellRenderer.LEFT);
                return cellRenderer;
                }
            };
        ((DefaultTableModel)table.getModel()).setDataVector(data,header);
        table.setPreferredScrollableViewportSize(new Dimension(panelWidth-50,table.getRowHeight()*table.getRowCount()));
       
        // Preferred widths for the six columns, in header order.
        int[] colSize={150,80,80,115,115,160};
        for (i=0;i<colSize.length;i++) table.getColumnModel().getColumn(i).setPreferredWidth(colSize[i]);
        JScrollPane scrollTable=new JScrollPane(table);
        reportPanel.removeAll();
        JLabel txtCriteria=new JLabel();
        txtCriteria.setText(new StringBuffer("<html><b>").append(messages.getString("UI3033")).append(":</b> ")
            .append(reportRange[0]).append(" ~ ").append(reportRange[1])
            .append("<br>")
            .append("<b>").append(messages.getString("UI3034")).append(":</b> ")
            .append((String)config.get("reportNetwork")).append("</html>")
            .toString());
        txtCriteria.setPreferredSize(new Dimension(panelWidth-20,50));
        JPanel centerPanel=new JPanel();
        // The height is 50 for the criteria label, plus the table height, plus a 50 margin; there
        // is no chart to leave room for.
        centerPanel.setPreferredSize(new Dimension(panelWidth-20,50+(table.getRowHeight()*table.getRowCount())+50));
        centerPanel.add(txtCriteria);
        centerPanel.add(scrollTable);
        JScrollPane scroll=new JScrollPane(centerPanel);
        scroll.setPreferredSize(new Dimension(panelWidth,panelHeight));
        reportPanel.add(scroll);
        reportPanel.validate();

        Hashtable prints=(Hashtable)config.get("prints");
        // Registered for printing under the UI7003 title, like the two summaries.
        prints.put(messages.getString("UI7003"),centerPanel);
        }
    }
