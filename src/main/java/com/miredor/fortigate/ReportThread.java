/*
 * Builds one of six traffic or security reports from a JDBC database on a background thread and
 * places the result in a Swing panel that the caller supplies. Shared settings (connection,
 * message bundle, lookup catalog, subnets, report size) come from the options table, and
 * per-request inputs (selected report, target panel, begin and end dates, IP) come from the
 * context table. The run method picks one report. Each report clears the panel, shows a progress
 * bar, runs its queries, fills a JFreeChart dataset and a JTable, then swaps the progress bar for
 * a scrolled result and stores the outer panel under "print" in the context. The single-IP report
 * rewrites several context entries that its three section methods then read, and each section adds
 * its own height to a running "height" entry.
 */
package com.miredor.fortigate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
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
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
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
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.DefaultCategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Extends Thread so a report's queries and chart building run off the caller's thread. The caller
 * starts it once per request with fresh context values.
 */
public final class ReportThread extends Thread {


    /**
     * Read by key: "logger", "i18n", "dbc", "lookup", "subnets" and "reportTop". The constructor
     * casts the first four, so wrong types fail there with a ClassCastException.
     */
    Hashtable options;
    /**
     * Request state shared with the caller. It holds "selected", "panel", "begin", "end" and "ip"
     * on input, and the reports write "print" into it, plus "start", "stop" and "height" for the
     * IP report.
     */
    Hashtable context;
    Connection connection;
    ResourceBundle messages;
    Logger logger;
    /**
     * Used only through lookupKey, to turn stored codes (protocol, IPS status, antivirus status)
     * into display text for labels and table cells.
     */
    PredefinedCatalog lookup;

    /**
     * Fixed layout base in pixels. Most components size themselves as an offset from it; for
     * example, charts are width-60 = 740 wide, and the outer scroller is width-20 by height-100 =
     * 780 by 500.
     */
    int width = 800;
    int height = 600;
    
    /**
     * Takes all collaborators from the options table, so the table must be filled before the
     * thread is built. The logger is looked up by name, so every instance shares one log4j logger
     * and attaches the supplied file appender to it.
     */
    public ReportThread(Hashtable options,Hashtable context) {
        super();
		this.options = options;
		this.context = context;
		this.logger = Logger.getLogger("StandardAnalyzer");
		this.logger.addAppender((FileAppender)this.options.get("logger"));
		this.messages =(ResourceBundle) this.options.get("i18n");
		this.connection =(Connection)this.options.get("dbc");
		this.lookup =(PredefinedCatalog)this.options.get("lookup");
	}
	
	/**
	 * Does nothing unless the feature setting is STANDARD or ENTERPRISE; in that case the panel is
	 * left as it was. The selected index must be an Integer: a missing key fails on unboxing, and
	 * values outside 0 to 5 match no case and produce no report.
	 */
	public final void run() {
		Hashtable context = this.context;

		// The single | evaluates both equals calls every time, so FeatureConfig.get is always
		// called twice.
		if (FeatureConfig.get("feature").equals("STANDARD")|FeatureConfig.get("feature").equals("ENTERPRISE")) {
		    switch((Integer)context.get("selected")) {
			    case 0:hourlyReport();break;
			    case 1:topOutgoingServicesReport();break;
			    case 2:topIncomingServicesReport();break;
			    case 3:eventStatusReport();break;
			    case 4:signatureReport();break;
			    case 5:ipReport();break;
		    }
		}
	}
	
	/**
	 * Turns every subnet except the one keyed "ALL" into a range test on s_ip and joins the tests
	 * with " or ". For example, two subnets give "( s_ip > n1 and s_ip < b1 ) or ( s_ip > n2 and
	 * s_ip < b2 )". The comparisons are strict, so the network and broadcast values themselves
	 * never match. If "ALL" is the only key, the result is an empty string.
	 */
	private String buildSourceFilter() {
	    StringBuffer buffer = new StringBuffer();
	    Vector filters = new Vector();
	    
	    Hashtable subnets = (Hashtable)this.options.get("subnets");
	    // Hashtable enumeration order is unspecified, so the order of the clauses can differ
	    // between runs; because they are OR-ed, the query result is the same.
	    for (Enumeration keys = subnets.keys();keys.hasMoreElements();) {
		String name = (String)(keys.nextElement());
		if(name.equals("ALL")) {
		    continue;
		}
		String ipNetmask = (String)subnets.get(name);
		IpNetmask network = new IpNetmask(ipNetmask);
		filters.add(new StringBuffer()
		.append("( s_ip > ")
		.append(network.getNetwork())
		.append(" and s_ip < ")
		.append(network.getBroadcast())
		.append(" )").toString());
	    }
	    // Puts " or " after every clause but the last, so the string neither starts nor ends with
	    // a connective.
	    for(int i=0;i<filters.size();i++) {
	        if(i!=filters.size()-1) {
	            buffer.append(new StringBuffer()
		    .append((String) filters.get(i))
		    .append(" or ").toString());
		} else {
	            buffer.append((String) filters.get(i));
		}
	    }
	    return buffer.toString();
	}
	
	/**
	 * Same construction as buildSourceFilter but tests t_ip, so callers can restrict sessions by
	 * destination address in the local subnets instead of by source.
	 */
	private String buildTargetFilter() {
	    StringBuffer buffer = new StringBuffer();
	    Vector filters = new Vector();
	    Hashtable subnets = (Hashtable)this.options.get("subnets");
	    for (Enumeration keys = subnets.keys();keys.hasMoreElements();) {
		String name = (String)(keys.nextElement());
		if(name.equals("ALL")) {
		    continue;
		}
		String ipNetmask = (String)subnets.get(name);
		IpNetmask network = new IpNetmask(ipNetmask);
		filters.add(new StringBuffer()
		.append("( t_ip > ")
		.append(network.getNetwork())
		.append(" and t_ip < ")
		.append(network.getBroadcast())
		.append(" )").toString());
	    }
	    for(int i=0;i<filters.size();i++) {
	        if(i!=filters.size()-1) {
	            buffer.append(new StringBuffer()
		    .append((String) filters.get(i))
		    .append(" or ").toString());
		} else {
	            buffer.append((String) filters.get(i));
		}
	    }
	    return buffer.toString();
	}
	
	/**
	 * Ranks attack names in the ips table by count over the chosen dates and keeps the ten
	 * largest. It then counts each of those names one day at a time to draw a dashed line per
	 * signature, and lists the ten range totals in a two-column table.
	 */
	private void signatureReport() {
	    SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
	    DecimalFormat threeDigits = new DecimalFormat("#,###,###");
	    JPanel content;
	    Hashtable context = this.context;
	    
	    // The context panel belongs to the caller. It is emptied and given a caption and progress
	    // bar so the user sees progress while the queries run; all of it is removed again before
	    // the result is added.
	    content = (JPanel)context.get("panel");
	    content.removeAll();
	    content.repaint();

	    JLabel caption = new JLabel(this.messages.getString("UI3001"));
	    JProgressBar indicator = new JProgressBar(0,100);
	    indicator.setValue(0);
	    indicator.setStringPainted(true);
	    content.add(caption);
	    content.add(indicator);
	    content.validate();
	    
	    // calendar1 is advanced day by day in the second phase, so it starts as the begin date and
	    // ends past the end date. The first query runs before that loop and still sees the
	    // original begin.
	    Calendar calendar1 = Calendar.getInstance();
	    calendar1.setTime((Date)context.get("begin"));
	    Calendar calendar2 = Calendar.getInstance();
	    calendar2.setTime((Date)context.get("end"));
	    // Counts whole days from begin to end, with any remainder truncated, and at least one. For
	    // example, begin on the 1st at 00:00 and end on the 8th at 00:00 gives 7.
	    int totalDays = Math.max(1, (int)
	    	((calendar2.getTimeInMillis() - calendar1.getTimeInMillis())/(1000*60*60*24)));
	    
	    // Counts the rows kept so far; the existing loop comment explains how it caps the list at
	    // ten.
	    int count = 0;
	    Vector rows = new Vector();
	    Vector signatures = new Vector();
	    
	    try {
	        StringBuffer sql = new StringBuffer();
	        sql.append("select attack_name,");
	        sql.append("count(attack_name) as counter from ips where ");
		// Only the date part of begin and end is used. The range runs from begin's day at 00:00:00
		// to end's day at 23:59:59, and the strict comparisons leave out rows stamped exactly at
		// those two instants.
		sql.append("timestamp > '")
		   .append(isoDate.format(calendar1.getTime()))
		   .append(" 00:00:00' and ")
		   .append("timestamp < '")
		   .append(isoDate.format(calendar2.getTime()))
		   .append(" 23:59:59' ");
		sql.append("group by attack_name ");
		sql.append("order by counter desc");
	        Statement statement = this.connection.createStatement();
	        ResultSet resultSet = statement.executeQuery(sql.toString());
	        // Both operands of & are always evaluated, so next() is still called on the pass that
	        // finds count already at 10. Only the first ten rows, which are the highest counts,
	        // are kept.
	        while(resultSet.next()&(count<10)) {
		     count++;
		     signatures.add(resultSet.getString(1));
		     Vector row = new Vector();
		     row.add(resultSet.getString(1));
		     row.add(threeDigits.format(resultSet.getLong(2)));
		     rows.add(row);
		}
		statement.close();
	    } catch(Exception ex) {
	       this.logger.error("Query ips signature list error!");
	    }
	    
	    // The first phase counts as 10 percent of the bar; the other 90 are shared among the days.
	    indicator.setValue(10);
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	    try {
	         // Steps one day at a time while calendar1 is before the end instant, keeping begin's
	         // time of day. For example, a begin of the 1st at 08:00 and an end of the 3rd at
	         // 06:00 gives the 1st and 2nd only, because the 3rd at 08:00 is no longer before the
	         // end.
	         while(calendar1.before(calendar2)){
	             for(int i=0;i<signatures.size();i++) {
		         StringBuffer sql = new StringBuffer();
			 sql.append("select count(attack_name) as counter from ips where attack_name=? and ")
			    .append("timestamp > '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 00:00:00' and ")
			    .append("timestamp < '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 23:59:59' ");
			// The attack name is bound as a parameter, while the date bounds are formatted into
			// the SQL text.
			PreparedStatement statement = this.connection.prepareStatement(sql.toString());
			statement.setString(1,(String)signatures.get(i));
			ResultSet resultSet = statement.executeQuery();
			// A count with no group by yields one row, so the zero branch is taken only if the
			// driver returns no row. Either way every signature gets a value for every day, and
			// the lines have no gaps.
			if(resultSet.next()) {
			    dataset.setValue(new Long(resultSet.getLong(1)),
			                    (String) signatures.get(i),
					     isoDate.format(calendar1.getTime()));
			} else {
			    dataset.setValue(new Long(0L),
			                     (String) signatures.get(i),
					     isoDate.format(calendar1.getTime()));
			}
			statement.close();
		     }
		     // Integer division, so the bar seldom reaches 100. For example, 7 days add 90/7 = 12
		     // each, ending at 10 + 84 = 94. Over 90 days the step is 0.
		     indicator.setValue(indicator.getValue()+(90/totalDays));
		     calendar1.add(Calendar.DAY_OF_MONTH,1);
	         }
	    } catch(Exception ex) {
	        this.logger.error(new StringBuffer()
		.append("Query daily ips signature error!")
		.append(ex).toString());
	    }
	    
	    // Hovering a point shows only the series key, which here is the signature name.
	    StandardCategoryToolTipGenerator tooltip =
	        new StandardCategoryToolTipGenerator() {
	            public final String generateToolTip(CategoryDataset data,int series,int category) {
                        return(String)data.getRowKey(series);
                    }
		};
		
	    // Arguments after the orientation turn the legend off, tooltips on and URLs off, so the
	    // tooltip generator is the only way to tell lines apart.
	    JFreeChart chart = org.jfree.chart.ChartFactory.createLineChart(
	        this.messages.getString("UI1218"),
		this.messages.getString("UI9000"),
		this.messages.getString("UI3024"),
		dataset,
		org.jfree.chart.plot.PlotOrientation.VERTICAL,
		false,
		true,
		false);
		chart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
		((LineAndShapeRenderer)chart.getCategoryPlot().getRenderer()).setShapesVisible(true);
		// Gives every series the same 2-pixel dashed stroke (10 on, 6 off) with round caps and
		// joins; colours still come from the renderer's default series paints.
		for(int i=0;i<dataset.getRowCount();i++) {
		    chart.getCategoryPlot().getRenderer().setSeriesStroke(i,
		    new BasicStroke(2.0f,
		    		    BasicStroke.CAP_ROUND,
				    BasicStroke.JOIN_ROUND,
				    1.0f,
				    new float[] {10.0f,6.0f},
				    0.0f));
		}
		org.jfree.chart.ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(this.width-60,300));
		
		Vector columnNames = new Vector();
		columnNames.add(this.messages.getString("UI4002"));
		columnNames.add(this.messages.getString("UI3024"));
		// The anonymous model reports every cell as read-only. The anonymous table subclass
		// controls striping and alignment through getCellRenderer.
		JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row,int column) {
			    return false;
			}}) {
	  		public final TableCellRenderer getCellRenderer(int row,int column) {
      				DefaultTableCellRenderer renderer =
				(DefaultTableCellRenderer) super.getCellRenderer(row,column);
				// Odd rows are shaded unless they are among the last two rows. The renderer
				// instance is shared by all cells, so the else branch must reset the background,
				// or one shaded cell's colour would carry over to the cells painted after it.
				if((row%2==1)&(row<getRowCount()-2)) {
				    renderer.setBackground(new Color(197,197,229));
				} else {
				    renderer.setBackground(getBackground());
				}
				// The signature name is left-aligned and the formatted count is right-aligned, so
				// the digits line up.
				if(column==0) {
				    renderer.setHorizontalAlignment(SwingConstants.LEFT);
				} else {
				    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				}
				return renderer;
			}
       		};
		((DefaultTableModel)table.getModel()).setDataVector(rows,columnNames);
		// Sizes the viewport to show every row at once, so the table does not scroll on its own
		// and the outer scroller handles all scrolling.
		int tableHeight = table.getRowHeight()*table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.width-50,tableHeight));
		JScrollPane tableScroller = new JScrollPane(table);
		
		// Clears the caption and progress bar added at the start, so only the finished report
		// stays in the caller's panel.
		content.removeAll();
		JLabel title = new JLabel();
		StringBuffer text = new StringBuffer();
		text.append("<html>");
		text.append("<b>").append(this.messages.getString("UI3033")).append(":</b> ");
		// The heading shows the dates the caller picked, not the days the loop actually covered,
		// which can differ by one at the end as the day loop shows.
		text.append(isoDate.format((Date)context.get("begin"))).append(" ~ ").append(isoDate.format((Date)context.get("end")));
		text.append("<br>");
		text.append("</html>");
		title.setText(text.toString());
		title.setPreferredSize(new Dimension(this.width-60,50));
		JPanel outer = new JPanel();
		// Reserves 50 for the title, about 300 for the chart plus gaps, and the table height. For
		// example, 10 rows of 16 pixels give 350 + 160 + 50 = 560.
		outer.setPreferredSize(new Dimension(this.width-40,350+tableHeight+50));
		outer.add(title);
		outer.add(chartPanel);
		outer.add(tableScroller);
		JScrollPane scroller = new JScrollPane(outer);
		scroller.setPreferredSize(new Dimension(this.width-20,height-100));
		content.add(scroller);
		content.validate();
		// Stores the finished panel under "print" so other code holding the same context can reach
		// the displayed report after the thread ends.
		context.put("print",outer);
	}
	
	/**
	 * Finds each distinct status value in the ips table for the date range, then counts events per
	 * status per day. It draws one dashed line per status and a 3D bar for each day's total on the
	 * same axes, and the table lists the daily totals.
	 */
	private void eventStatusReport() {
	    SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
	    DecimalFormat threeDigits = new DecimalFormat("#,###,###");
	    JPanel content;
	    Hashtable context = this.context;
	    
	    content = (JPanel)context.get("panel");
	    content.removeAll();
	    content.repaint();

	    JLabel caption = new JLabel(this.messages.getString("UI3001"));
	    JProgressBar indicator = new JProgressBar(0,100);
	    indicator.setValue(0);
	    indicator.setStringPainted(true);
	    content.add(caption);
	    content.add(indicator);
	    content.validate();
	    
	    Calendar calendar1 = Calendar.getInstance();
	    calendar1.setTime((Date)context.get("begin"));
	    Calendar calendar2 = Calendar.getInstance();
	    calendar2.setTime((Date)context.get("end"));
	    int totalDays = Math.max(1, (int)
	    	((calendar2.getTimeInMillis() - calendar1.getTimeInMillis())/(1000*60*60*24)));
	    
	    Vector rows = new Vector();
	    Vector statusCodes = new Vector();
	    
	    try {
	        StringBuffer sql = new StringBuffer();
	        // Grouping by status with no aggregate returns each status value once; these values
	        // drive one count query per status per day.
	        sql.append("select status from ips where ");
		sql.append("timestamp > '")
		   .append(isoDate.format(calendar1.getTime()))
		   .append(" 00:00:00' and ")
		   .append("timestamp < '")
		   .append(isoDate.format(calendar2.getTime()))
		   .append(" 23:59:59' ");
		sql.append("group by status");
	        Statement statement = this.connection.createStatement();
	        ResultSet resultSet = statement.executeQuery(sql.toString());
	        while(resultSet.next()) {
		     statusCodes.add(new Integer(resultSet.getInt("status")));
		}
		statement.close();
	    } catch(Exception ex) {
	       this.logger.error("Query ips event status list error!");
	    }
	    
	    indicator.setValue(10);
	    
	    DefaultCategoryDataset dataset1 = new DefaultCategoryDataset();
	    DefaultCategoryDataset dataset2 = new DefaultCategoryDataset();
	    // One table row and one bar are produced per day, each from the sum of that day's
	    // per-status counts; a query failure ends the loop early and keeps only the days already
	    // done.
	    try {
	         while(calendar1.before(calendar2)){
		     long dailyTotal = 0L;
	             for(int i=0;i<statusCodes.size();i++) {
		         StringBuffer sql = new StringBuffer();
			 // The status is an Integer taken from the earlier query and turned into text, so only
			 // digits enter the SQL.
			 sql.append("select count(status) as counter from ips where status=")
			    .append(((Integer)statusCodes.get(i)).toString()).append(" and ")
			    .append("timestamp > '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 00:00:00' and ")
			    .append("timestamp < '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 23:59:59' ");
			 Statement statement = this.connection.createStatement();
			 ResultSet resultSet = statement.executeQuery(sql.toString());
			 if(resultSet.next()) {
			    dailyTotal += resultSet.getLong(1);
			    // The line series key is the lookup text for the status code rather than the
			    // number, so the tooltip and the series show readable names. Two codes that map to
			    // the same text would share one series.
			    dataset2.setValue(new Long(resultSet.getLong(1)),
			                     this.lookup.lookupKey("ips_status",((Integer)statusCodes.get(i)).toString()),
					     isoDate.format(calendar1.getTime()));
			 } else {
			    dataset2.setValue(new Long(0L),
			                     this.lookup.lookupKey("ips_status",((Integer)statusCodes.get(i)).toString()),
					     isoDate.format(calendar1.getTime()));
			 }
			 statement.close();
		     }
		     // The totals dataset has a single series keyed by the empty string, with one category
		     // per day, giving one bar per day.
		     dataset1.setValue(new Long(dailyTotal),"",isoDate.format(calendar1.getTime()));
		     Vector row = new Vector();
		     row.add(isoDate.format(calendar1.getTime()));
		     row.add(threeDigits.format(dailyTotal));
		     rows.add(row);
		     indicator.setValue(indicator.getValue()+(90/totalDays));
		     calendar1.add(Calendar.DAY_OF_MONTH,1);
	         }
	    } catch(Exception ex) {
	        this.logger.error("Query daily ips events error!");
	    }
	    
	    StandardCategoryToolTipGenerator tooltip =
	        new StandardCategoryToolTipGenerator() {
	            public final String generateToolTip(CategoryDataset data,int series,int category) {
                        return(String)data.getRowKey(series);
                    }
		};
		
	    DefaultCategoryItemRenderer renderer = new DefaultCategoryItemRenderer();
	    
	    // The plot is built by hand because two datasets must share one category axis and one
	    // value axis: index 0 draws the per-status lines and index 1 the daily total bars.
	    CategoryPlot plot = new CategoryPlot();
	    plot.setDomainAxis(new CategoryAxis(this.messages.getString("UI9000")));
	    plot.setRangeAxis(new NumberAxis(this.messages.getString("UI3024")));
	    plot.setDataset(0,dataset2);
	    plot.setRenderer(0,new LineAndShapeRenderer());
	    plot.getRenderer(0).setToolTipGenerator(tooltip);
	    for(int i=0;i<dataset2.getRowCount();i++) {
		     plot.getRenderer(0).setSeriesStroke(i,
		     new BasicStroke(2.0f,
		     		     BasicStroke.CAP_ROUND,
				     BasicStroke.JOIN_ROUND,
				     1.0f,
				     new float[] {10.0f,6.0f},
				     0.0f));
	    }
	    plot.setDataset(1,dataset1);
	    plot.setRenderer(1,new BarRenderer3D());
	    plot.getRenderer(1).setSeriesItemLabelsVisible(1,false);
		    
	    
		// Unlike the other line reports, this chart shows a legend, which is needed to tell the
		// status lines from the total bars.
		JFreeChart chart = new JFreeChart(
		    this.messages.getString("UI1217"),
		    org.jfree.chart.JFreeChart.DEFAULT_TITLE_FONT,plot,true);
	        org.jfree.chart.ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(this.width-60,300));
		
		Vector columnNames = new Vector();
		columnNames.add(this.messages.getString("UI9000"));
		columnNames.add(this.messages.getString("UI3024"));
		JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row,int column) {
			    return false;
			}}) {
	  		public final TableCellRenderer getCellRenderer(int row,int column) {
      				DefaultTableCellRenderer renderer =
				(DefaultTableCellRenderer) super.getCellRenderer(row,column);
				// Same striping rule as the other tables: odd rows are shaded except among the
				// last two, and the shared renderer is reset on the else branch.
				if((row%2==1)&(row<getRowCount()-2)) {
				    renderer.setBackground(new Color(197,197,229));
				} else {
				    renderer.setBackground(getBackground());
				}
				if(column==0) {
				    renderer.setHorizontalAlignment(SwingConstants.LEFT);
				} else {
				    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				}
				return renderer;
			}
       		};
		((DefaultTableModel)table.getModel()).setDataVector(rows,columnNames);
		int tableHeight = table.getRowHeight()*table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.width-50,tableHeight));
		JScrollPane tableScroller = new JScrollPane(table);
		
		content.removeAll();
		JLabel title = new JLabel();
		StringBuffer text = new StringBuffer();
		text.append("<html>");
		text.append("<b>").append(this.messages.getString("UI3033")).append(":</b> ");
		text.append(isoDate.format((Date)context.get("begin"))).append(" ~ ").append(isoDate.format((Date)context.get("end")));
		text.append("<br>");
		text.append("</html>");
		title.setText(text.toString());
		title.setPreferredSize(new Dimension(this.width-60,50));
		JPanel outer = new JPanel();
		outer.setPreferredSize(new Dimension(this.width-40,350+tableHeight+50));
		outer.add(title);
		outer.add(chartPanel);
		outer.add(tableScroller);
		JScrollPane scroller = new JScrollPane(outer);
		scroller.setPreferredSize(new Dimension(this.width-20,height-100));
		content.add(scroller);
		content.validate();
		context.put("print",outer);
	}
	
	/**
	 * Adds traffic (sent plus received) for each hour of the day across every day in the range, so
	 * each of the 24 buckets totals that hour over all days. It then shows the buckets as a 3D bar
	 * chart in kilobytes and as a table with each hour's share of the total and a final total row.
	 */
	private void hourlyReport() {
	    SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
	    // Pads the hour to two digits, so 7 becomes "07" and both the SQL bounds and the row
	    // labels are valid times.
	    DecimalFormat threeDigits = new DecimalFormat("00");
	    DecimalFormat kiloSize = new DecimalFormat("#,###,###");
	    DecimalFormat twoDecimals = new DecimalFormat("#,###,###.##");
	    JPanel content;
	    Hashtable context = this.context;
	    
	    content = (JPanel)context.get("panel");
	    content.removeAll();
	    content.repaint();

	    JLabel caption = new JLabel(this.messages.getString("UI3001"));
	    JProgressBar indicator = new JProgressBar(0,100);
	    indicator.setValue(0);
	    indicator.setStringPainted(true);
	    content.add(caption);
	    content.add(indicator);
	    content.validate();
	    
	    long max = 0L;
	    long total = 0L;
	    // Indexed by hour 0 to 23. Each day's result for an hour is added to the same slot, so
	    // with 3 days slot 9 holds the sum of three 09:00 to 09:59:59 windows.
	    long totalSlob[] = new long[24];
	    String hourString[] = new String[24];
	    try {
	        Calendar calendar1 = Calendar.getInstance();
	        calendar1.setTime((Date)context.get("begin"));
	        Calendar calendar2 = Calendar.getInstance();
	        calendar2.setTime((Date)context.get("end"));
	        int totalDays = Math.max(1, (int)
	        ((calendar2.getTimeInMillis() - calendar1.getTimeInMillis())/(1000*60*60*24)));
	        // Up to 24 times the number of days queries run, one per hour per day, each on a new
	        // Statement that is closed before the next.
	        while(calendar1.before(calendar2)) {
	            for(int i=0;i<24;i++) {
		        StringBuffer sql = new StringBuffer();
		        sql.append("select sum(sent)+sum(rcvd) as transfered from firewall where ");
		        sql.append("timestamp > '")
			   .append(isoDate.format(calendar1.getTime()))
			   .append(" ")
			   .append(threeDigits.format(i))
			   .append(":00:00' and ")
			   .append("timestamp < '")
			   .append(isoDate.format(calendar1.getTime()))
			   .append(" ")
			   .append(threeDigits.format(i))
			   .append(":59:59'");
		        Statement statement = this.connection.createStatement();
		        ResultSet resultSet = statement.executeQuery(sql.toString());
		        // A sum over no rows is SQL NULL, and JDBC getLong returns 0 for NULL, so empty
		        // hours add nothing rather than failing.
		        if(resultSet.next()) {
			     totalSlob[i] += resultSet.getLong(1);
			     total += resultSet.getLong(1);
		        } else {
			     this.logger.error("no hourly data available!");
		        }
		        statement.close();
			// The step is 90/(24*totalDays) in integer arithmetic: one day adds 3 per hour for 72
			// in total, and from 4 days on the step is 0, so the bar stays at 0.
			indicator.setValue(indicator.getValue()+(90/(24*totalDays)));
		    }
		    calendar1.add(Calendar.DAY_OF_MONTH,1);
		}
	    } catch(Exception ex) {
	        this.logger.error("Query hourly utilizaiton error!");
	    }
	    
	    Vector tableRows = new Vector();
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	    for(int i=0;i<24;i++) {
	        StringBuffer hourLabel = new StringBuffer();
        	hourLabel.append(threeDigits.format(i)).append(":00:00").append(" ~ ");
        	hourLabel.append(" ").append(threeDigits.format(i)).append(":59:59");
		hourString[i] = hourLabel.toString();
		// Values are whole kilobytes (bytes/1024, truncated); the single series is keyed "" and
		// the categories are the hour numbers 0 to 23.
		dataset.addValue(new Long(totalSlob[i]/1024L),"",new Integer(i));
		Vector row = new Vector();
		row.add(hourString[i]);
		row.add(kiloSize.format(new Long(totalSlob[i]/1024)));
		// Each hour's share of the grand total in percent. For example, 512 of 2048 bytes gives
		// 25. The float math keeps the fraction that integer division would drop.
		row.add(new StringBuffer().append(
		  twoDecimals.format(((float)totalSlob[i]/(float)total)*100f)).append("%").toString());
		tableRows.add(row);
	    }
	    // The total row is added last, which places it among the final two rows that the striping
	    // leaves plain.
	    Vector row = new Vector();
	    row.add(this.messages.getString("UI3020"));
	    row.add(kiloSize.format(total/1024));
	    row.add("100%");
	    tableRows.add(row);

	    // The chart is drawn once into a BufferedImage and shown as a label icon, so this report
	    // has no tooltips or zoom, unlike the ChartPanel reports.
	    JLabel chartLabel = new JLabel();
	    chartLabel.setPreferredSize(new Dimension(this.width-60,300));

	    JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart3D(
	        this.messages.getString("UI9003"),
		this.messages.getString("UI9000"),
		this.messages.getString("UI9001"),
		dataset,
		org.jfree.chart.plot.PlotOrientation.VERTICAL,
		false,
		false,
		false);
	    chart.getCategoryPlot().getRenderer().setSeriesPaint(0,Color.blue);
	    BufferedImage image = chart.createBufferedImage(this.width-60,300);
	    chartLabel.setIcon(new ImageIcon(image));
	    
	    Vector columnNames = new Vector();
	    columnNames.add(this.messages.getString("UI9000"));
	    columnNames.add(this.messages.getString("UI9001"));
	    columnNames.add(this.messages.getString("UI9002"));
	    
	    JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row,int column) {
			    return false;
			}}) {
	  		public final TableCellRenderer getCellRenderer(int row,int column) {
      				DefaultTableCellRenderer renderer =
				(DefaultTableCellRenderer) super.getCellRenderer(row,column);
				if((row%2==1)&(row<getRowCount()-2)) {
				    renderer.setBackground(new Color(197,197,229));
				} else {
				    renderer.setBackground(getBackground());
				}
				// Kilobytes and percentages are right-aligned; the hour labels are left-aligned.
				if((column==1)|(column==2)) {
				    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				} else {
				    renderer.setHorizontalAlignment(SwingConstants.LEFT);
				}
				return renderer;
			}
       	    };
	    ((DefaultTableModel)table.getModel()).setDataVector(tableRows,columnNames);
	    int tableHeight = table.getRowHeight()*table.getRowCount();
	    table.setPreferredScrollableViewportSize(new Dimension(this.width-60,tableHeight));
	    JScrollPane tableScroller = new JScrollPane(table);
	    
	    content.removeAll();
	    JLabel title = new JLabel();
	    StringBuffer text = new StringBuffer();
	    text.append("<html>");
	    text.append("<b>").append(this.messages.getString("UI3033")).append(":</b> ");
	    text.append(isoDate.format((Date)context.get("begin"))).append(" ~ ").append(isoDate.format((Date)context.get("end")));
	    text.append("<br>");
	    text.append("</html>");
	    title.setText(text.toString());
	    title.setPreferredSize(new Dimension(this.width-60,50));
	    JPanel outer = new JPanel();
	    // Uses the same 350 + table + 50 layout sum as the other date-range reports, with the
	    // chart label counted as 300 of the 350.
	    outer.setPreferredSize(new Dimension(this.width-40,350+tableHeight+50));
	    outer.add(title);
	    outer.add(chartLabel);
	    outer.add(tableScroller);
	    JScrollPane scroller = new JScrollPane(outer);
	    scroller.setPreferredSize(new Dimension(this.width-20,height-100));
	    content.add(scroller);
	    content.validate();
	    context.put("print",outer);
	}
	
	/**
	 * Ranks destination ports of outgoing sessions (type 0, source inside a local subnet) by bytes
	 * over the exact begin and end instants and keeps the top ten. It then sums bytes per port per
	 * day to draw one dashed line per port and a table with a row per day and a kilobyte column
	 * per port.
	 */
	private void topOutgoingServicesReport() {
		SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DecimalFormat kiloSize = new DecimalFormat("#,###,###");
	    JPanel content;
	    Hashtable context = this.context;
	    content = (JPanel)context.get("panel");
	    content.removeAll();
	    content.repaint();

	    JLabel caption = new JLabel(this.messages.getString("UI3001"));
	    JProgressBar indicator = new JProgressBar(0,100);
	    indicator.setValue(0);
	    indicator.setStringPainted(true);
	    content.add(caption);
	    content.add(indicator);
	    content.validate();
	    
	    Calendar calendar1 = Calendar.getInstance();
	    calendar1.setTime((Date)context.get("begin"));
	    Calendar calendar2 = Calendar.getInstance();
	    calendar2.setTime((Date)context.get("end"));
	    int totalDays = Math.max(1, (int)
	    ((calendar2.getTimeInMillis() - calendar1.getTimeInMillis())/(1000*60*60*24)));
	    
	    int count = 0;
	    Vector services = new Vector();
	    try {
	        StringBuffer sql = new StringBuffer();
			
		// The ranking uses full timestamps, while the daily queries below use whole days, so the
		// ranking and the daily figures can cover slightly different spans.
		sql.append("select t_port,");
		sql.append("sum(sent)+sum(rcvd) as transfered from firewall where type=0 and (")
		   .append(buildSourceFilter())
		   .append(") and ");
		sql.append("timestamp > '")
		   .append(isoTime.format(calendar1.getTime()))
		   .append("' and ")
		   .append("timestamp < '")
		   .append(isoTime.format(calendar2.getTime()))
		   .append("' ");
		sql.append("group by t_port ");
		sql.append("order by transfered desc");

	        Statement statement = this.connection.createStatement();
	        ResultSet resultSet = statement.executeQuery(sql.toString());
	        // Reads every result row but keeps only the first ten; since the rows are ordered by
	        // bytes descending, these are the ten largest ports.
	        while(resultSet.next()) {
			    if(count<10) {
				    services.add(new Integer(resultSet.getInt("t_port")));
				    count++;
                }
		    }
		    statement.close();
	    } catch(Exception ex) {
	       this.logger.error("Query top utilizaiton service list error!");
	    }
	    
	    indicator.setValue(10);
	    
	    Vector rows = new Vector();
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	    try {
	         while(calendar1.before(calendar2)){
		     // Builds one table row: the date first, then one value per ranked port in ranking
		     // order, matching the column headers built later.
		     Vector columns = new Vector();
		     columns.add(isoDate.format(calendar1.getTime()));
	             for(int i=0;i<services.size();i++) {
		         StringBuffer sql = new StringBuffer();
			 sql.append("select sum(sent)+sum(rcvd) as transfered from firewall where type=0 and t_port=")
			    .append(((Integer)services.get(i)).intValue()).append(" and (")
			    .append(buildSourceFilter())
			    .append(") and ")
			    .append("timestamp > '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 00:00:00' and ")
			    .append("timestamp < '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 23:59:59' ");
			 Statement statement = this.connection.createStatement();
			 ResultSet resultSet = statement.executeQuery(sql.toString());
			 if(resultSet.next()) {
			     // Bytes are shown as whole kilobytes; the series key is the port Integer and the
			     // category is the day's date.
			     dataset.setValue(new Long(resultSet.getLong(1)/1024L),(Integer)services.get(i),isoDate.format(calendar1.getTime()));
		     }
			 columns.add(kiloSize.format(resultSet.getLong(1)/1024L));
			 statement.close();
			 // 80 points are shared among all port-day queries. For example, 10 ports over 2 days
			 // give 80/20 = 4 each, ending near 90. With no ports the loop body never runs, so the
			 // divisor is never zero.
			 indicator.setValue(indicator.getValue()+(80/(services.size()*totalDays)));
		     }
		     rows.add(columns);
		     calendar1.add(Calendar.DAY_OF_MONTH,1);
	         }
	    } catch(Exception ex) {
	        this.logger.error("Query daily top service utilization error!");
	    }
	    
	    StandardCategoryToolTipGenerator tooltip =
	        new StandardCategoryToolTipGenerator() {
	            // The row key is an Integer port here, so toString is used where the other reports
	            // cast to String.
	            public final String generateToolTip(CategoryDataset data,int series,int category) {
                        return data.getRowKey(series).toString();
                    }
		};

	    JFreeChart chart = org.jfree.chart.ChartFactory.createLineChart(
	        this.messages.getString("UI1210"),
		this.messages.getString("UI8009"),
		this.messages.getString("UI9001"),
		dataset,
		org.jfree.chart.plot.PlotOrientation.VERTICAL,
		false,
		false,
		false);
	    chart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
	    ((LineAndShapeRenderer)chart.getCategoryPlot().getRenderer()).setShapesVisible(true);
		    
	    // Series enter the dataset in the order of services, so index i styles the line for
	    // services.get(i).
	    for(int i=0;i<services.size();i++) {
			chart.getCategoryPlot().getRenderer().setSeriesStroke(i,
				new BasicStroke(2.0f,
		    		    BasicStroke.CAP_ROUND,
				    BasicStroke.JOIN_ROUND,
				    1.0f,
				    new float[] {10.0f,6.0f},
				    0.0f));
		}
		org.jfree.chart.ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(width-60,300));

		Vector columnNames = new Vector();
		columnNames.add(messages.getString("UI8009"));
		// Column headers are the port numbers themselves, one per ranked port after the date
		// column.
		for(int i=0;i<services.size();i++) {
		    columnNames.add((Integer)services.get(i));
		}
		
		JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row,int column) {
			    return false;
			}}) {
	  		public final TableCellRenderer getCellRenderer(int row,int column) {
      					DefaultTableCellRenderer renderer =
					(DefaultTableCellRenderer) super.getCellRenderer(row,column);
					if((row%2==1)&(row<getRowCount()-2)) {
					    renderer.setBackground(new Color(197,197,229));
					} else {
					    renderer.setBackground(getBackground());
					}
					if(column==0) {
					    renderer.setHorizontalAlignment(SwingConstants.LEFT);
					} else {
					    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
					}
					return renderer;
			   }
       	    		};
		    ((DefaultTableModel)table.getModel()).setDataVector(rows,columnNames);
		    // The date column gets 100 pixels and the ports share width-150 = 650 equally. For
		    // example, 10 ports get 65 each. With no ports the sharing loop does not run, so there
		    // is no division by zero.
		    int[] columnWidths = new int[services.size()+1];
		    columnWidths[0] = 100;
			for(int i=1;i<columnWidths.length;i++) {
		        columnWidths[i] = (width-150)/services.size();
			}
			for(int i=0;i<columnWidths.length;i++) {
			    table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
			}
		    
		    int tableHeight = table.getRowHeight()*table.getRowCount();
		    table.setPreferredScrollableViewportSize(new Dimension(this.width-50,tableHeight));
		    JScrollPane tableScroller = new JScrollPane(table);
		
		content.removeAll();
		JLabel title = new JLabel();
		StringBuffer text = new StringBuffer();
		text.append("<html>");
		text.append("<b>").append(this.messages.getString("UI3033")).append(":</b> ");
		text.append(isoDate.format((Date)context.get("begin"))).append(" ~ ").append(isoDate.format((Date)context.get("end")));
		text.append("<br>");
		text.append("</html>");
		title.setText(text.toString());
		title.setPreferredSize(new Dimension(this.width-60,50));
		JPanel outer = new JPanel();
		outer.setPreferredSize(new Dimension(this.width-40,350+tableHeight+50));
		outer.add(title);
		outer.add(chartPanel);
		outer.add(tableScroller);
		JScrollPane scroller = new JScrollPane(outer);
		scroller.setPreferredSize(new Dimension(this.width-20,height-100));
		content.add(scroller);
		content.validate();
		context.put("print",outer);
	}
	
	/**
	 * Ranks destination ports of incoming sessions (type 1, destination inside a local subnet) by
	 * session count, not bytes, and keeps the top ten. It then counts sessions per port per day
	 * for a dashed-line chart and a table with a row per day and a count column per port.
	 */
	private void topIncomingServicesReport() {
		SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DecimalFormat kiloSize = new DecimalFormat("#,###,###");
	        JPanel content;
		Hashtable context = this.context;
		content = (JPanel)context.get("panel");
		content.removeAll();
		content.repaint();
		JLabel caption = new JLabel(this.messages.getString("UI3001"));
		JProgressBar indicator = new JProgressBar(0,100);
		indicator.setValue(0);
		indicator.setStringPainted(true);
		content.add(caption);
		content.add(indicator);
		content.validate();
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime((Date)context.get("begin"));
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime((Date)context.get("end"));
		int totalDays = Math.max(1, (int)
		((calendar2.getTimeInMillis() - calendar1.getTimeInMillis())/(1000*60*60*24)));
		int count = 0;
		Vector services = new Vector();
		try {
		        StringBuffer sql = new StringBuffer();
			sql.append("select t_port,");
			// Counts rows per port, so the ranking and every later value are session counts; the
			// kilobyte format is used only for its thousands grouping, and no /1024 is applied.
			sql.append("count(t_port) as counter from firewall where type=1 and (")
			   .append(buildTargetFilter())
			   .append(") and ");
			sql.append("timestamp > '")
			   .append(isoTime.format(calendar1.getTime()))
			   .append("' and ")
			   .append("timestamp < '")
			   .append(isoTime.format(calendar2.getTime()))
			   .append("' ");
			sql.append("group by t_port ");
			sql.append("order by counter desc");
	        	Statement statement = this.connection.createStatement();
		        ResultSet resultSet = statement.executeQuery(sql.toString());
	    		// As in the outgoing report, all rows are read and the first ten, the most
	    		// frequent ports, are kept.
	    		while(resultSet.next()) {
				if(count<10) {
					services.add(new Integer(resultSet.getInt("t_port")));
					count++;
				}
		}
		statement.close();
	    } catch(Exception ex) {
	       this.logger.error("Query top utilizaiton service list error!");
	    }
	    indicator.setValue(10);
	    Vector rows = new Vector();
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	    try {
	         while(calendar1.before(calendar2)){
		     Vector columns = new Vector();
		     columns.add(isoDate.format(calendar1.getTime()));
	             for(int i=0;i<services.size();i++) {
     		         StringBuffer sql = new StringBuffer();
			 sql.append("select count(t_port) as counter from firewall where type=1 and t_port=")
			    .append(((Integer)services.get(i)).intValue()).append(" and (")
			    .append(buildTargetFilter())
			    .append(") and ")
			    .append("timestamp > '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 00:00:00' and ")
			    .append("timestamp < '")
			    .append(isoDate.format(calendar1.getTime()))
			    .append(" 23:59:59' ");
			 Statement statement = this.connection.createStatement();
			 ResultSet resultSet = statement.executeQuery(sql.toString());
			 if(resultSet.next()) {
			    // A per-day count comes straight from the count query; a port with no sessions
			    // that day gets a zero point rather than a gap.
			    dataset.setValue(new Long(resultSet.getLong(1)),(Integer)services.get(i),isoDate.format(calendar1.getTime()));
			 }
			 columns.add(kiloSize.format(resultSet.getLong(1)));
			 statement.close();
			 // Same progress sharing as the outgoing report: 80 points spread over every port-day
			 // query after the first 10.
			 indicator.setValue(indicator.getValue()+(80/(services.size()*totalDays)));
		     }
		     rows.add(columns);
		     calendar1.add(Calendar.DAY_OF_MONTH,1);
	         }
	        } catch(Exception ex) {
	        this.logger.error("Query daily service threat error!");
	        }
	    
	    	StandardCategoryToolTipGenerator tooltip =
	        new StandardCategoryToolTipGenerator() {
         		public final String generateToolTip(CategoryDataset data,int series,int category) {
                        return data.getRowKey(series).toString();
                 	}
		};
		// The value axis uses the count label UI3024 rather than the kilobyte label, matching the
		// counts in this dataset.
		JFreeChart chart = org.jfree.chart.ChartFactory.createLineChart(
	        this.messages.getString("UI1211"),
		this.messages.getString("UI8009"),
		this.messages.getString("UI3024"),
		dataset,
		org.jfree.chart.plot.PlotOrientation.VERTICAL,
		false,
		false,
		false);
	    chart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
	    ((LineAndShapeRenderer)chart.getCategoryPlot().getRenderer()).setShapesVisible(true);
		    
	    for(int i=0;i<services.size();i++) {
			chart.getCategoryPlot().getRenderer().setSeriesStroke(i,
				new BasicStroke(2.0f,
		    		    BasicStroke.CAP_ROUND,
				    BasicStroke.JOIN_ROUND,
				    1.0f,
				    new float[] {10.0f,6.0f},
				    0.0f));
		}
		org.jfree.chart.ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(this.width-60,300));

		Vector columnNames = new Vector();
		columnNames.add(this.messages.getString("UI8009"));
		for(int i=0;i<services.size();i++) {
		    columnNames.add((Integer)services.get(i));
		}
		
		JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row,int column) {
			    return false;
			}}) {
	  		public final TableCellRenderer getCellRenderer(int row,int column) {
      				DefaultTableCellRenderer renderer =
				(DefaultTableCellRenderer) super.getCellRenderer(row,column);
				if((row%2==1)&(row<getRowCount()-2)) {
				    renderer.setBackground(new Color(197,197,229));
				} else {
				    renderer.setBackground(getBackground());
				}
				if(column==0) {
				    renderer.setHorizontalAlignment(SwingConstants.LEFT);
				} else {
				    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				}
				return renderer;
			}
       		};
		((DefaultTableModel)table.getModel()).setDataVector(rows,columnNames);
		// Same column sizing as the outgoing report: 100 for the date and the rest of width-150
		// split evenly among the ports.
		int[] columnWidths = new int[services.size()+1];
		columnWidths[0] = 100;
		for(int i=1;i<columnWidths.length;i++) {
		        columnWidths[i] = (width-150)/services.size();
		}
		for(int i=0;i<columnWidths.length;i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
		}
		int tableHeight = table.getRowHeight()*table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.width-50,tableHeight));
		JScrollPane tableScroller = new JScrollPane(table);
		content.removeAll();
		JLabel title = new JLabel();
		StringBuffer text = new StringBuffer();
		text.append("<html>");
		text.append("<b>").append(this.messages.getString("UI3033")).append(":</b> ");
		text.append(isoDate.format((Date)context.get("begin"))).append(" ~ ").append(isoDate.format((Date)context.get("end")));
		text.append("<br>");
		text.append("</html>");
		title.setText(text.toString());
		title.setPreferredSize(new Dimension(this.width-60,50));
		JPanel outer = new JPanel();
		outer.setPreferredSize(new Dimension(this.width-40,350+tableHeight+50));
		outer.add(title);
		outer.add(chartPanel);
		outer.add(tableScroller);
		JScrollPane scroller = new JScrollPane(outer);
		scroller.setPreferredSize(new Dimension(this.width-20,height-100));
		content.add(scroller);
		content.validate();
		context.put("print",outer);
	}
	
	/**
	 * Reports on a single host. It parses the IP text from the context and fills in the context
	 * entries that the three section methods read. It then runs the outgoing traffic, antivirus
	 * and web hostname sections into a fresh inner panel, using their summed heights to size the
	 * layout.
	 */
	private void ipReport() {
		SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JPanel content;
		Hashtable context = this.context;
		// The caller's panel is kept in a local before "panel" in the context is replaced by the
		// inner panel, so the sections add to the inner panel and the finished report still goes
		// into the caller's.
		content = (JPanel)context.get("panel");
		content.removeAll();
		content.repaint();
		JLabel caption = new JLabel(this.messages.getString("UI3001"));
		JProgressBar indicator = new JProgressBar(0,100);
		indicator.setValue(0);
		indicator.setStringPainted(true);
		content.add(caption);
		content.add(indicator);
		content.validate();
		JPanel panel = new JPanel();
		// The "ip" entry must be a String here; a result of -1 skips every section, leaving an
		// empty report with only the heading.
		int ip = IpNetmask.ipToInt((String)context.get("ip"));
		context.put("ip",new Integer(ip)); // ip in integer
		// The sections compare against these full-timestamp strings, so this report uses the exact
		// begin and end instants rather than whole days.
		context.put("start",isoTime.format((Date)context.get("begin")));
		context.put("stop",isoTime.format((Date)context.get("end")));
		context.put("panel",panel);
		// Running total of section heights; each section adds 300 for its chart, its table height
		// and 30 for spacing.
		context.put("height",new Integer(0));
		if(ip!=-1) {
		// The progress bar jumps to 30, 60 and 90 as each section finishes; the sections run in
		// this fixed order, which is also their order on the page.
		outgoingTrafficSection(context);
		indicator.setValue(30);
		virusSection(context);
		indicator.setValue(60);
		hostnameSection(context);
		indicator.setValue(90);
		}
		// 60 pixels of slack are added to the summed section heights so the last table is not cut
		// off.
		panel.setPreferredSize(new Dimension(width-60,((Integer)context.get("height")).intValue()+60));
		content.removeAll();
		JLabel title = new JLabel();
		StringBuffer text = new StringBuffer();
		text.append("<html>");
		text.append("<b>").append(this.messages.getString("UI3033")).append(":</b> ");
		text.append((String)context.get("start")).append(" ~ ").append((String)context.get("stop"));
		text.append("<br>");
		text.append("<b>").append(this.messages.getString("UI3034")).append(":</b> ");
		text.append(IpNetmask.intToIp(ip));
		text.append("</html>");
		title.setText(text.toString());
		title.setPreferredSize(new Dimension(width-60,50));
		JPanel outer = new JPanel();
		// Adds 50 for the title, the sections' total height, and 130 more for gaps around the
		// inner panel.
		outer.setPreferredSize(
		    new Dimension(width-40,50+((Integer)context.get("height")).intValue()+50+80));
		outer.add(title);
		outer.add(panel);
		JScrollPane scroller = new JScrollPane(outer);
		scroller.setPreferredSize(new Dimension(width-20,height-100));
		content.add(scroller);
		content.validate();
		context.put("print",outer);
	}

	/**
	 * Ranks the host's outgoing (type 0) sessions by bytes per destination port and protocol. It
	 * shows the first reportTop pairs as 3D bars and ranked table rows, folds the rest into an
	 * "other" row, and ends with a total row. Totals include every pair, so the percentages of the
	 * ranked rows and the other row add up to 100 apart from rounding.
	 */
	private void outgoingTrafficSection(Hashtable context) {
		Hashtable session = context;
		int ip = ((Integer)context.get("ip")).intValue();
		int top = ((Integer)options.get("reportTop")).intValue();
		JPanel panel = (JPanel)session.get("panel");
		DecimalFormat kiloSize = new DecimalFormat("#,###,###");
	    DecimalFormat twoDecimals = new DecimalFormat("#,###,###.##");
		Vector rows = new Vector();
	    int count = 0;
	    long totalSessions = 0L;
	    long otherSessions = 0L;
	    long totalSize = 0L;
	    long otherSize = 0L;
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();

	    try {
	        StringBuffer sql = new StringBuffer();
		// Each result row is one port and protocol pair: column 1 is the port, 2 the session
		// count, 3 the bytes and 4 the protocol code.
		sql.append("select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and s_ip=")
		   .append(ip)
		   .append(" and ");
		sql.append("timestamp > '")
		   .append((String)session.get("start"))
		   .append("' and ")
		   .append("timestamp < '")
		   .append((String)session.get("stop"))
		   .append("' ");
		sql.append("group by t_port,protocol ");
		sql.append("order by transfered desc");
	        Statement statement = this.connection.createStatement();
	        ResultSet resultSet = statement.executeQuery(sql.toString());
	        while(resultSet.next()) {
		     // count is the zero-based rank; once it reaches reportTop, further rows only feed the
		     // "other" sums, but every row still adds to the totals below.
		     if(count < top) {
			 // The label is the port number, a slash and the lookup text for the protocol code; it
			 // names both the bar series and the table row.
			 StringBuffer label = new StringBuffer();
			 label.append(new Integer(resultSet.getInt(1)).toString())
			      .append("/")
			      .append(lookup.lookupKey("protocol",resultSet.getString(4)));
		     	 // Each pair is its own series in a single empty-named category, so the bars sit
		     	 // side by side and take their colours from the series.
		     	 dataset.setValue(new Long(resultSet.getLong(3)/1024L),label.toString(),"");
			 Vector r = new Vector();
			 r.add(new Integer(count+1));
			 r.add(label.toString());
		     	 r.add(kiloSize.format(resultSet.getInt(2)));
		     	 r.add(kiloSize.format(resultSet.getLong(3)/1024L));
			 // The raw byte count is kept in column 4 for now, because the total is only known
			 // once all rows are read; the next loop replaces it with a percentage string.
			 Long LninetyFive = new Long(resultSet.getLong(3));
			 r.add(LninetyFive);
		     	 rows.add(r);
		     } else {
		     	otherSize += resultSet.getLong(3);
		     	otherSessions += resultSet.getLong(2);
		     }
			 totalSize += resultSet.getLong(3);
		     totalSessions += resultSet.getLong(2);
		     count++;
	        }
            statement.close();
	    } catch(Exception ex) {
	        this.logger.error("Query single IP outgoing utilizaiton error!");
	    }
	    
    	// Second pass: turns each kept byte count into its share of all bytes. For example, 3,000
    	// of 12,000 bytes becomes "25%".
    	for(int i=0;i<rows.size();i++) {
		    Vector row = (Vector)rows.get(i);
		    Long sent = (Long)row.get(4);
		    float usage = ((float)sent.longValue()/(float)totalSize)*100f;
		    row.setElementAt(new StringBuffer()
		    	.append(twoDecimals.format(usage))
		    	.append("%").toString(),4);
		}
	    Vector rowOther = new Vector();
	    rowOther.add(this.messages.getString("UI3019"));
	    rowOther.add("");
	    rowOther.add(kiloSize.format(otherSessions));
	    rowOther.add(kiloSize.format(otherSize/1024L));
	    // "n/a" marks an other row with no sessions, that is, when reportTop or fewer pairs were
	    // found.
	    if(otherSessions == 0L) {
	        rowOther.add("n/a");
	    } else {
	        String s = twoDecimals.format((float)otherSize/ (float)totalSize * 100f);
	    rowOther.add(new StringBuffer().append(s).append("%").toString());
	    }
	    rows.add(rowOther);
	    Vector rowTotal = new Vector();
	    rowTotal.add(this.messages.getString("UI3020"));
	    rowTotal.add("");
	    rowTotal.add(kiloSize.format(totalSessions));
	    rowTotal.add(kiloSize.format(totalSize/1024L));
	    rowTotal.add("100%");
	    rows.add(rowTotal);
 
		StandardCategoryToolTipGenerator tooltip =
                            new StandardCategoryToolTipGenerator() {
              		public final String generateToolTip(CategoryDataset data,int series,int category) {
                        return (String)data.getRowKey(series);
                    }
		};
		// The title puts the configured reportTop value into "Top N".
		JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart3D(
			new StringBuffer()
				.append("Top ")
				.append(top).append(" ")
				.append(this.messages.getString("UI3021")).toString(),
		this.messages.getString("UI3022"),
		this.messages.getString("UI3023"),
		dataset,
		org.jfree.chart.plot.PlotOrientation.VERTICAL,
		false,
		true,
		false);
		chart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(width-80,300));
		Vector columnNames = new Vector();
		columnNames.add("#");
		columnNames.add(this.messages.getString("UI3022"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3023"));
		columnNames.add(this.messages.getString("UI3025"));
		JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row,int column) {
			    return false;
		}}) {
	  		public final TableCellRenderer getCellRenderer(int row,int column) {
      				DefaultTableCellRenderer renderer =
				(DefaultTableCellRenderer) super.getCellRenderer(row,column);
				if((row%2==1)&(row<getRowCount()-2)) {
				    renderer.setBackground(new Color(197,197,229));
				} else {
				    renderer.setBackground(getBackground());
				}
				// Rank, session count, kilobytes and percentage are right-aligned; only the port
				// and protocol label is left-aligned.
				if((column==0)|(column==2)|(column==3)|(column==4)) {
				    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				} else {
				    renderer.setHorizontalAlignment(SwingConstants.LEFT);
				}
				return renderer;
       		}};
    		((DefaultTableModel)table.getModel()).setDataVector(rows,columnNames);
    		int tableHeight = table.getRowHeight()*table.getRowCount();
    		table.setPreferredScrollableViewportSize(new Dimension(width-80,tableHeight));
    		// Fixed widths for the five columns, 680 pixels in total; the array length must match
    		// the five column names or getColumn would fail.
    		int[] columnWidths = {50,200,150,150,130};
    		for(int i=0;i<columnWidths.length;i++) {
        		table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
   		}

   		JScrollPane tableScroller = new JScrollPane(table);
   		// Reads the shared running height, adds this section's chart, table and spacing, and
   		// writes it back for the next section and for ipReport's final sizing.
   		int height = ((Integer)session.get("height")).intValue();
		height += 300+tableHeight+30;
   		session.put("height",new Integer(height));

   		panel.add(chartPanel);
   		panel.add(tableScroller);
	}

	/**
	 * Summarises antivirus events whose target is the host, grouped by virus name and status. The
	 * first reportTop groups become numbered table rows and pie slices, the rest go into an
	 * "other" row, and a total row follows. The pie is drawn once into a static image.
	 */
	private void virusSection(Hashtable context) {
		Hashtable session = context;
		int ip = ((Integer)context.get("ip")).intValue();
		int top = ((Integer)options.get("reportTop")).intValue();
		JPanel panel = (JPanel)session.get("panel");
		DecimalFormat kiloSize = new DecimalFormat("#,###,###");
		DecimalFormat twoDecimals = new DecimalFormat("#,###,###.##");
		Vector columnNames = new Vector();
		columnNames.add("#");
		columnNames.add(this.messages.getString("UI6002"));
		columnNames.add(this.messages.getString("UI6003"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3037"));
		Vector rows = new Vector();
		// Counts result rows, not distinct viruses, so one virus found with two statuses takes two
		// of the reportTop places.
		int top10 = 0;
		long total = 0L;
		long other = 0L;
		DefaultPieDataset dataset = new DefaultPieDataset();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select virus,count(virus) as counter,status from av where t_ip=")
			   .append(ip)
			   .append(" and ")
			   .append("timestamp > '")
			   .append((String)session.get("start"))
			   .append("' and ")
			   .append("timestamp < '")
			   .append((String)session.get("stop"))
			   .append("' ");
			sql.append("group by virus,status ");
			sql.append("order by counter desc");
			Statement statement = this.connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql.toString());
			while(resultSet.next()) {
				if(top10<top) {
					Vector row = new Vector();
					// A virus found with two statuses adds up in one slice.
					String slice = resultSet.getString(1);
					dataset.setValue(slice,new Integer(resultSet.getInt(2)+(dataset.getIndex(slice)<0 ? 0 : dataset.getValue(slice).intValue())));
					row.add(new Integer(top10+1));
					row.add(resultSet.getString(1));
					// The status column shows the lookup text for the stored status code, which
					// distinguishes the two rows of one virus.
					row.add(lookup.lookupKey("av_status",resultSet.getString(3)));
					row.add(kiloSize.format(resultSet.getInt(2)));
					// Column 4 briefly holds the raw count as an Integer and is turned into a
					// percentage string once the total is known.
					row.add(new Integer(resultSet.getInt(2)));
					rows.add(row);
		        } else {
					other += resultSet.getInt(2);
                }
					total += resultSet.getInt(2);
					top10++;
		    }
			statement.close();
	    } catch(Exception ex) {
	       this.logger.error("Error while querying virus summary!");
	    }
	    // Replaces each raw count with its share of all events, including those folded into
	    // "other". For example, 5 of 20 gives "25%".
	    for(int i=0;i<rows.size();i++) {
		    Vector row = (Vector)rows.get(i);
		    Integer hit = (Integer)row.get(4);
		    float usage = ((float)hit.intValue()/(float)total)*100f;
		    row.setElementAt(new StringBuffer()
		    	.append(twoDecimals.format(usage))
		    	.append("%").toString(),4);
		}
	    Vector rowOther = new Vector();
	    rowOther.add(this.messages.getString("UI3019"));
	    rowOther.add("");
		rowOther.add("");
	    rowOther.add(kiloSize.format(other));
	    // "n/a" shows when no group fell beyond the ranked ones.
	    if(other == 0L) {
	        rowOther.add("n/a");
	    } else {
	        String s = twoDecimals.format((float)other/ (float)total * 100f);
		    rowOther.add(new StringBuffer().append(s).append("%").toString());
	    }
	    rows.add(rowOther);
	    Vector rowTotal = new Vector();
	    rowTotal.add(this.messages.getString("UI3020"));
	    rowTotal.add("");
		rowTotal.add("");
	    rowTotal.add(kiloSize.format(total));
	    rowTotal.add("100%");
	    rows.add(rowTotal);
		// Unlike the outgoing section, the pie is shown as an image on a label, so it has no
		// tooltips even though the chart is made with tooltips on.
		JLabel chart = new JLabel();
		chart.setPreferredSize(new Dimension(width-80,300));
    		JFreeChart pieChart = org.jfree.chart.ChartFactory.createPieChart3D(
			new StringBuffer()
				.append("Top ")
				.append(top).append(" ")
				.append(this.messages.getString("UI6002")).toString(),
				dataset,
				false,
				true,
				false);
		BufferedImage pieImage = pieChart.createBufferedImage(width-80,300);
		chart.setIcon(new ImageIcon(pieImage));
		JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row,int column) {
	        	return false;
		}}) {
	  		public final TableCellRenderer getCellRenderer(int row,int column) {
      				DefaultTableCellRenderer renderer =
				(DefaultTableCellRenderer) super.getCellRenderer(row,column);
				if((row%2==1)&(row<getRowCount()-2)) {
					renderer.setBackground(new Color(197,197,229));
				} else {
					renderer.setBackground(getBackground());
				}
				if((column==0)|(column==2)|(column==3)|(column==4)) {
					renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				} else {
					renderer.setHorizontalAlignment(SwingConstants.LEFT);
				}
				return renderer;
       		}};
    		((DefaultTableModel)table.getModel()).setDataVector(rows,columnNames);
    		int tableHeight = table.getRowHeight()*table.getRowCount();
    		table.setPreferredScrollableViewportSize(new Dimension(width-80,tableHeight));
    		// Fixed widths for the five columns; the wide second column holds the virus name.
    		int[] columnWidths = {80,300,100,100,100};
    		for(int i=0;i<columnWidths.length;i++) {
        		table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
   		}
   		JScrollPane tableScroller = new JScrollPane(table);
   		// Adds this section's height to the shared total, in the same way as the outgoing section.
   		int height = ((Integer)session.get("height")).intValue();
		height += 300+tableHeight+30;
   		session.put("height",new Integer(height));
   		panel.add(chart);
   		panel.add(tableScroller);
	}

	/**
	 * Counts web filter events for the host's sessions with status 2, grouped by hostname. The
	 * first reportTop hostnames become bars and numbered rows, the rest go into an "other" row,
	 * and a total row follows. Percentages use the total over all hostnames.
	 */
	private void hostnameSection(Hashtable context) {
		Hashtable session = context;
		int ip = ((Integer)context.get("ip")).intValue();
		int reportTop = ((Integer)options.get("reportTop")).intValue();
		JPanel panel = (JPanel)session.get("panel");
		DecimalFormat kiloSize = new DecimalFormat("#,###,###");
		DecimalFormat twoDecimals = new DecimalFormat("#,###,###.##");
		Vector columnNames = new Vector();
		columnNames.add("#");
		columnNames.add(this.messages.getString("UI8002"));
		columnNames.add(this.messages.getString("UI8003"));
		columnNames.add(this.messages.getString("UI8004"));
		Vector rows = new Vector();
		int top10 = 0;
		long total = 0L;
		long other = 0L;
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select hostname,count(hostname) as counter from webfilter where status=2 and s_ip=")
			   .append(ip)
			   .append(" and ")
			   .append("timestamp > '")
			   .append((String)session.get("start"))
			   .append("' and ")
			   .append("timestamp < '")
			   .append((String)session.get("stop"))
			   .append("' ");
			sql.append("group by hostname ");
			sql.append("order by counter desc");
			Statement statement = this.connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql.toString());
			while(resultSet.next()) {
				if(top10<reportTop) {
					Vector row = new Vector();
					// Each hostname is its own bar series in one empty-named category, with the
					// hit count as the value.
					dataset.setValue(resultSet.getLong(2),resultSet.getString(1),"");
					row.add(new Integer(top10+1));
					row.add(resultSet.getString(1));
			        row.add(kiloSize.format(resultSet.getLong(2)));
					// Column 3 holds the raw count as a Long until the percentage pass below
					// replaces it with a string.
					row.add(new Long(resultSet.getLong(2)));
					rows.add(row);
		        } else {
					other += resultSet.getInt(2);
                }
					total += resultSet.getLong(2);
					top10++;
		    }
			statement.close();
	    } catch(Exception ex) {
	       this.logger.error("Error while querying visited hostname summary!");
	    }
	    // Turns each kept count into a share of all hits. For example, 30 of 120 gives "25%".
	    for(int i=0;i<rows.size();i++) {
		    Vector row = (Vector)rows.get(i);
		    Long hit = (Long)row.get(3);
		    float usage = ((float)hit.longValue()/(float)total)*100f;
		    row.setElementAt(new StringBuffer()
		    	.append(twoDecimals.format(usage))
		    	.append("%").toString(),3);
		}
	    Vector rowOther = new Vector();
	    rowOther.add(this.messages.getString("UI3019"));
	    rowOther.add("");
	    rowOther.add(kiloSize.format(other));
	    // "n/a" marks that every hostname fitted within the ranked rows.
	    if(other == 0L) {
	        rowOther.add("n/a");
	    } else {
	        String s = twoDecimals.format((float)other/ (float)total * 100f);
		    rowOther.add(new StringBuffer().append(s).append("%").toString());
	    }
	    rows.add(rowOther);
	    Vector rowTotal = new Vector();
	    rowTotal.add(this.messages.getString("UI3020"));
	    rowTotal.add("");
	    rowTotal.add(kiloSize.format(total));
	    rowTotal.add("100%");
	    rows.add(rowTotal);
		StandardCategoryToolTipGenerator tooltip =
			new StandardCategoryToolTipGenerator() {
				public final String generateToolTip(CategoryDataset data,int series,int category) {
                return (String)data.getRowKey(series);
            }
		};
	// A ChartPanel is used, unlike the pie section, so the hostname tooltips set below work on
	// hover.
	JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart3D(
			new StringBuffer()
				.append("Top ")
				.append(reportTop).append(" ")
				.append(this.messages.getString("UI8005")).toString(),
		this.messages.getString("UI8002"),
		this.messages.getString("UI8003"),
		dataset,
		org.jfree.chart.plot.PlotOrientation.VERTICAL,
		false,
		true,
		false);
	chart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
	ChartPanel chartPanel = new ChartPanel(chart);
	chartPanel.setPreferredSize(new Dimension(width-80,300));
	Vector columnNames2 = new Vector();
	columnNames2.add("#");
	columnNames2.add(this.messages.getString("UI8002"));
	columnNames2.add(this.messages.getString("UI8003"));
	columnNames2.add(this.messages.getString("UI8004"));
	JTable table = new JTable(new DefaultTableModel() {
		public final boolean isCellEditable(int row,int column) {
            return false;
        }}) {
	    	public final TableCellRenderer getCellRenderer(int row,int column) {
      				DefaultTableCellRenderer renderer =
				(DefaultTableCellRenderer) super.getCellRenderer(row,column);
				// Same striping rule as the other tables; the last two rows, other and total, stay
				// unshaded.
				if((row%2==1)&(row<getRowCount()-2)) {
					renderer.setBackground(new Color(197,197,229));
			        } else {
					renderer.setBackground(getBackground());
                }
				// Rank, count and percentage are right-aligned; the hostname is left-aligned.
				if((column==0)|(column==2)|(column==3)) {
			        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
			    } else {
					renderer.setHorizontalAlignment(SwingConstants.LEFT);
			}
			return renderer;
       		}};
	((DefaultTableModel)table.getModel()).setDataVector(rows,columnNames2);
	int tableHeight = table.getRowHeight()*table.getRowCount();
	table.setPreferredScrollableViewportSize(new Dimension(width-80,tableHeight));
	// Four fixed widths, matching the four column names in columnNames2.
	int[] columnWidths2 = {50,300,150,180};
	for(int i=0;i<columnWidths2.length;i++) {
		    table.getColumnModel().getColumn(i).setPreferredWidth(columnWidths2[i]);
	}
	JScrollPane tableScroller = new JScrollPane(table);
	// Last section to run, so after this addition "height" holds the combined height that ipReport
	// uses to size the inner and outer panels.
	int height = ((Integer)session.get("height")).intValue();
	height += 300+tableHeight+30;
	session.put("height",new Integer(height));
	panel.add(chartPanel);
	panel.add(tableScroller);
	}


	
}
