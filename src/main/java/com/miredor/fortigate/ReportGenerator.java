/*
 * Turns rows of a firewall log table, read over JDBC, into seven Swing report pages and rebuilds
 * them whenever an Observable it watches notifies it. update copies the period, the top-N count
 * and other options out of the shared settings Hashtable, then calls the builders one after
 * another. Each builder swaps its panel to a loading view and runs queries whose two timestamp
 * placeholders are bound by preparePeriodQuery. It then builds JFreeChart charts and JTables and
 * swaps the panel to the finished page. For the ALL network the two filter builders turn every
 * configured subnet except ALL into an OR of range tests. Every builder stores its page in the
 * prints map, six may export it to PDF, and five may send a daily mail timed by per-report
 * Calendar entries kept in the emailtimer map.
 */
package com.miredor.fortigate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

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
import org.jfree.data.general.DefaultPieDataset;

/**
 * Report Generator
 */
public final class ReportGenerator implements Observer
{
	// Settings
	Hashtable settings;
	// Report Period
	String[] reportPeriod;
	// Top Count
	int topCount;
	// DB Connection
	Connection connection;
	// I18N
	ResourceBundle messages;
	// Logger
	Logger logger;
	// Lookup Catalog
	PredefinedCatalog lookup;
	// Updating Flag
	boolean updating;
	// Panel Sizes
	int panelWidth = 740;
	/**
	 * Preferred pixel size of each finished report page; the builders derive chart, table and
	 * scroll sizes from these two values, e.g. chart panels 50 narrower at 690 and the summary
	 * table viewport 10 narrower at 730.
	 */
	int panelHeight = 555;
	// Date Formats
	SimpleDateFormat dayFormat, timeFormat;

	/**
	 * Constructor
	 * 
	 * @param settings
	 *            Configuration Settings
	 */
	public ReportGenerator(Hashtable settings)
	{
		// Every collaborator is pulled out of the settings map once: the log appender under
		// logger, the ResourceBundle under i18n, the JDBC Connection under dbc and the lookup
		// catalog under lookup. Each value is cast, so an entry of the wrong type fails here with
		// a ClassCastException. The two-slot period array and both date formats are created once
		// and reused by every later update.
		LicenseVerifier.verifyCertificate();
		this.updating = false;
		this.settings = settings;
		this.logger = Logger.getLogger("Firewall");
		this.logger.addAppender((FileAppender)this.settings.get("logger"));
		this.messages = (ResourceBundle)this.settings.get("i18n");
		this.connection = (Connection)this.settings.get("dbc");
		this.lookup = (PredefinedCatalog)this.settings.get("lookup");
		this.reportPeriod = new String[2];
		// dayFormat renders only today's date, and timeFormat parses that date joined with the
		// emailsched time, so emailsched has to follow the HH:mm:ss pattern for the mail timers to
		// start.
		this.dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Update Notify
	 */
	public final void update(Observable o, Object arg)
	{
		// The period, the network choice and the top count are re-read from settings on every
		// notify, so settings changed between notifies take effect on the next build.
		LicenseVerifier.verifyCertificate();
		// Sync Configurations
		this.reportPeriod[0] = (String)this.settings.get("reportStart");
		this.reportPeriod[1] = (String)this.settings.get("reportStop");
		this.settings.get("reportNetwork");
		// reportTop must be an Integer; it caps how many ranked rows the port, service and host
		// rankings list before the remaining groups are folded into an other row.
		this.topCount = ((Integer)this.settings.get("reportTop")).intValue();

		// Update Report Only if not Updating
		if (!this.updating)
		{
			// The flag drops a notify that arrives while a build is running instead of queueing
			// it; the dropped notify is only logged. It is cleared once the last report finishes
			// or one fails.
			this.updating = true;
			// The builders run in a fixed order and share only settings and fields, and each
			// catches its own query errors, so a logged query failure in one does not stop the
			// next. An unchecked exception that escapes a builder, such as a ClassCastException or
			// NullPointerException from a missing setting, skips every builder after it.
			try
			{
				this.buildSummaryReport();
				this.buildOutgoingPortReport();
				this.buildIncomingPortReport();
				this.buildHostUtilizationReport();
				this.buildProtocolThreatReport();
				this.buildHostThreatReport();
				this.buildSessionDetailReport();
			}
			catch (RuntimeException exception)
			{
				// The exception is logged with its stack trace; panels of builders that did not
				// run keep what they showed before, and the builder that failed may leave its
				// loading view on screen.
				this.logger.error("Report update error!", exception);
			}
			finally
			{
				this.updating = false;
			}
		}
		else
		{
			this.logger.warn("Got update notify while still updating!");
		}
	}

	/**
	 * Build Source IP Filter
	 * 
	 * @return IP Filter
	 */
	private String buildSourceIpFilter()
	{
		// Produces an OR of strict range tests on s_ip, one per configured subnet other than ALL,
		// for use inside parentheses in the ALL case. With subnets A and B the result reads ( s_ip
		// > netA and s_ip < bcastA ) or ( s_ip > netB and s_ip < bcastB ), so rows whose address
		// equals the network or broadcast value never match. Hashtable key order is unspecified,
		// so clause order can change between runs without changing the meaning. A map holding only
		// ALL yields an empty string.
		StringBuffer ipFilter = new StringBuffer(), subnetBuffer;
		IpNetmask addr;
		Vector validSubnets = new Vector();

		// Get Available Subnets
		Hashtable subnets = (Hashtable)this.settings.get("subnets");

		// Iterate Subnet List
		for (Enumeration e = subnets.keys(); e.hasMoreElements();)
		{
			// Find Valid Network
			String subnetName = (String)e.nextElement();
			// ALL names the combined view rather than an address range, so it contributes no
			// clause.
			if (!subnetName.equals("ALL"))
			{
				String subnetValue = (String)subnets.get(subnetName);

				// Add Subnet Filter
				addr = new IpNetmask(subnetValue);
				// The values from IpNetmask are appended as text into the SQL and compared against
				// s_ip, which the other queries read as an int column.
				subnetBuffer = new StringBuffer("( s_ip > ");
				subnetBuffer.append(addr.getNetwork());
				subnetBuffer.append(" and s_ip < ");
				subnetBuffer.append(addr.getBroadcast());
				subnetBuffer.append(" )");
				validSubnets.add(subnetBuffer.toString());
			}
		}

		// Build IP Filter
		for (int i = 0; i < validSubnets.size(); i++)
		{
			// Every clause except the last gets a trailing or, so no separator dangles at the end;
			// with a single subnet the one clause is returned as is.
			if (i != validSubnets.size() - 1)
			{
				subnetBuffer = new StringBuffer((String)validSubnets.get(i));
				subnetBuffer.append(" or ");
				ipFilter.append(subnetBuffer.toString());
			}
			else
			{
				ipFilter.append((String)validSubnets.get(i));
			}
		}

		// Return IP Filter
		return ipFilter.toString();
	}

	/**
	 * Build Destination IP Filter
	 * 
	 * @return IP Filter
	 */
	private String buildDestinationIpFilter()
	{
		// Built the same way as buildSourceIpFilter but tested against t_ip, so it selects rows
		// whose target lies in any configured subnet; the incoming, threat and session builders
		// use it.
		StringBuffer ipFilter = new StringBuffer(), subnetBuffer;
		IpNetmask addr;
		Vector validSubnets = new Vector();

		// Get Available Subnets
		Hashtable subnets = (Hashtable)this.settings.get("subnets");

		// Iterate Subnet List
		for (Enumeration e = subnets.keys(); e.hasMoreElements();)
		{
			// Find Valid Network
			String subnetName = (String)e.nextElement();
			if (!subnetName.equals("ALL"))
			{
				String subnetValue = (String)subnets.get(subnetName);

				// Add Subnet Filter
				addr = new IpNetmask(subnetValue);
				subnetBuffer = new StringBuffer("( t_ip > ");
				subnetBuffer.append(addr.getNetwork());
				subnetBuffer.append(" and t_ip < ");
				subnetBuffer.append(addr.getBroadcast());
				subnetBuffer.append(" )");
				validSubnets.add(subnetBuffer.toString());
			}
		}

		// Build IP Filter
		for (int i = 0; i < validSubnets.size(); i++)
		{
			if (i != validSubnets.size() - 1)
			{
				subnetBuffer = new StringBuffer((String)validSubnets.get(i));
				subnetBuffer.append(" or ");
				ipFilter.append(subnetBuffer.toString());
			}
			else
			{
				ipFilter.append((String)validSubnets.get(i));
			}
		}

		// Return IP Filter
		return ipFilter.toString();
	}

	/**
	 * Prepare Query Bound to Report Period
	 * 
	 * @param query
	 *            Query with Start and Stop Placeholders
	 * @return Prepared Statement
	 */
	private PreparedStatement preparePeriodQuery(String query) throws SQLException
	{
		// reportStart goes to the first placeholder and reportStop to the second, so each query
		// passed here must have its lower-bound marker first and its upper-bound marker second,
		// and any further marker would stay unbound. Callers compare with strict > and <, so rows
		// stamped exactly at either bound are left out. The statement comes back open and the
		// caller closes it, which also closes its ResultSet.
		PreparedStatement ps = this.connection.prepareStatement(query);
		ps.setString(1, this.reportPeriod[0]);
		ps.setString(2, this.reportPeriod[1]);
		return ps;
	}

	/**
	 * Build Summary Report
	 */
	private void buildSummaryReport()
	{
		// Get Subnets
		Hashtable subnets = (Hashtable)this.settings.get("subnets");
		// The summary needs entries named DMZ and INTERNAL in the subnets map; their ranges drive
		// the four transfer rows, the two HTTP rows and the right pie chart.
		String natSubnet = (String)subnets.get("DMZ");
		String ignoreSubnet = (String)subnets.get("INTERNAL");

		// Get Report Panels
		Hashtable panels = (Hashtable)this.settings.get("reports");

		// Report Panel
		JPanel summaryPanel = (JPanel)panels.get(this.messages
				.getString("UI3000"));

		// Show Loading Message
		summaryPanel.removeAll();
		// The panel is emptied and shows a label with a 0 to 100 progress bar while the queries
		// run; the bar advances by 10 after each query and stands at 90 when chart building
		// starts.
		summaryPanel.repaint();
		JLabel summaryLoadingLabel = new JLabel(this.messages
				.getString("UI3001"));
		final JProgressBar summaryProgressBar = new JProgressBar(0, 100);
		summaryProgressBar.setValue(0);
		summaryProgressBar.setStringPainted(true);
		summaryPanel.add(summaryLoadingLabel);
		summaryPanel.add(summaryProgressBar);
		summaryPanel.validate();

		// Table Data
		DecimalFormat df = new DecimalFormat("#,###,###");
		// Each summary row is a two-element Vector of label and formatted value, matching the two
		// blank header columns set later; the first row shows the period as start ~ stop.
		Vector summaryRows = new Vector();
		// Counts and KB totals start at zero, so a query that yields no row leaves its part of the
		// pie charts at zero.
		long blockedEvents = 0, bypassedEvents = 0;
		long natTransferred = 0, ignoreTransferred = 0, summaryTransferred = 0;

		Vector summaryRow = new Vector();
		summaryRow.add(this.messages.getString("UI3002"));
		summaryRow.add(new StringBuffer(String.valueOf(this.reportPeriod[0])).append(" ~ ")
				.append(this.reportPeriod[1]).toString());
		summaryRows.add(summaryRow);

		// Query Summary Information
		try
		{
			StringBuffer query;

			// Blocked Access Events
			query = new StringBuffer(
					"select count(*) from firewall where type=1 and timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			// type=1 rows are counted as blocked events and, in the next query, type=0 rows as
			// bypassed events, as the log messages name them; the strict timestamp bounds come
			// from preparePeriodQuery.
			ResultSet accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				blockedEvents = accessEvents.getLong(1);
				summaryRow = new Vector();
				summaryRow.add(this.messages.getString("UI3003"));
				summaryRow.add(df.format(blockedEvents));
				summaryRows.add(summaryRow);
			}
			else
			{
				this.logger.error("Error while querying blocked access event count!");
			}
			// The statement is closed through its ResultSet before the accessEvents variable is
			// reused, which releases both.
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(10);

			// Bypassed Access Events
			query = new StringBuffer(
					"select count(*) from firewall where type=0 and timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				bypassedEvents = accessEvents.getLong(1);
				summaryRow = new Vector();
				summaryRow.add(this.messages.getString("UI3004"));
				summaryRow.add(df.format(bypassedEvents));
				summaryRows.add(summaryRow);
			}
			else
			{
				this.logger.error("Error while querying granted access event count!");
			}
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(20);

			// Total Data Transferred
			query = new StringBuffer(
					"select sum(sent)+sum(rcvd) from firewall where type=0");
			// Bytes in both directions of every granted row in the period; the sum is divided by
			// 1024 with integer division, so 5000 bytes show as 4 KB. A SUM over no rows is SQL
			// NULL, which getLong returns as 0.
			query.append(" and timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				summaryTransferred = accessEvents.getLong(1) / 1024;
			}
			else
			{
				this.logger.error("Error while querying total granted utilization!");
			}
			// Unlike the count rows, this row is added whether or not a result row came back, so
			// the table always has a total-transfer line.
			summaryRow = new Vector();
			summaryRow.add(this.messages.getString("UI3005"));
			summaryRow.add(df.format(summaryTransferred));
			summaryRows.add(summaryRow);
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(30);

			// DMZ Outgoing Data Transferred
			IpNetmask addr = new IpNetmask(natSubnet);
			query = new StringBuffer(
					"select sum(sent)+sum(rcvd) from firewall where type=0");
			query.append(" and s_ip > ");
			query.append(addr.getNetwork());
			query.append(" and ");
			query.append("s_ip < ");
			query.append(addr.getBroadcast());
			query.append(" and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				natTransferred += accessEvents.getLong(1) / 1024;
			}
			else
			{
				this.logger.error("Error while querying DMZ outgoing transfer!");
			}
			summaryRow = new Vector();
			summaryRow.add(this.messages.getString("UI3006"));
			// The row shows this query's own KB by rereading column 1, because natTransferred
			// accumulates both DMZ directions.
			summaryRow.add(df.format(accessEvents.getLong(1) / 1024));
			summaryRows.add(summaryRow);
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(40);

			// DMZ Incoming Data Transferred
			query = new StringBuffer(
					"select sum(sent)+sum(rcvd) from firewall where type=0");
			query.append(" and t_ip > ");
			query.append(addr.getNetwork());
			query.append(" and ");
			query.append("t_ip < ");
			query.append(addr.getBroadcast());
			query.append(" and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				natTransferred += accessEvents.getLong(1) / 1024;
			}
			else
			{
				this.logger.error("Error while querying DMZ incoming transfer!");
			}
			summaryRow = new Vector();
			summaryRow.add(this.messages.getString("UI3007"));
			// Same as the outgoing row: column 1 of the current result row is reread so the row
			// shows only the incoming amount.
			summaryRow.add(df.format(accessEvents.getLong(1) / 1024));
			summaryRows.add(summaryRow);
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(50);

			// Internal Subnet Outgoing Data Transferred
			IpNetmask internalAddr = new IpNetmask(ignoreSubnet);
			query = new StringBuffer(
					"select sum(sent)+sum(rcvd) from firewall where type=0");
			query.append(" and s_ip > ");
			query.append(internalAddr.getNetwork());
			query.append(" and ");
			query.append("s_ip < ");
			query.append(internalAddr.getBroadcast());
			query.append(" and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				ignoreTransferred += accessEvents.getLong(1) / 1024;
			}
			else
			{
				this.logger.error("Error while querying internal outgoing transfer!");
			}
			summaryRow = new Vector();
			summaryRow.add(this.messages.getString("UI3008"));
			summaryRow.add(df.format(accessEvents.getLong(1) / 1024));
			summaryRows.add(summaryRow);
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(60);

			// Internal Subnet Incoming Data Transferred
			query = new StringBuffer(
					"select sum(sent)+sum(rcvd) from firewall where type=0");
			query.append(" and t_ip > ");
			query.append(internalAddr.getNetwork());
			query.append(" and ");
			query.append("t_ip < ");
			query.append(internalAddr.getBroadcast());
			query.append(" and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				ignoreTransferred += accessEvents.getLong(1) / 1024;
			}
			else
			{
				this.logger.error("Error while querying internal incoming transfer!");
			}
			summaryRow = new Vector();
			summaryRow.add(this.messages.getString("UI3009"));
			summaryRow.add(df.format(accessEvents.getLong(1) / 1024));
			summaryRows.add(summaryRow);
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(70);

			// DMZ HTTP Access
			query = new StringBuffer(
					"select sum(sent)+sum(rcvd) from firewall where type=0");
			query.append(" and t_ip > ");
			query.append(addr.getNetwork());
			query.append(" and ");
			query.append("t_ip < ");
			query.append(addr.getBroadcast());
			query.append(" and ");
			// The HTTP rows add t_port 80 to the range test: the DMZ row counts traffic whose
			// target is in the DMZ, while the internal row below counts traffic whose source is
			// internal.
			query.append("t_port = 80 and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				summaryRow = new Vector();
				summaryRow.add(this.messages.getString("UI3010"));
				summaryRow.add(df.format(accessEvents.getLong(1) / 1024));
				summaryRows.add(summaryRow);
			}
			else
			{
				this.logger.error("Error while querying DMZ incoming http access!");
			}
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(80);

			// Internal Subnet HTTP Access
			query = new StringBuffer(
					"select sum(sent)+sum(rcvd) from firewall where type=0");
			query.append(" and s_ip > ");
			query.append(internalAddr.getNetwork());
			query.append(" and ");
			query.append("s_ip < ");
			query.append(internalAddr.getBroadcast());
			query.append(" and ");
			query.append("t_port =80 and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			accessEvents = this.preparePeriodQuery(query.toString()).executeQuery();
			if (accessEvents.next())
			{
				summaryRow = new Vector();
				summaryRow.add(this.messages.getString("UI3011"));
				summaryRow.add(df.format(accessEvents.getLong(1) / 1024));
				summaryRows.add(summaryRow);
			}
			else
			{
				this.logger.error("Error while querying internal outgoing http access!");
			}
			accessEvents.getStatement().close();
			summaryProgressBar.setValue(90);
		}
		catch (Exception ex)
		{
			// A failing query jumps here, so the rows after it are absent and the counters keep
			// what had been gathered; charts and table are still built from those partial values,
			// and only a fixed message is logged.
			this.logger.error("Query summary information error!");
		}

		// Build Pie Charts
		JLabel leftChartLabel, rightChartLabel;
		leftChartLabel = new JLabel();
		leftChartLabel.setPreferredSize(new Dimension(350, 250));
		rightChartLabel = new JLabel();
		rightChartLabel.setPreferredSize(new Dimension(350, 250));

		// Create Datasets
		DefaultPieDataset leftPieData = new DefaultPieDataset();
		// Each slice is a truncated percentage of all events: 30 blocked and 70 bypassed give
		// slices of 30 and 70, while 1 and 2 give 33 and 66 because intValue drops the fraction.
		leftPieData.setValue(this.messages.getString("UI3012"), new Integer(
				new Float(((float)blockedEvents / (float)(blockedEvents + bypassedEvents)) * 100).intValue()));
		leftPieData.setValue(this.messages.getString("UI3013"), new Integer(
				new Float(((float)bypassedEvents / (float)(blockedEvents + bypassedEvents)) * 100).intValue()));
		JFreeChart leftChart = ChartFactory.createPieChart3D(this.messages
				.getString("UI3014"), leftPieData, true, true, false);
		// The chart is rendered once into a 350 by 250 image and shown as a label icon, so these
		// two charts have no hover tooltips, unlike the ChartPanel charts of the other reports.
		BufferedImage chartRender = leftChart.createBufferedImage(350, 250);
		leftChartLabel.setIcon(new ImageIcon(chartRender));

		DefaultPieDataset rightPieData = new DefaultPieDataset();
		// Slices are the DMZ and INTERNAL KB sums over total granted KB, truncated like the left
		// chart: 200 KB DMZ and 300 KB internal out of 1000 KB give 20 and 30. Because each range
		// adds both directions, traffic from one range to the other counts in both slices.
		rightPieData.setValue(this.messages.getString("UI3015"), new Integer(
				new Float(((float)natTransferred / (float)summaryTransferred) * 100).intValue()));
		rightPieData.setValue(this.messages.getString("UI3016"), new Integer(
				new Float(((float)ignoreTransferred / (float)summaryTransferred) * 100).intValue()));
		JFreeChart rightChart = ChartFactory.createPieChart3D(this.messages
				.getString("UI3017"), rightPieData, true, true, false);
		chartRender = rightChart.createBufferedImage(350, 250);
		rightChartLabel.setIcon(new ImageIcon(chartRender));

		// Remove Loading Message
		summaryPanel.removeAll();
		summaryPanel.validate();

		// Build Chart Panel
		JPanel chartPanel = new JPanel();
		// Both chart labels sit side by side in a flow-layout panel that becomes the top half of
		// the split pane; the loading view was removed only after both images had been rendered.
		chartPanel.add(leftChartLabel);
		chartPanel.add(rightChartLabel);

		// Build Table Panel
		JPanel tablePanel = new JPanel();
		Vector headerColumns = new Vector();
		headerColumns.add("");
		headerColumns.add("");
		// The anonymous model makes every cell read-only, and the anonymous JTable right-aligns
		// the value column.
		JTable summaryTable = new JTable(new DefaultTableModel()
		{
			public final boolean isCellEditable(int row, int column)
			{
				// Table Cells Not Editable
				return false;
			}
		})
		{
			// Right Align Value Column
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// DefaultTableModel reports Object for every column, so JTable hands back its
				// single shared default renderer, a DefaultTableCellRenderer. Because that one
				// instance paints every cell, both branches set the alignment; otherwise the last
				// setting would carry over to the next cell.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Alignment
				if (column == 1)
				{
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};
		// The viewport is 10 pixels narrower than the page and 160 high, about ten rows at the
		// default 16-pixel row height, enough for the eleven summary rows with little scrolling.
		summaryTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 10, 160));

		// Re-init Table Model
		DefaultTableModel tableModel = (DefaultTableModel)summaryTable.getModel();
		// setDataVector installs the Vector of row Vectors together with the two blank headers,
		// replacing the empty model created above.
		tableModel.setDataVector(summaryRows, headerColumns);
		tablePanel.add(new JScrollPane(summaryTable));

		// Build Split Pane
		JSplitPane summarySplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				chartPanel, tablePanel);
		// The split pane fills the page less 95 pixels of height, 460 at the default 555, with
		// charts on top and the table below; one-touch arrows let either half be collapsed.
		summarySplit.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight - 95));
		summarySplit.setOneTouchExpandable(true);
		summaryPanel.add(summarySplit);
		summaryPanel.validate();

		// Print
		Hashtable prints = (Hashtable)this.settings.get("prints");
		// The prints map keeps the latest finished component under the localized report title,
		// replacing the one stored by the previous update.
		prints.put(this.messages.getString("UI3000"), summarySplit);

		// Export to PDF
		if (this.settings.containsKey("pdf"))
		{
			// The pdf setting holds a directory path; the file name is that directory, a slash and
			// the localized report title, passed to PdfExporter together with the whole summary
			// panel.
			StringBuffer pdfFileName = new StringBuffer((String)this.settings
					.get("pdf"));
			pdfFileName.append("/");
			pdfFileName.append(this.messages.getString("UI3000"));
			PdfExporter.exportToPdf(pdfFileName.toString(), summaryPanel);
		}
	}

	/**
	 * Build Outgoing Port Report
	 */
	private void buildOutgoingPortReport()
	{
		// df prints whole numbers with thousands separators; pf adds up to two decimals for
		// percentages, so a third of the total prints as 33.33.
		DecimalFormat df = new DecimalFormat("#,###,###");
		DecimalFormat pf = new DecimalFormat("#,###,###.##");

		// Get Report Panels
		Hashtable panels = (Hashtable)this.settings.get("reports");

		// Report Panel
		JPanel outgoingPanel = (JPanel)panels.get(this.messages
				.getString("UI3021"));

		// Show Loading Message
		outgoingPanel.removeAll();
		outgoingPanel.repaint();
		JLabel outgoingLoadingLabel = new JLabel(this.messages
				.getString("UI3001"));
		final JProgressBar outgoingProgressBar = new JProgressBar(0, 100);
		outgoingProgressBar.setValue(0);
		outgoingProgressBar.setStringPainted(true);
		outgoingPanel.add(outgoingLoadingLabel);
		outgoingPanel.add(outgoingProgressBar);
		outgoingPanel.validate();

		// Query Outgoing Utilization
		int listRank = 0;
		// outgoingSent and otherPortCount add session counts (column 2); totalSent and
		// otherPortSent add bytes (column 3).
		long outgoingSent = 0, otherPortSent = 0, otherPortCount = 0;
		long totalSent = 0;
		Vector tableData = new Vector();
		DefaultCategoryDataset barChartData = new DefaultCategoryDataset();
		try
		{
			StringBuffer query;
			// reportNetwork chooses between ALL, which keeps rows whose source is in any
			// configured subnet, and one named subnet, which keeps rows leaving it: source inside
			// the range and target outside. Only type=0 rows are counted in either case.
			String subnetName = (String)this.settings.get("reportNetwork");
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and (");
				query.append(this.buildSourceIpFilter());
				query.append(") and ");
			}
			else
			{
				Hashtable subnets = (Hashtable)this.settings.get("subnets");
				String accessSubnet = (String)subnets.get(subnetName);
				IpNetmask addr = new IpNetmask(accessSubnet);
				query = new StringBuffer(
						"select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and ");
				query.append("((s_ip > ");
				query.append(addr.getNetwork());
				query.append(" and s_ip < ");
				query.append(addr.getBroadcast());
				query.append(") and ");
				query.append("not ( t_ip > ");
				query.append(addr.getNetwork());
				query.append(" and t_ip < ");
				query.append(addr.getBroadcast());
				query.append(")) and ");
			}
			// Grouping by port and protocol and sorting by total bytes descending puts the busiest
			// services first, so the loop ranks them in that order.
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			query.append(" ");
			query.append("group by t_port,protocol ");
			query.append("order by transfered desc");
			PreparedStatement s = this.preparePeriodQuery(query.toString());
			ResultSet trafficEvents = s.executeQuery();
			// The first topCount groups become ranked rows and bar chart entries; each later group
			// only adds into the other totals, while every group adds into the grand totals. With
			// topCount 10 and 25 groups, ranks 1 to 10 are listed and 15 groups are folded into
			// the other row.
			while (trafficEvents.next())
			{
				if (listRank < this.topCount)
				{
					Vector row = new Vector();
					// The label joins the port number with the lookup catalog's label for the
					// protocol code, separated by a slash; it serves as the bar's row key, its
					// tooltip and the table's second column.
					String portInfo = new Integer(trafficEvents.getInt(1))
							.toString();
					portInfo += "/"
							+ this.lookup.lookupKey("protocol", trafficEvents
									.getString(4));
					barChartData.setValue(new Long(trafficEvents.getLong(3) / 1024), portInfo, "");
					row.add(new Integer(listRank + 1));
					row.add(portInfo);
					row.add(df.format(trafficEvents.getInt(2)));
					row.add(df.format(trafficEvents.getLong(3) / 1024));
					// The raw byte count is kept as a Long in the last cell until totalSent is
					// known; the percentage loop after the query replaces it with a string.
					row.add(new Long(trafficEvents.getLong(3)));
					tableData.add(row);
				}
				else
				{
					otherPortSent += trafficEvents.getLong(3);
					otherPortCount += trafficEvents.getLong(2);
				}
				totalSent += trafficEvents.getLong(3);
				outgoingSent += trafficEvents.getLong(2);
				listRank++;
			}
			// When a call inside the loop throws, control goes to the catch, tableData keeps the
			// rows built so far and the totals cover only the groups already read.
			s.close();
		}
		catch (Exception ex)
		{
			this.logger.error("Query subnet outgoing utilizaiton error!");
		}

		// Calculate Percentages
		for (int r = 0; r < tableData.size(); r++)
		{
			Vector row = (Vector)tableData.get(r);
			// A ranked row's share is its bytes over totalSent: 2048 of 8192 bytes gives 25,
			// printed as 25%.
			float percent = ((float)((Long)row.get(4)).longValue() / (float) totalSent) * 100;
			String percentInfo = pf.format(percent) + "%";
			row.setElementAt(percentInfo, 4);
		}

		// Append Other Port Data
		Vector otherRow = new Vector();
		otherRow.add(this.messages.getString("UI3019"));
		otherRow.add("");
		otherRow.add(df.format(otherPortCount));
		otherRow.add(df.format(otherPortSent / 1024));
		// otherPortCount is a session count, so when every group made the top N the share is shown
		// as n/a; otherwise it is other bytes over total bytes.
		if (otherPortCount == 0)
		{
			otherRow.add("n/a");
		}
		else
		{
			String percentInfo = pf.format((otherPortSent / (float) totalSent) * 100);
			percentInfo += "%";
			otherRow.add(percentInfo);
		}
		tableData.add(otherRow);

		// Append Summary Data
		Vector totalRow = new Vector();
		// The total row carries every session, all KB and a fixed 100%; it and the other row are
		// always the last two rows, which the renderer's shading rule relies on.
		totalRow.add(this.messages.getString("UI3020"));
		totalRow.add("");
		totalRow.add(df.format(outgoingSent));
		totalRow.add(df.format(totalSent / 1024));
		totalRow.add("100%");
		tableData.add(totalRow);

		// Build Bar Chart
		StandardCategoryToolTipGenerator tooltip = new StandardCategoryToolTipGenerator()
		{
			// Tooltips show the bar's row key, which is the port/protocol label, instead of the
			// default series and value text.
			public final String generateToolTip(CategoryDataset data, int row,
					int col)
			{
				return (String)data.getRowKey(row);
			}
		};
		StringBuffer barTitle = new StringBuffer("Top ");
		barTitle.append(this.topCount);
		barTitle.append(" ");
		barTitle.append(this.messages.getString("UI3021"));
		// The title is Top, the topCount and the localized report title; legend off, tooltips on
		// and URLs off, with the KB values set above on the value axis.
		JFreeChart barChart = ChartFactory
				.createBarChart3D(barTitle.toString(), this.messages
						.getString("UI3022"), this.messages
						.getString("UI3023"), barChartData,
						PlotOrientation.VERTICAL, false, true, false);
		// Setting the generator on the renderer applies it to every bar, and the ChartPanel shows
		// it when the mouse hovers over a bar.
		barChart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
		JPanel outgoingGraphPanel = new ChartPanel(barChart);
		outgoingGraphPanel.setPreferredSize(new Dimension(this.panelWidth - 50, 300));
		outgoingProgressBar.setValue(50);

		// Build Table
		Vector headerColumns = new Vector();
		headerColumns.add("#");
		headerColumns.add(this.messages.getString("UI3022"));
		headerColumns.add(this.messages.getString("UI3024"));
		headerColumns.add(this.messages.getString("UI3023"));
		headerColumns.add(this.messages.getString("UI3025"));
		JTable outgoingTable = new JTable(new DefaultTableModel()
		{
			public final boolean isCellEditable(int row, int column)
			{
				// Table Cells Not Editable
				return false;
			}
		})
		{
			// Set Background Color
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// The renderer is shared by all cells, so background and alignment are set on
				// every call. Odd rows are shaded except the last two, the other and total rows:
				// with 14 rows the test row < 12 shades rows 1, 3, 5, 7, 9 and 11, while rows 12
				// and 13 keep the table background.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Background Color
				if ((row % 2 == 1) & (row < this.getRowCount() - 2))
				{
					renderer.setBackground(new Color(197, 197, 229));
				}
				else
				{
					renderer.setBackground(this.getBackground());
				}
				// Set Alignment
				if ((column == 0) | (column == 2) | (column == 3)
						| (column == 4))
				{
					// The rank and the three numeric columns are right-aligned; only the port
					// label is left-aligned.
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};

		// Re-init Table Model
		DefaultTableModel tableModel = (DefaultTableModel)outgoingTable.getModel();
		// tableHeight is rows times row height, e.g. 14 rows at the default 16 pixels give 224, so
		// the viewport shows the whole table and scrolling happens in the outer page scroll pane.
		tableModel.setDataVector(tableData, headerColumns);
		int tableHeight = outgoingTable.getRowHeight()
				* outgoingTable.getRowCount();
		outgoingTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
		// Set Category Columns Width (for better format)
		int[] columnWidth = new int[] { 50, 200, 150, 150, 150 };
		// Five preferred widths, one per header column in header order; the loop matches the five
		// header names added just above.
		for (int i = 0; i < columnWidth.length; i++)
		{
			TableColumn column = outgoingTable.getColumnModel()
					.getColumn(i);
			column.setPreferredWidth(columnWidth[i]);
		}

		// Build Panel
		outgoingPanel.removeAll();
		// The loading view is cleared before the finished page is added, and the table keeps its
		// own scroll pane sized to the full table.
		JScrollPane scrollPane = new JScrollPane(outgoingTable);

		// Add Header
		JLabel headerLabel = new JLabel();
		// The header label uses Swing's HTML rendering to show the period and the selected network
		// on two lines.
		StringBuffer headerInfo = new StringBuffer("<html><b>");
		headerInfo.append(this.messages.getString("UI3033"));
		headerInfo.append(":</b> ");
		headerInfo.append(this.reportPeriod[0]);
		headerInfo.append(" ~ ");
		headerInfo.append(this.reportPeriod[1]);
		headerInfo.append("<br>");
		headerInfo.append("<b>");
		headerInfo.append(this.messages.getString("UI3034"));
		headerInfo.append(":</b> ");
		headerInfo.append((String)this.settings.get("reportNetwork"));
		headerInfo.append("</html>");
		headerLabel.setText(headerInfo.toString());
		headerLabel.setPreferredSize(new Dimension(this.panelWidth - 20, 50));

		// Pack Panels
		JPanel mainPanel = new JPanel();
		// Height leaves room for the 50-pixel header, the 300-pixel chart plus 50 of gaps, the
		// table and 50 more; with 14 rows at 16 pixels that is 350 + 224 + 50 = 624.
		mainPanel.setPreferredSize(new Dimension(this.panelWidth - 20, 350 + tableHeight + 50));
		mainPanel.add(headerLabel);
		mainPanel.add(outgoingGraphPanel);
		mainPanel.add(scrollPane);
		JScrollPane aScrollPane = new JScrollPane(mainPanel);
		aScrollPane.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
		outgoingPanel.add(aScrollPane);
		outgoingPanel.validate();

		// Print
		Hashtable prints = (Hashtable)this.settings.get("prints");
		// Stored under the same localized title as the panel lookup, replacing the component from
		// the previous update.
		prints.put(this.messages.getString("UI3021"), mainPanel);

		// Export to PDF
		if (this.settings.containsKey("pdf"))
		{
			StringBuffer pdfFileName = new StringBuffer((String)this.settings
					.get("pdf"));
			pdfFileName.append("/");
			pdfFileName.append(this.messages.getString("UI3021"));
			PdfExporter.exportToPdf(pdfFileName.toString(), mainPanel);
		}

		// Check if User Enabled Email Notify
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & 
			((Boolean)this.settings.get("emailnotify")).booleanValue())
		{
			// Get Current Date and Time
			Calendar currentTime = Calendar.getInstance();
			// Get Email Scheduler Timer
			Hashtable timers = (Hashtable)this.settings.get("emailtimer");
			// The single & evaluates both sides, so emailnotify must be a Boolean in settings even
			// when the feature field is not ENTERPRISE. Mail for this report is due once a day at
			// the emailsched time, tracked by a Calendar stored in emailtimer under the report
			// title.
			Calendar schedTime;
			if (!timers.containsKey(this.messages.getString("UI3021")))
			{
				// Create a Schedule Time and Put it to Timer
				Date schedDate = null;
				try 
				{
					// The first time, the slot is today's date joined with emailsched and parsed
					// with the full timestamp pattern; a slot already past moves to tomorrow. With
					// emailsched 08:00:00 and a first update at 09:30, the slot becomes tomorrow
					// at 08:00, so no mail goes out on this update.
					StringBuffer ds = new StringBuffer(this.dayFormat.format(currentTime.getTime()));
					ds.append(" ");
					ds.append((String)this.settings.get("emailsched"));
					schedDate = this.timeFormat.parse(ds.toString());
				}
				catch (Exception ex)
				{
					this.logger.error("Error parsing email notify time!");
					// A bad emailsched ends the method at once; this block is last, so only the
					// mail is skipped, and because no timer was stored the parse is tried again on
					// the next update.
					return;
				}
				schedTime = Calendar.getInstance();
				schedTime.setTime(schedDate);
				// Add 1 Day If Passed
				if (schedTime.before(currentTime))
				{
					schedTime.add(Calendar.DATE, 1);
				}
				timers.put(this.messages.getString("UI3021"), schedTime);
			}
			else
			{
				// Hashtable.get returns the stored Calendar itself, so the one-day advance after
				// sending changes the map entry in place.
				schedTime = (Calendar)timers.get(this.messages.getString("UI3021"));
			}
			
			// Process Timeout Notify Job
			if (currentTime.after(schedTime))
			{
				// Create Temporary Image File
				File tmpImg = null;
				try 
				{
					// Once the slot has passed, the chart is saved as a JPEG at its on-screen size
					// under a relative path, which resolves against the working directory; the
					// mail body refers to the image as cid:inline1.
					tmpImg = new File("img3021.jpg");
					ChartUtilities.saveChartAsJPEG(tmpImg, barChart, this.panelWidth - 50, 300);
				}
				catch (Exception ex)
				{
					// A failed save is only logged; the mail is still built and sent with tmpImg.
					this.logger.error("Error creating image file for email notify!");
				}

				// Send Email Notify
				StringBuffer eb = new StringBuffer();
				// The body repeats the page header, the chart reference and every tableData row,
				// other and total included, as an HTML table; by now column 4 of each row holds
				// its percentage string.
				eb.append("<html><body><table><tr><td><b>");
				eb.append(this.messages.getString("UI3033"));
				eb.append(":</b> ");
				eb.append(this.reportPeriod[0]);
				eb.append(" ~ ");
				eb.append(this.reportPeriod[1]);
				eb.append("<br>");
				eb.append("<b>");
				eb.append(this.messages.getString("UI3034"));
				eb.append(":</b> ");
				eb.append((String)this.settings.get("reportNetwork"));
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<img src=\"cid:inline1\">");
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<table border=1 width=100%>");
				eb.append("<tr><th>#</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3022"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3024"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3023"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3025"));
				eb.append("</th></tr>");
				for (int i = 0; i < tableData.size(); i++) {
					Vector d = (Vector)tableData.get(i);
					eb.append("<tr><td align=right>");
					eb.append(d.get(0));
					eb.append("</td>");
					eb.append("<td>");
					eb.append(d.get(1));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(2));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(3));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(4));
					eb.append("</td></tr>");
				}
				eb.append("</table></td></tr>");
				eb.append("</table></body></html>");
				// Mailer receives the SMTP server setting, the recipient setting, the localized
				// report title, the HTML body and the image file, in that order.
				Mailer.sendMail((String)this.settings
					.get("emailsmtp"), (String)this.settings
					.get("emailrcpt"), this.messages
					.getString("UI3021"), eb.toString(), tmpImg);

				// Delete Temporary Image File
				tmpImg.delete();

				// Update Timer Run Again in Next Day
				schedTime.add(Calendar.DATE, 1);
				// The next slot is exactly one day after the previous one rather than after now: a
				// slot of 08:00 that is sent at 10:15 moves to 08:00 the following day.
				timers.put(this.messages.getString("UI3021"), schedTime);
			}
		}
	}

	/**
	 * Build Incoming Port Report
	 */
	private void buildIncomingPortReport()
	{
		// Mirrors the outgoing report with the direction reversed: ALL uses
		// buildDestinationIpFilter, and a named subnet keeps rows whose target is inside and
		// source outside. Rows still group by t_port, so the ranking shows which target ports
		// inside the network carried the most bytes.
		DecimalFormat df = new DecimalFormat("#,###,###");
		DecimalFormat pf = new DecimalFormat("#,###,###.##");

		// Get Report Panels
		Hashtable panels = (Hashtable)this.settings.get("reports");

		// Report Panel
		JPanel incomingPanel = (JPanel)panels.get(this.messages
				.getString("UI3026"));

		// Show Loading Message
		incomingPanel.removeAll();
		incomingPanel.repaint();
		JLabel incomingLoadingLabel = new JLabel(this.messages
				.getString("UI3001"));
		final JProgressBar incomingProgressBar = new JProgressBar(0, 100);
		incomingProgressBar.setValue(0);
		incomingProgressBar.setStringPainted(true);
		incomingPanel.add(incomingLoadingLabel);
		incomingPanel.add(incomingProgressBar);
		incomingPanel.validate();

		// Query Incoming Utilization
		int listRank = 0;
		// incomingRcvd and otherPortCount add session counts from column 2, while totalRcvd and
		// otherPortRcvd add bytes from column 3.
		long incomingRcvd = 0, otherPortRcvd = 0, otherPortCount = 0;
		long totalRcvd = 0;
		Vector tableData = new Vector();
		DefaultCategoryDataset barChartData = new DefaultCategoryDataset();
		try
		{
			PreparedStatement s = null;
			StringBuffer query;
			String subnetName = (String)this.settings.get("reportNetwork");
			// The same ALL versus named-subnet choice as the outgoing report, with s_ip and t_ip
			// swapped in the range tests.
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and (");
				query.append(this.buildDestinationIpFilter());
				query.append(") and ");
			}
			else
			{
				Hashtable subnets = (Hashtable)this.settings.get("subnets");
				String accessSubnet = (String)subnets.get(subnetName);
				IpNetmask addr = new IpNetmask(accessSubnet);
				query = new StringBuffer(
						"select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and ");
				query.append("((t_ip > ");
				query.append(addr.getNetwork());
				query.append(" and t_ip < ");
				query.append(addr.getBroadcast());
				query.append(") and ");
				query.append("not ( s_ip > ");
				query.append(addr.getNetwork());
				query.append(" and s_ip < ");
				query.append(addr.getBroadcast());
				query.append(")) and ");
			}
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			query.append(" ");
			query.append("group by t_port,protocol ");
			query.append("order by transfered desc");
			s = this.preparePeriodQuery(query.toString());
			ResultSet trafficEvents = s.executeQuery();
			while (trafficEvents.next())
			{
				// The first topCount groups are ranked and charted; the rest only feed the other
				// totals, and every group feeds the grand totals.
				if (listRank < this.topCount)
				{
					Vector row = new Vector();
					String portInfo = new Integer(trafficEvents.getInt(1))
							.toString();
					portInfo += "/"
							+ this.lookup.lookupKey("protocol", trafficEvents
									.getString(4));
					// Bar heights are KB by integer division, so a group with under 1024 bytes
					// shows a zero-height bar.
					barChartData.setValue(new Long(trafficEvents.getLong(3) / 1024), portInfo, "");
					row.add(new Integer(listRank + 1));
					row.add(portInfo);
					row.add(df.format(trafficEvents.getInt(2)));
					row.add(df.format(trafficEvents.getLong(3) / 1024));
					row.add(new Long(trafficEvents.getLong(3)));
					tableData.add(row);
				}
				else
				{
					otherPortRcvd += trafficEvents.getLong(3);
					otherPortCount += trafficEvents.getLong(2);
				}
				totalRcvd += trafficEvents.getLong(3);
				incomingRcvd += trafficEvents.getLong(2);
				listRank++;
			}
			s.close();
		}
		catch (Exception ex)
		{
			this.logger.error("Query subnet incoming utilizaiton error!");
		}

		// Calculate Percentages
		for (int r = 0; r < tableData.size(); r++)
		{
			Vector row = (Vector)tableData.get(r);
			// Share of all incoming bytes: 1024 of 4096 gives 25%.
			float percent = ((float)((Long)row.get(4)).longValue() / (float) totalRcvd) * 100;
			String percentInfo = pf.format(percent) + "%";
			row.setElementAt(percentInfo, 4);
		}

		// Append Other Port Data
		Vector otherRow = new Vector();
		otherRow.add(this.messages.getString("UI3019"));
		otherRow.add("");
		otherRow.add(df.format(otherPortCount));
		otherRow.add(df.format(otherPortRcvd / 1024));
		// n/a appears when no group fell past the top N; otherwise the other share is its bytes
		// over totalRcvd.
		if (otherPortCount == 0)
		{
			otherRow.add("n/a");
		}
		else
		{
			String percentInfo = pf.format((otherPortRcvd / (float) totalRcvd) * 100);
			percentInfo += "%";
			otherRow.add(percentInfo);
		}
		tableData.add(otherRow);

		// Append Summary Data
		Vector totalRow = new Vector();
		// The total row, like the other row above it, must stay last for the shading rule to leave
		// both unshaded.
		totalRow.add(this.messages.getString("UI3020"));
		totalRow.add("");
		totalRow.add(df.format(incomingRcvd));
		totalRow.add(df.format(totalRcvd / 1024));
		totalRow.add("100%");
		tableData.add(totalRow);

		// Build Bar Chart
		StandardCategoryToolTipGenerator tooltip = new StandardCategoryToolTipGenerator()
		{
			// Tooltip shows the port/protocol row key of the hovered bar.
			public final String generateToolTip(CategoryDataset data, int row,
					int col)
			{
				return (String)data.getRowKey(row);
			}
		};
		StringBuffer barTitle = new StringBuffer("Top ");
		barTitle.append(this.topCount);
		barTitle.append(" ");
		barTitle.append(this.messages.getString("UI3026"));
		JFreeChart barChart = ChartFactory.createBarChart3D(
				barTitle.toString(), this.messages
						.getString("UI3022"), this.messages
						.getString("UI3023"), barChartData,
				PlotOrientation.VERTICAL, false, true, false);
		barChart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
		JPanel incomingGraphPanel = new ChartPanel(barChart);
		incomingGraphPanel.setPreferredSize(new Dimension(this.panelWidth - 50, 300));
		incomingProgressBar.setValue(50);

		// Build Table
		Vector headerColumns = new Vector();
		headerColumns.add("#");
		headerColumns.add(this.messages.getString("UI3022"));
		headerColumns.add(this.messages.getString("UI3024"));
		headerColumns.add(this.messages.getString("UI3023"));
		headerColumns.add(this.messages.getString("UI3025"));
		JTable incomingTable = new JTable(new DefaultTableModel()
		{
			public final boolean isCellEditable(int row, int column)
			{
				// Table Cells Not Editable
				return false;
			}
		})
		{
			// Set Background Color
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// The shared renderer is reset on every call; odd rows are shaded except the final
				// other and total rows, the same rule as the outgoing table.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Background Color
				if ((row % 2 == 1) & (row < this.getRowCount() - 2))
				{
					renderer.setBackground(new Color(197, 197, 229));
				}
				else
				{
					renderer.setBackground(this.getBackground());
				}
				// Set Alignment
				if ((column == 0) | (column == 2) | (column == 3)
						| (column == 4))
				{
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};

		// Re-init Table Model
		DefaultTableModel tableModel = (DefaultTableModel)incomingTable.getModel();
		tableModel.setDataVector(tableData, headerColumns);
		// Rows times row height sizes the viewport to the whole table; the page scroll pane
		// handles overflow.
		int tableHeight = incomingTable.getRowHeight()
				* incomingTable.getRowCount();
		incomingTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
		// Set Category Columns Width (for better format)
		int[] columnWidth = new int[] { 50, 200, 150, 150, 150 };
		for (int i = 0; i < columnWidth.length; i++)
		{
			TableColumn column = incomingTable.getColumnModel()
					.getColumn(i);
			column.setPreferredWidth(columnWidth[i]);
		}

		// Build Panel
		incomingPanel.removeAll();
		JScrollPane scrollPane = new JScrollPane(incomingTable);

		// Add Header
		JLabel headerLabel = new JLabel();
		StringBuffer headerInfo = new StringBuffer("<html><b>");
		headerInfo.append(this.messages.getString("UI3033"));
		headerInfo.append(":</b> ");
		headerInfo.append(this.reportPeriod[0]);
		headerInfo.append(" ~ ");
		headerInfo.append(this.reportPeriod[1]);
		headerInfo.append("<br>");
		headerInfo.append("<b>");
		headerInfo.append(this.messages.getString("UI3034"));
		headerInfo.append(":</b> ");
		headerInfo.append((String)this.settings.get("reportNetwork"));
		headerInfo.append("</html>");
		headerLabel.setText(headerInfo.toString());
		headerLabel.setPreferredSize(new Dimension(this.panelWidth - 20, 50));

		// Pack Panels
		JPanel mainPanel = new JPanel();
		// Same sizing as the outgoing page: 350 for chart and gaps, the table, and 50 for the
		// header.
		mainPanel.setPreferredSize(new Dimension(this.panelWidth - 20, 350 + tableHeight + 50));
		mainPanel.add(headerLabel);
		mainPanel.add(incomingGraphPanel);
		mainPanel.add(scrollPane);
		JScrollPane aScrollPane = new JScrollPane(mainPanel);
		aScrollPane.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
		incomingPanel.add(aScrollPane);
		incomingPanel.validate();

		// Print
		Hashtable prints = (Hashtable)this.settings.get("prints");
		// Replaces the previous update's incoming page in the prints map.
		prints.put(this.messages.getString("UI3026"), mainPanel);

		// Export to PDF
		if (this.settings.containsKey("pdf"))
		{
			StringBuffer pdfFileName = new StringBuffer((String)this.settings
					.get("pdf"));
			pdfFileName.append("/");
			pdfFileName.append(this.messages.getString("UI3026"));
			PdfExporter.exportToPdf(pdfFileName.toString(), mainPanel);
		}

		// Check if User Enabled Email Notify
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & 
			((Boolean)this.settings.get("emailnotify")).booleanValue())
		{
			// Get Current Date and Time
			Calendar currentTime = Calendar.getInstance();
			// Get Email Scheduler Timer
			Hashtable timers = (Hashtable)this.settings.get("emailtimer");
			// The timer key is this report's own title, so each report keeps an independent daily
			// slot even when all share one emailsched time.
			Calendar schedTime;
			if (!timers.containsKey(this.messages.getString("UI3026")))
			{
				// Create a Schedule Time and Put it to Timer
				Date schedDate = null;
				try 
				{
					// Same slot set-up as the outgoing report: today's date plus emailsched, moved
					// to tomorrow when already past.
					StringBuffer ds = new StringBuffer(this.dayFormat.format(currentTime.getTime()));
					ds.append(" ");
					ds.append((String)this.settings.get("emailsched"));
					schedDate = this.timeFormat.parse(ds.toString());
				}
				catch (Exception ex)
				{
					this.logger.error("Error parsing email notify time!");
					// Leaving here skips only this report's mail; the page, print entry and PDF
					// are already done.
					return;
				}
				schedTime = Calendar.getInstance();
				schedTime.setTime(schedDate);
				// Add 1 Day If Passed
				if (schedTime.before(currentTime))
				{
					schedTime.add(Calendar.DATE, 1);
				}
				timers.put(this.messages.getString("UI3026"), schedTime);
			}
			else
			{
				schedTime = (Calendar)timers.get(this.messages.getString("UI3026"));
			}
			
			// Process Timeout Notify Job
			if (currentTime.after(schedTime))
			{
				// Create Temporary Image File
				File tmpImg = null;
				try 
				{
					// img3026.jpg differs from the file names of the other reports, so reports
					// built in one update do not overwrite each other's image before mailing.
					tmpImg = new File("img3026.jpg");
					ChartUtilities.saveChartAsJPEG(tmpImg, barChart, this.panelWidth - 50, 300);
				}
				catch (Exception ex)
				{
					this.logger.error("Error creating image file for email notify!");
				}

				// Send Email Notify
				StringBuffer eb = new StringBuffer();
				// Body layout matches the outgoing mail: header, inline chart reference and every
				// table row including other and total.
				eb.append("<html><body><table><tr><td><b>");
				eb.append(this.messages.getString("UI3033"));
				eb.append(":</b> ");
				eb.append(this.reportPeriod[0]);
				eb.append(" ~ ");
				eb.append(this.reportPeriod[1]);
				eb.append("<br>");
				eb.append("<b>");
				eb.append(this.messages.getString("UI3034"));
				eb.append(":</b> ");
				eb.append((String)this.settings.get("reportNetwork"));
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<img src=\"cid:inline1\">");
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<table border=1 width=100%>");
				eb.append("<tr><th>#</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3022"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3024"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3023"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3025"));
				eb.append("</th></tr>");
				for (int i = 0; i < tableData.size(); i++) {
					Vector d = (Vector)tableData.get(i);
					eb.append("<tr><td align=right>");
					eb.append(d.get(0));
					eb.append("</td>");
					eb.append("<td>");
					eb.append(d.get(1));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(2));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(3));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(4));
					eb.append("</td></tr>");
				}
				eb.append("</table></td></tr>");
				eb.append("</table></body></html>");
				Mailer.sendMail((String)this.settings
					.get("emailsmtp"), (String)this.settings
					.get("emailrcpt"), this.messages
					.getString("UI3026"), eb.toString(), tmpImg);

				// Delete Temporary Image File
				tmpImg.delete();

				// Update Timer Run Again in Next Day
				schedTime.add(Calendar.DATE, 1);
				// Advances the stored slot by one day from its previous value.
				timers.put(this.messages.getString("UI3026"), schedTime);
			}
		}
	}

	/**
	 * Build Host Utilization Report
	 */
	private void buildHostUtilizationReport()
	{
		// The subnet named by reportNetwork is parsed before the loading view appears, even for
		// ALL, where the queries then use the combined source filter instead.
		IpNetmask accessSubnet;
		Hashtable subnets = (Hashtable)this.settings.get("subnets");
		String subnetName = (String)this.settings.get("reportNetwork");
		String subnetValue = (String)subnets.get(subnetName);
		accessSubnet = new IpNetmask(subnetValue);
		Vector ips = new Vector();
		DecimalFormat df = new DecimalFormat("#,###,###");
		DecimalFormat pf = new DecimalFormat("#,###,###.##");

		// Get Report Panels
		Hashtable panels = (Hashtable)this.settings.get("reports");

		// Report Panel
		JPanel workstationPanel = (JPanel)panels.get(this.messages
				.getString("UI3030"));

		// Show Loading Message
		workstationPanel.removeAll();
		workstationPanel.repaint();
		JLabel workstationLoadingLabel = new JLabel(this.messages
				.getString("UI3001"));
		final JProgressBar workstationProgressBar = new JProgressBar(0, 100);
		workstationProgressBar.setValue(0);
		workstationProgressBar.setStringPainted(true);
		workstationPanel.add(workstationLoadingLabel);
		workstationPanel.add(workstationProgressBar);
		workstationPanel.validate();

		// Query Subnet Utilization
		long subnetTransferred = 0, hostTransferred = 0;
		// First query: total bytes from the chosen source range across all row types, the
		// denominator for each host's share; unlike the port reports it has no type filter, so
		// blocked and granted rows both count.
		try
		{
			PreparedStatement s = null;
			StringBuffer query;
			// ALL wraps the combined source filter in parentheses; a named subnet tests s_ip
			// against its range with strict bounds.
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select sum(sent)+sum(rcvd) from firewall where (");
				query.append(this.buildSourceIpFilter());
				query.append(") and ");
			}
			else
			{
				query = new StringBuffer(
						"select sum(sent)+sum(rcvd) from firewall where (s_ip > ");
				query.append(accessSubnet.getNetwork());
				query.append(" and s_ip < ");
				query.append(accessSubnet.getBroadcast());
				query.append(") and ");
			}
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			s = this.preparePeriodQuery(query.toString());
			ResultSet utilizationEvents = s.executeQuery();
			if (utilizationEvents.next())
			{
				subnetTransferred = utilizationEvents.getLong(1);
			}
			s.close();
		}
		catch (Exception ex)
		{
			this.logger.error("Query subnet utilization error!");
		}

		// Query Subnet Workstations
		try
		{
			// Second query: one row per distinct source address in the range, kept as Integers in
			// ips for the per-host loop.
			PreparedStatement s = null;
			StringBuffer query;
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select s_ip from firewall where (");
				query.append(this.buildSourceIpFilter());
				query.append(") and ");
			}
			else
			{
				query = new StringBuffer(
						"select s_ip from firewall where (s_ip > ");
				query.append(accessSubnet.getNetwork());
				query.append(" and s_ip < ");
				query.append(accessSubnet.getBroadcast());
				query.append(") and ");
			}
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			query.append(" ");
			// GROUP BY s_ip yields each source address once; there is no ordering, so rows appear
			// in whatever order the database returns.
			query.append("group by s_ip");
			s = this.preparePeriodQuery(query.toString());
			ResultSet subnetEvents = s.executeQuery();
			while (subnetEvents.next())
			{
				ips.add(new Integer(subnetEvents.getInt(1)));
			}
			s.close();
		}
		catch (Exception ex)
		{
			this.logger.error("Query subnet workstation list error!");
		}
		// Progress jumps to 20 after the two range queries; the per-host loop spreads the
		// remaining 80.
		workstationProgressBar.setValue(20);

		// Query for Record Count and Transferred KB Per IP
		Vector header = new Vector();
		header.add(this.messages.getString("UI3031"));
		header.add(this.messages.getString("UI3024"));
		header.add(this.messages.getString("UI3023"));
		header.add(this.messages.getString("UI3025"));
		Vector tableData = new Vector();
		// Each host costs two more queries, so N hosts mean 2N + 2 queries in all; a host whose
		// queries throw is logged and left out while the rest still appear.
		for (int i = 0; i < ips.size(); i++)
		{
			try
			{
				PreparedStatement s = null;
				StringBuffer query;
				Vector d = new Vector();
				// Column 0 is the address text from IpNetmask.intToIp, columns 1 and 2 the
				// formatted record count and KB, column 3 the share of the range total.
				d.add(IpNetmask.intToIp(((Integer)ips.get(i)).intValue()));

				// Count Records
				query = new StringBuffer(
						"select count(*) from firewall where s_ip = ");
				query.append(((Integer)ips.get(i)).intValue());
				query.append(" and ");
				query.append("timestamp > ?");
				query.append(" and ");
				query.append("timestamp < ?");
				// Counts every row from this source in the period, of any type, matching the
				// unfiltered denominator above.
				s = this.preparePeriodQuery(query.toString());
				ResultSet hostEvents = s.executeQuery();
				if (hostEvents.next())
				{
					d.add(df.format(hostEvents.getInt(1)));
				}
				s.close();

				// Calculate Transferred KB
				query = new StringBuffer(
						"select sum(sent)+sum(rcvd) from firewall where s_ip = ");
				query.append(((Integer)ips.get(i)).intValue());
				query.append(" and ");
				query.append("timestamp > ?");
				query.append(" and ");
				query.append("timestamp < ?");
				s = this.preparePeriodQuery(query.toString());
				hostEvents = s.executeQuery();
				if (hostEvents.next())
				{
					// hostTransferred holds this host's byte sum for the share computed below.
					hostTransferred = hostEvents.getLong(1);
					d.add(df.format(hostEvents.getLong(1) / 1024));
				}
				s.close();
				// Share of the range total: a host with 512 of 2048 bytes gets 25, shown as 25%.
				float percent = ((float)hostTransferred / (float) subnetTransferred) * 100;
				String percentInfo = pf.format(percent) + "%";
				d.add(percentInfo);
				tableData.add(d);
				// Integer division sets the step: with 3 hosts each step is 80 / 3 = 26, so the
				// bar shows 20, 46 and 72 across the loop.
				workstationProgressBar.setValue(20 + (80 / ips.size()) * i);
			}
			catch (Exception ex)
			{
				this.logger.error("Query host utilization error!");
			}
		}

		// Build Table Label
		JLabel tableTitle = new JLabel(this.messages
				.getString("UI3032"));
		// The table title label is centred and spans almost the full page width.
		tableTitle.setHorizontalAlignment(JLabel.CENTER);
		tableTitle.setPreferredSize(new Dimension(this.panelWidth - 10, 50));

		// Build Table
		JTable workstationTable = new JTable(new DefaultTableModel()
		{
			// Unlike the other tables, the host column reports itself editable, so a double click
			// opens a cell editor on the address.
			public final boolean isCellEditable(int row, int column)
			{
				// Only the Host Column is Editable
				if (column == 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		})
		{
			// Set Background Color
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// row < getRowCount() holds for every painted row, so every odd row is shaded;
				// this table has no other or total rows to spare.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Background Color
				if ((row % 2 == 1) & (row < this.getRowCount()))
				{
					renderer.setBackground(new Color(197, 197, 229));
				}
				else
				{
					renderer.setBackground(this.getBackground());
				}
				// Set Alignment
				if ((column == 1) | (column == 2) | (column == 3))
				{
					// The three numeric columns are right-aligned; the address column stays
					// left-aligned.
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};

		// Re-init Table Model
		DefaultTableModel tableModel = (DefaultTableModel)workstationTable.getModel();
		// Installs the per-host rows under the four localized headers.
		tableModel.setDataVector(tableData, header);
		int tableHeight = workstationTable.getRowHeight()
				* workstationTable.getRowCount();
		workstationTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 30, tableHeight));
		// Set Category Columns Width (for better format)
		int[] columnWidth = new int[] { 250, 150, 150, 150 };
		// Four preferred widths matching the four headers, with the address column widest.
		for (int i = 0; i < columnWidth.length; i++)
		{
			TableColumn column = workstationTable.getColumnModel()
					.getColumn(i);
			column.setPreferredWidth(columnWidth[i]);
		}

		// Build Panel
		workstationPanel.removeAll();
		JScrollPane scrollPane = new JScrollPane(workstationTable);

		// Add Header
		JLabel headerLabel = new JLabel();
		StringBuffer headerInfo = new StringBuffer("<html><b>");
		headerInfo.append(this.messages.getString("UI3033"));
		headerInfo.append(":</b> ");
		headerInfo.append(this.reportPeriod[0]);
		headerInfo.append(" ~ ");
		headerInfo.append(this.reportPeriod[1]);
		headerInfo.append("<br>");
		headerInfo.append("<b>");
		headerInfo.append(this.messages.getString("UI3034"));
		headerInfo.append(":</b> ");
		headerInfo.append((String)this.settings.get("reportNetwork"));
		headerInfo.append("</html>");
		headerLabel.setText(headerInfo.toString());
		headerLabel.setPreferredSize(new Dimension(this.panelWidth - 20, 50));

		// Pack Panels
		JPanel mainPanel = new JPanel();
		// Height is the 50-pixel header, the table and another 50; the default flow layout places
		// header, title and table one under another at this width.
		mainPanel.setPreferredSize(new Dimension(this.panelWidth - 20, 50 + tableHeight + 50));
		mainPanel.add(headerLabel);
		mainPanel.add(tableTitle);
		mainPanel.add(scrollPane);
		JScrollPane aScrollPane = new JScrollPane(mainPanel);
		aScrollPane.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
		workstationPanel.add(aScrollPane);
		workstationPanel.validate();

		// Print
		Hashtable prints = (Hashtable)this.settings.get("prints");
		// Replaces the previous update's host page in the prints map.
		prints.put(this.messages.getString("UI3030"), mainPanel);

		// Export to PDF
		if (this.settings.containsKey("pdf"))
		{
			StringBuffer pdfFileName = new StringBuffer((String)this.settings
					.get("pdf"));
			pdfFileName.append("/");
			pdfFileName.append(this.messages.getString("UI3030"));
			PdfExporter.exportToPdf(pdfFileName.toString(), mainPanel);
		}

		// Check if User Enabled Email Notify
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & 
			((Boolean)this.settings.get("emailnotify")).booleanValue())
		{
			// Get Current Date and Time
			Calendar currentTime = Calendar.getInstance();
			// Get Email Scheduler Timer
			Hashtable timers = (Hashtable)this.settings.get("emailtimer");
			Calendar schedTime;
			// This report's slot is kept under its own title in the shared emailtimer map.
			if (!timers.containsKey(this.messages.getString("UI3030")))
			{
				// Create a Schedule Time and Put it to Timer
				Date schedDate = null;
				try 
				{
					StringBuffer ds = new StringBuffer(this.dayFormat.format(currentTime.getTime()));
					ds.append(" ");
					ds.append((String)this.settings.get("emailsched"));
					schedDate = this.timeFormat.parse(ds.toString());
				}
				catch (Exception ex)
				{
					this.logger.error("Error parsing email notify time!");
					return;
				}
				schedTime = Calendar.getInstance();
				schedTime.setTime(schedDate);
				// Add 1 Day If Passed
				if (schedTime.before(currentTime))
				{
					schedTime.add(Calendar.DATE, 1);
				}
				timers.put(this.messages.getString("UI3030"), schedTime);
			}
			else
			{
				schedTime = (Calendar)timers.get(this.messages.getString("UI3030"));
			}
			
			// Process Timeout Notify Job
			if (currentTime.after(schedTime))
			{
				// Send Email Notify
				StringBuffer eb = new StringBuffer();
				// This mail carries no chart, so the body has no image reference and null is
				// passed as the attachment; the address column is written left-aligned.
				eb.append("<html><body><table><tr><td><b>");
				eb.append(this.messages.getString("UI3033"));
				eb.append(":</b> ");
				eb.append(this.reportPeriod[0]);
				eb.append(" ~ ");
				eb.append(this.reportPeriod[1]);
				eb.append("<br>");
				eb.append("<b>");
				eb.append(this.messages.getString("UI3034"));
				eb.append(":</b> ");
				eb.append((String)this.settings.get("reportNetwork"));
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<table border=1 width=100%>");
				eb.append("<tr><th>");
				eb.append(this.messages.getString("UI3031"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3024"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3023"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3025"));
				eb.append("</th></tr>");
				for (int i = 0; i < tableData.size(); i++) {
					Vector d = (Vector)tableData.get(i);
					eb.append("<tr><td>");
					eb.append(d.get(0));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(1));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(2));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(3));
					eb.append("</td></tr>");
				}
				eb.append("</table></td></tr>");
				eb.append("</table></body></html>");
				// The fifth argument is null because no image file was created for this report.
				Mailer.sendMail((String)this.settings
					.get("emailsmtp"), (String)this.settings
					.get("emailrcpt"), this.messages
					.getString("UI3030"), eb.toString(), null);

				// Update Timer Run Again in Next Day
				schedTime.add(Calendar.DATE, 1);
				// Advances the stored slot by one day from its previous value.
				timers.put(this.messages.getString("UI3030"), schedTime);
			}
		}
	}

	/**
	 * Build Protocol Threat Report
	 */
	private void buildProtocolThreatReport()
	{
		// Builds two sections from type=1 rows whose target lies in the chosen range: event counts
		// per IP protocol with a pie chart, then counts per target port and protocol with a top-N
		// bar chart.
		Hashtable protocols;
		String protocolName;
		Hashtable prints;

		// IP Protocol Numbers to Names
		protocols = new Hashtable();
		// Well-known IP protocol numbers mapped to names for the first table and pie; any other
		// number is shown as the number itself.
		protocols.put(new Integer(1), "ICMP");
		protocols.put(new Integer(6), "TCP");
		protocols.put(new Integer(17), "UDP");
		protocols.put(new Integer(47), "GRE");
		protocols.put(new Integer(50), "ESP");
		protocols.put(new Integer(51), "AH");

		// Get Report Panels
		Hashtable panels = (Hashtable)this.settings.get("reports");

		// Report Panel
		JPanel threatPanel = (JPanel)panels.get(this.messages
				.getString("UI3035"));

		// Show Loading Message
		threatPanel.removeAll();
		threatPanel.repaint();
		JLabel protocolThreatLoadingLabel = new JLabel(this.messages
				.getString("UI3001"));
		// An indeterminate bar is used because this builder reports no step progress.
		final JProgressBar protocolThreatProgressBar = new JProgressBar();
		protocolThreatProgressBar.setIndeterminate(true);
		threatPanel.add(protocolThreatLoadingLabel);
		threatPanel.add(protocolThreatProgressBar);
		threatPanel.validate();

		// Table Data
		DecimalFormat df = new DecimalFormat("#,###,###");
		DecimalFormat pf = new DecimalFormat("#,###,###.##");
		Vector protocolThreatHeader = new Vector();
		protocolThreatHeader.add(this.messages.getString("UI3036"));
		protocolThreatHeader.add(this.messages.getString("UI3024"));
		protocolThreatHeader.add(this.messages.getString("UI3037"));
		Vector protocolThreatRows = new Vector();
		// Sum of the counts of all listed protocols; it is the denominator of every protocol
		// share.
		int totalProtocolSignature = 0;

		// Pie Chart
		DefaultPieDataset pieData = new DefaultPieDataset();

		// Query Protocol Threat
		try
		{
			PreparedStatement s = null;
			StringBuffer query;
			String subnetName = (String)this.settings.get("reportNetwork");
			// Both branches leave a parenthesis open after the range test, which the shared suffix
			// closes before the timestamp bounds.
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select protocol,count(protocol) as counter from firewall where type=1 and (");
				query.append(this.buildDestinationIpFilter());
			}
			else
			{
				Hashtable subnets = (Hashtable)this.settings.get("subnets");
				String accessSubnet = (String)subnets.get(subnetName);
				IpNetmask addr = new IpNetmask(accessSubnet);
				query = new StringBuffer(
						"select protocol,count(protocol) as counter from firewall where type=1 and (t_ip > ");
				query.append(addr.getNetwork());
				query.append(" and t_ip < ");
				query.append(addr.getBroadcast());
			}
			query.append(") and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			query.append(" ");
			query.append("group by protocol ");
			query.append("order by counter desc");
			s = this.preparePeriodQuery(query.toString());
			ResultSet protocolThreatEvents = s.executeQuery();
			while (protocolThreatEvents.next())
			{
				// Protocol values of 0 or below are skipped and add nothing to the total.
				if (protocolThreatEvents.getInt(1) > 0)
				{
					Vector d = new Vector();
					protocolName = (String)protocols.get(new Integer(
							protocolThreatEvents.getInt(1)));
					// A known number shows its name in the table and as the slice key; an unknown
					// one shows the number, with its text form as the slice key.
					if (protocols.containsKey(new Integer(
							protocolThreatEvents.getInt(1))))
					{
						d.add((String)protocols.get(new Integer(
								protocolThreatEvents.getInt(1))));
						pieData.setValue(protocolName, new Integer(
								protocolThreatEvents.getInt(2)));
					}
					else
					{
						d.add(new Integer(protocolThreatEvents.getInt(1)));
						pieData.setValue(new Integer(protocolThreatEvents
								.getInt(1)).toString(), new Integer(
								protocolThreatEvents.getInt(2)));
					}
					d.add(df.format(protocolThreatEvents.getInt(2)));
					// The last cell holds the raw count as an Integer until the percentage loop
					// replaces it.
					d.add(new Integer(protocolThreatEvents.getInt(2)));
					protocolThreatRows.add(d);
					totalProtocolSignature += protocolThreatEvents.getInt(2);
				}
			}
			s.close();
		}
		catch (Exception ex)
		{
			this.logger.error("Error while querying protocol threat!");
		}

		// Calculate Percentages
		for (int r = 0; r < protocolThreatRows.size(); r++)
		{
			Vector row = (Vector)protocolThreatRows.get(r);
			// Share of all protocol events: 30 of 120 gives 25, printed as 25%.
			float percent = ((float)((Integer)row.get(2)).intValue() / (float) totalProtocolSignature) * 100;
			String percentInfo = pf.format(percent) + "%";
			row.setElementAt(percentInfo, 2);
		}

		// Append Summary Data
		Vector totalRow = new Vector();
		// The protocol total row follows the listed protocols directly, with no other row.
		totalRow.add(this.messages.getString("UI3020"));
		totalRow.add(df.format(totalProtocolSignature));
		totalRow.add("100%");
		protocolThreatRows.add(totalRow);

		// Process Pie Chart
		JFreeChart pieChart = ChartFactory.createPieChart3D(this.messages
				.getString("UI3038"), pieData, false, true, false);
		JPanel protocolThreatGraphPanel = new ChartPanel(pieChart);
		protocolThreatGraphPanel.setPreferredSize(new Dimension(this.panelWidth - 50, 300));

		// Process Table Model
		JTable protocolThreatTable = new JTable(new DefaultTableModel()
		{
			public final boolean isCellEditable(int row, int column)
			{
				// Table Cells Not Editable
				return false;
			}
		})
		{
			// Set Background Color
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// The -1 in the shading rule spares only the total row, since this table has no
				// other row.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Background Color
				if ((row % 2 == 1) & (row < this.getRowCount() - 1))
				{
					renderer.setBackground(new Color(197, 197, 229));
				}
				else
				{
					renderer.setBackground(this.getBackground());
				}
				// Set Alignment
				if ((column == 1) | (column == 2))
				{
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};
		DefaultTableModel protocolTableModel = (DefaultTableModel)protocolThreatTable.getModel();
		// The viewport below is sized to every row so the page scroll pane does the scrolling.
		protocolTableModel.setDataVector(protocolThreatRows, protocolThreatHeader);
		int tableHeight = protocolThreatTable.getRowHeight()
				* protocolThreatTable.getRowCount();
		protocolThreatTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
		JScrollPane protocolThreatScrollPane = new JScrollPane(
				protocolThreatTable);

		// Table Data
		Vector serviceThreatHeader = new Vector();
		serviceThreatHeader.add("#");
		serviceThreatHeader.add(this.messages.getString("UI3022"));
		serviceThreatHeader.add(this.messages.getString("UI3024"));
		serviceThreatHeader.add(this.messages.getString("UI3037"));
		Vector serviceThreatRows = new Vector();
		// listRank counts groups read, tcpProtocolSignature sums counts of groups beyond the top N
		// and untcpProtocolSignature sums counts of every group.
		int listRank = 0, tcpProtocolSignature = 0, untcpProtocolSignature = 0;

		// Bar Chart
		DefaultCategoryDataset barChartData = new DefaultCategoryDataset();

		// Query Service Threat
		try
		{
			StringBuffer query;
			String subnetName = (String)this.settings.get("reportNetwork");
			// Same range choice as the protocol query above, now grouped by target port and
			// protocol.
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select t_port,count(*) as counter,protocol from firewall where type=1 and (");
				query.append(this.buildDestinationIpFilter());
			}
			else
			{
				Hashtable subnets = (Hashtable)this.settings.get("subnets");
				String accessSubnet = (String)subnets.get(subnetName);
				IpNetmask addr = new IpNetmask(accessSubnet);
				query = new StringBuffer(
						"select t_port,count(*) as counter,protocol from firewall where type=1 and (t_ip > ");
				query.append(addr.getNetwork());
				query.append(" and t_ip < ");
				query.append(addr.getBroadcast());
			}
			query.append(") and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			query.append(" ");
			query.append("group by t_port,protocol ");
			query.append("order by counter desc");
			PreparedStatement s = this.preparePeriodQuery(query.toString());
			ResultSet tcpdStat = s.executeQuery();
			// Rows arrive ordered by count descending, so the first topCount groups are the
			// most-blocked services and the rest go into the other count.
			while (tcpdStat.next())
			{
				if (listRank < this.topCount)
				{
					Vector row = new Vector();
					String portInfo = new Integer(tcpdStat.getInt(1))
							.toString();
					portInfo += "/"
							+ this.lookup.lookupKey("protocol", tcpdStat
									.getString(3));
					// Bar heights are event counts, with the port/protocol label as row key and a
					// single blank column.
					barChartData.setValue(new Integer(tcpdStat.getInt(2)), portInfo, "");
					row.add(new Integer(listRank + 1));
					row.add(portInfo);
					row.add(df.format(tcpdStat.getInt(2)));
					row.add(new Integer(tcpdStat.getInt(2)));
					serviceThreatRows.add(row);
				}
				else
				{
					tcpProtocolSignature += tcpdStat.getInt(2);
				}
				untcpProtocolSignature += tcpdStat.getInt(2);
				listRank++;
			}

			// Append Other Port Data
			Vector otherRow = new Vector();
			// The other row keeps its count as an Integer so the percentage loop can treat it like
			// the ranked rows.
			otherRow.add(this.messages.getString("UI3019"));
			otherRow.add("");
			otherRow.add(df.format(tcpProtocolSignature));
			otherRow.add(new Integer(tcpProtocolSignature));
			serviceThreatRows.add(otherRow);

			// Close Statement
			s.close();
		}
		catch (Exception ex)
		{
			this.logger.error("Error while querying service threat!");
		}

		// Calculate Percentages
		for (int r = 0; r < serviceThreatRows.size(); r++)
		{
			Vector row = (Vector)serviceThreatRows.get(r);
			// A zero count shows n/a, which happens to the other row when every group made the top
			// N.
			if (((Integer)row.get(3)).intValue() == 0)
			{
				row.setElementAt("n/a", 3);
			}
			else
			{
				// Share of all blocked events for the range: 15 of 60 gives 25%.
				float percent = ((float)((Integer)row.get(3)).intValue() / (float) untcpProtocolSignature) * 100;
				String percentInfo = pf.format(percent) + "%";
				row.setElementAt(percentInfo, 3);
			}
		}

		// Append Summary Data
		Vector serviceTotalRow = new Vector();
		// The total row is added after the percentage loop, so its 100% is fixed text rather than
		// computed.
		serviceTotalRow.add(this.messages.getString("UI3020"));
		serviceTotalRow.add("");
		serviceTotalRow.add(df.format(untcpProtocolSignature));
		serviceTotalRow.add("100%");
		serviceThreatRows.add(serviceTotalRow);

		/***********************
		 * Bar Chart Operations
		 **********************/
		StandardCategoryToolTipGenerator tooltip = new StandardCategoryToolTipGenerator()
		{
			// Tooltip shows the port/protocol row key of the hovered bar.
			public final String generateToolTip(CategoryDataset data, int row,
					int col)
			{
				return (String)data.getRowKey(row);
			}
		};
		StringBuffer barTitle = new StringBuffer("Top ");
		barTitle.append(this.topCount);
		barTitle.append(" ");
		barTitle.append(this.messages.getString("UI3039"));
		// The value axis reuses the count header, because these bars are event counts rather than
		// KB.
		JFreeChart barChart = ChartFactory
				.createBarChart3D(barTitle.toString(), this.messages
						.getString("UI3022"), this.messages
						.getString("UI3024"), barChartData,
						PlotOrientation.VERTICAL, false, true, false);
		barChart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
		JPanel serviceThreatGraphPanel = new ChartPanel(barChart);
		serviceThreatGraphPanel.setPreferredSize(new Dimension(this.panelWidth - 50, 300));

		// Process Table Model
		JTable serviceThreatTable = new JTable(new DefaultTableModel()
		{
			public final boolean isCellEditable(int row, int column)
			{
				// Table Cells Not Editable
				return false;
			}
		})
		{
			// Set Background Color
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// Shading spares the last two rows, the other and total rows, like the port
				// tables.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Background Color
				if ((row % 2 == 1) & (row < this.getRowCount() - 2))
				{
					renderer.setBackground(new Color(197, 197, 229));
				}
				else
				{
					renderer.setBackground(this.getBackground());
				}
				// Set Alignment
				if ((column == 0) | (column == 2) | (column == 3))
				{
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};
		DefaultTableModel serviceTableModel = (DefaultTableModel)serviceThreatTable.getModel();
		serviceTableModel.setDataVector(serviceThreatRows, serviceThreatHeader);
		int serviceTableHeight = serviceThreatTable.getRowHeight()
				* serviceThreatTable.getRowCount();
		serviceThreatTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, serviceTableHeight));
		// Four preferred widths for rank, port label, count and share.
		int[] columnWidth = new int[] { 100, 200, 200, 200 };
		for (int i = 0; i < columnWidth.length; i++)
		{
			TableColumn column = serviceThreatTable.getColumnModel()
					.getColumn(i);
			column.setPreferredWidth(columnWidth[i]);
		}
		JScrollPane serviceThreatScrollPane = new JScrollPane(serviceThreatTable);

		// Remove Loading and Create Panel
		threatPanel.removeAll();

		// Add Header
		JLabel headerLabel = new JLabel();
		StringBuffer headerInfo = new StringBuffer("<html><b>");
		headerInfo.append(this.messages.getString("UI3033"));
		headerInfo.append(":</b> ");
		headerInfo.append(this.reportPeriod[0]);
		headerInfo.append(" ~ ");
		headerInfo.append(this.reportPeriod[1]);
		headerInfo.append("<br>");
		headerInfo.append("<b>");
		headerInfo.append(this.messages.getString("UI3034"));
		headerInfo.append(":</b> ");
		headerInfo.append((String)this.settings.get("reportNetwork"));
		headerInfo.append("</html>");
		headerLabel.setText(headerInfo.toString());
		headerLabel.setPreferredSize(new Dimension(this.panelWidth - 20, 50));

		// Pack All Elements
		JPanel mainPanel = new JPanel();
		// Height adds the first chart and table (350 + tableHeight), the second chart (300), the
		// second table and 100 for header and gaps.
		mainPanel.setPreferredSize(new Dimension(this.panelWidth - 20, 350 + tableHeight + 300 + serviceTableHeight + 100));
		mainPanel.add(headerLabel);
		mainPanel.add(protocolThreatGraphPanel);
		mainPanel.add(protocolThreatScrollPane);
		mainPanel.add(serviceThreatGraphPanel);
		mainPanel.add(serviceThreatScrollPane);
		JScrollPane aScrollPane = new JScrollPane(mainPanel);
		aScrollPane.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
		threatPanel.add(aScrollPane);
		threatPanel.validate();

		// Print
		prints = (Hashtable)this.settings.get("prints");
		prints.put(this.messages.getString("UI3035"), mainPanel);

		// Export to PDF
		if (this.settings.containsKey("pdf"))
		{
			StringBuffer pdfFileName = new StringBuffer((String)this.settings
					.get("pdf"));
			pdfFileName.append("/");
			pdfFileName.append(this.messages.getString("UI3035"));
			PdfExporter.exportToPdf(pdfFileName.toString(), mainPanel);
		}

		// Check if User Enabled Email Notify
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & 
			((Boolean)this.settings.get("emailnotify")).booleanValue())
		{
			// Get Current Date and Time
			Calendar currentTime = Calendar.getInstance();
			// Get Email Scheduler Timer
			Hashtable timers = (Hashtable)this.settings.get("emailtimer");
			Calendar schedTime;
			// This report's slot is kept under its own title in the shared emailtimer map.
			if (!timers.containsKey(this.messages.getString("UI3035")))
			{
				// Create a Schedule Time and Put it to Timer
				Date schedDate = null;
				try 
				{
					StringBuffer ds = new StringBuffer(this.dayFormat.format(currentTime.getTime()));
					ds.append(" ");
					ds.append((String)this.settings.get("emailsched"));
					schedDate = this.timeFormat.parse(ds.toString());
				}
				catch (Exception ex)
				{
					this.logger.error("Error parsing email notify time!");
					return;
				}
				schedTime = Calendar.getInstance();
				schedTime.setTime(schedDate);
				// Add 1 Day If Passed
				if (schedTime.before(currentTime))
				{
					schedTime.add(Calendar.DATE, 1);
				}
				timers.put(this.messages.getString("UI3035"), schedTime);
			}
			else
			{
				schedTime = (Calendar)timers.get(this.messages.getString("UI3035"));
			}
			
			// Process Timeout Notify Job
			if (currentTime.after(schedTime))
			{
				// Create Temporary Image File
				File tmpImg = null;
				try 
				{
					// The image saved is the service bar chart; the protocol pie is not mailed.
					tmpImg = new File("img3035.jpg");
					ChartUtilities.saveChartAsJPEG(tmpImg, barChart, this.panelWidth - 50, 300);
				}
				catch (Exception ex)
				{
					this.logger.error("Error creating image file for email notify!");
				}

				// Send Email Notify
				StringBuffer eb = new StringBuffer();
				eb.append("<html><body><table><tr><td><b>");
				eb.append(this.messages.getString("UI3033"));
				eb.append(":</b> ");
				eb.append(this.reportPeriod[0]);
				eb.append(" ~ ");
				eb.append(this.reportPeriod[1]);
				eb.append("<br>");
				eb.append("<b>");
				eb.append(this.messages.getString("UI3034"));
				eb.append(":</b> ");
				eb.append((String)this.settings.get("reportNetwork"));
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<img src=\"cid:inline1\">");
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<table border=1 width=100%>");
				eb.append("<tr><th>#</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3022"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3024"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3037"));
				eb.append("</th></tr>");
				// The mail lists the service rows only, including other and total, with their
				// percentage strings.
				for (int i = 0; i < serviceThreatRows.size(); i++) {
					Vector d = (Vector)serviceThreatRows.get(i);
					eb.append("<tr><td align=right>");
					eb.append(d.get(0));
					eb.append("</td>");
					eb.append("<td>");
					eb.append(d.get(1));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(2));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(3));
					eb.append("</td></tr>");
				}
				eb.append("</table></td></tr>");
				eb.append("</table></body></html>");
				Mailer.sendMail((String)this.settings
					.get("emailsmtp"), (String)this.settings
					.get("emailrcpt"), this.messages
					.getString("UI3035"), eb.toString(), tmpImg);

				// Delete Temporary Image File
				tmpImg.delete();

				// Update Timer Run Again in Next Day
				schedTime.add(Calendar.DATE, 1);
				// Advances the stored slot by one day from its previous value.
				timers.put(this.messages.getString("UI3035"), schedTime);
			}
		}
	}

	/**
	 * Build Host Threat Report
	 */
	private void buildHostThreatReport()
	{
		Hashtable prints;

		// Ranks source addresses by the number of type=1 events aimed at the chosen target range
		// and shows them as a bar chart and table keyed by host name.
		Hashtable panels = (Hashtable)this.settings.get("reports");

		// Report Panel
		JPanel threatPanel = (JPanel)panels.get(this.messages
				.getString("UI3040"));

		// Show Loading Message
		threatPanel.removeAll();
		threatPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		threatPanel.add(loadingLabel);
		threatPanel.add(progressBar);
		threatPanel.validate();

		// Table Data
		DecimalFormat df = new DecimalFormat("#,###,###");
		DecimalFormat pf = new DecimalFormat("#,###,###.##");
		Vector tableHeader = new Vector();
		tableHeader.add("#");
		tableHeader.add(this.messages.getString("UI3041"));
		tableHeader.add(this.messages.getString("UI3024"));
		tableHeader.add(this.messages.getString("UI3037"));
		Vector tableRow = new Vector();
		// recordCount sums every group's events, otherRecordCount only those past the top N.
		int listRank = 0, recordCount = 0, otherRecordCount = 0;

		// Bar Chart
		DefaultCategoryDataset barChartData = new DefaultCategoryDataset();

		// Query Top Attack Hosts
		try
		{
			PreparedStatement s = null;
			StringBuffer query;
			String subnetName = (String)this.settings.get("reportNetwork");
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select s_ip,count(*) as counter from firewall where type=1 and (");
				// Grouping by s_ip after filtering on the target range lists where the blocked
				// traffic came from.
				query.append(this.buildDestinationIpFilter());
			}
			else
			{
				Hashtable subnets = (Hashtable)this.settings.get("subnets");
				String accessSubnet = (String)subnets.get(subnetName);
				IpNetmask addr = new IpNetmask(accessSubnet);
				query = new StringBuffer(
						"select s_ip,count(*) as counter from firewall where type=1 and (t_ip > ");
				query.append(addr.getNetwork());
				query.append(" and t_ip < ");
				query.append(addr.getBroadcast());
			}
			query.append(") and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			query.append(" ");
			query.append("group by s_ip ");
			query.append("order by counter desc");
			s = this.preparePeriodQuery(query.toString());
			ResultSet tcpdStat = s.executeQuery();
			while (tcpdStat.next())
			{
				if (listRank < this.topCount)
				{
					// IpNetmask.intToIp turns the int into text for InetAddress.getByName;
					// getHostName then tries a reverse lookup and falls back to the address text,
					// so a slow name service slows this loop once per ranked host.
					InetAddress addr = InetAddress.getByName(IpNetmask
							.intToIp(tcpdStat.getInt(1)));
					// The host name is the row key, so two addresses resolving to the same name
					// share one bar, the later value replacing the earlier.
					barChartData.setValue(new Integer(tcpdStat.getInt(2)), addr.getHostName(), "");
					Vector row = new Vector();
					row.add(new Integer(listRank + 1));
					row.add(addr.getHostName());
					row.add(df.format(tcpdStat.getInt(2)));
					row.add(new Integer(tcpdStat.getInt(2)));
					tableRow.add(row);
				}
				else
				{
					// Groups past the top N are only counted, never resolved, so no lookups are
					// made for them.
					otherRecordCount += tcpdStat.getInt(2);
				}
				recordCount += tcpdStat.getInt(2);
				listRank++;
			}
			s.close();

			// Other Attack Events
			Vector otherRow = new Vector();
			// The other row keeps its count as an Integer so the percentage loop can turn it into
			// a share or n/a.
			otherRow.add(this.messages.getString("UI3019"));
			otherRow.add("");
			otherRow.add(df.format(otherRecordCount));
			otherRow.add(new Integer(otherRecordCount));
			tableRow.add(otherRow);
		}
		catch (Exception ex)
		{
			this.logger.error("Error while querying host threat!");
		}

		// Calculate Percentages
		for (int r = 0; r < tableRow.size(); r++)
		{
			Vector row = (Vector)tableRow.get(r);
			// A zero count, which happens to the other row when every group made the top N, is
			// shown as n/a.
			if (((Integer)row.get(3)).intValue() == 0)
			{
				row.setElementAt("n/a", 3);
			}
			else
			{
				// Share of all events against the range: 40 of 160 gives 25%.
				float percent = ((float)((Integer)row.get(3)).intValue() / (float) recordCount) * 100;
				String percentInfo = pf.format(percent) + "%";
				row.setElementAt(percentInfo, 3);
			}
		}

		// Append Summary Data
		Vector lastRow = new Vector();
		// The total row is added after the percentage loop, so its 100% is fixed text.
		lastRow.add(this.messages.getString("UI3020"));
		lastRow.add("");
		lastRow.add(df.format(recordCount));
		lastRow.add("100%");
		tableRow.add(lastRow);

		// Bar Chart Operations
		StandardCategoryToolTipGenerator tooltip = new StandardCategoryToolTipGenerator()
		{
			public final String generateToolTip(CategoryDataset data, int row,
					int col)
			{
				return (String)data.getRowKey(row);
			}
		};
		StringBuffer barTitle = new StringBuffer("Top ");
		barTitle.append(this.topCount);
		barTitle.append(" ");
		barTitle.append(this.messages.getString("UI3042"));
		// The category axis uses the host header and the value axis the count header.
		JFreeChart barChart = ChartFactory
				.createBarChart3D(barTitle.toString(), this.messages
						.getString("UI3041"), this.messages
						.getString("UI3024"), barChartData,
						PlotOrientation.VERTICAL, false, true, false);
		barChart.getCategoryPlot().getRenderer().setToolTipGenerator(tooltip);
		JPanel hostThreatGraphPanel = new ChartPanel(barChart);
		hostThreatGraphPanel.setPreferredSize(new Dimension(this.panelWidth - 50, 300));

		// Process Table Model
		JTable hostThreatTable = new JTable(new DefaultTableModel()
		{
			public final boolean isCellEditable(int row, int column)
			{
				// Table Cells Not Editable
				return false;
			}
		})
		{
			// Adds Tooltips Per Cell
			public final String getToolTipText(MouseEvent e) 
			{
				// Column 1 tooltips show the full host name, which can exceed the 350-pixel
				// column; other columns return null, so no tooltip appears.
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = convertColumnIndexToModel(columnAtPoint(p));
				// convertColumnIndexToModel keeps this test on the host column even if the user
				// drags columns into another order.
				if (colIndex == 1)
				{
					return (String)getModel().getValueAt(rowIndex, colIndex);
				}
				else
				{
					return null;
				}
			}

			// Set Background Color
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// Shading spares the last two rows, the other and total rows, like the port
				// tables.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Background Color
				if ((row % 2 == 1) & (row < this.getRowCount() - 2))
				{
					renderer.setBackground(new Color(197, 197, 229));
				}
				else
				{
					renderer.setBackground(this.getBackground());
				}
				// Set Alignment
				if ((column == 0) | (column == 2) | (column == 3))
				{
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};
		DefaultTableModel hostTableModel = (DefaultTableModel)hostThreatTable.getModel();
		hostTableModel.setDataVector(tableRow, tableHeader);
		int tableHeight = hostThreatTable.getRowHeight()
				* hostThreatTable.getRowCount();
		hostThreatTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
		// Four preferred widths, with the host name column widest at 350.
		int[] columnWidth = new int[] { 50, 350, 150, 150 };
		for (int i = 0; i < columnWidth.length; i++)
		{
			TableColumn column = hostThreatTable.getColumnModel()
					.getColumn(i);
			column.setPreferredWidth(columnWidth[i]);
		}
		JScrollPane hostThreatScrollPane = new JScrollPane(hostThreatTable);

		// Remove Loading and Create Panel
		threatPanel.removeAll();

		// Add Header
		JLabel headerLabel = new JLabel();
		StringBuffer headerInfo = new StringBuffer("<html><b>");
		headerInfo.append(this.messages.getString("UI3033"));
		headerInfo.append(":</b> ");
		headerInfo.append(this.reportPeriod[0]);
		headerInfo.append(" ~ ");
		headerInfo.append(this.reportPeriod[1]);
		headerInfo.append("<br>");
		headerInfo.append("<b>");
		headerInfo.append(this.messages.getString("UI3034"));
		headerInfo.append(":</b> ");
		headerInfo.append((String)this.settings.get("reportNetwork"));
		headerInfo.append("</html>");
		headerLabel.setText(headerInfo.toString());
		headerLabel.setPreferredSize(new Dimension(this.panelWidth - 20, 50));

		// Pack All Elements
		JPanel mainPanel = new JPanel();
		// Same sizing as the port pages: 350 for chart and gaps, the table, and 50 for the header.
		mainPanel.setPreferredSize(new Dimension(this.panelWidth - 20, 350 + tableHeight + 50));
		mainPanel.add(headerLabel);
		mainPanel.add(hostThreatGraphPanel);
		mainPanel.add(hostThreatScrollPane);
		JScrollPane aScrollPane = new JScrollPane(mainPanel);
		aScrollPane.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
		threatPanel.add(aScrollPane);
		threatPanel.validate();

		// Print
		prints = (Hashtable)this.settings.get("prints");
		// Replaces the previous update's host threat page in the prints map.
		prints.put(this.messages.getString("UI3040"), mainPanel);

		// Export to PDF
		if (this.settings.containsKey("pdf"))
		{
			StringBuffer pdfFileName = new StringBuffer((String)this.settings
					.get("pdf"));
			pdfFileName.append("/");
			pdfFileName.append(this.messages.getString("UI3040"));
			PdfExporter.exportToPdf(pdfFileName.toString(), mainPanel);
		}

		// Check if User Enabled Email Notify
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & 
			((Boolean)this.settings.get("emailnotify")).booleanValue())
		{
			// Get Current Date and Time
			Calendar currentTime = Calendar.getInstance();
			// Get Email Scheduler Timer
			Hashtable timers = (Hashtable)this.settings.get("emailtimer");
			Calendar schedTime;
			// This report's slot is kept under its own title in the shared emailtimer map.
			if (!timers.containsKey(this.messages.getString("UI3040")))
			{
				// Create a Schedule Time and Put it to Timer
				Date schedDate = null;
				try 
				{
					StringBuffer ds = new StringBuffer(this.dayFormat.format(currentTime.getTime()));
					ds.append(" ");
					ds.append((String)this.settings.get("emailsched"));
					schedDate = this.timeFormat.parse(ds.toString());
				}
				catch (Exception ex)
				{
					this.logger.error("Error parsing email notify time!");
					return;
				}
				schedTime = Calendar.getInstance();
				schedTime.setTime(schedDate);
				// Add 1 Day If Passed
				if (schedTime.before(currentTime))
				{
					schedTime.add(Calendar.DATE, 1);
				}
				timers.put(this.messages.getString("UI3040"), schedTime);
			}
			else
			{
				schedTime = (Calendar)timers.get(this.messages.getString("UI3040"));
			}
			
			// Process Timeout Notify Job
			if (currentTime.after(schedTime))
			{
				// Create Temporary Image File
				File tmpImg = null;
				try 
				{
					// img3040.jpg is this report's own file name, distinct from the other reports'
					// images.
					tmpImg = new File("img3040.jpg");
					ChartUtilities.saveChartAsJPEG(tmpImg, barChart, this.panelWidth - 50, 300);
				}
				catch (Exception ex)
				{
					this.logger.error("Error creating image file for email notify!");
				}

				// Send Email Notify
				StringBuffer eb = new StringBuffer();
				eb.append("<html><body><table><tr><td><b>");
				eb.append(this.messages.getString("UI3033"));
				eb.append(":</b> ");
				eb.append(this.reportPeriod[0]);
				eb.append(" ~ ");
				eb.append(this.reportPeriod[1]);
				eb.append("<br>");
				eb.append("<b>");
				eb.append(this.messages.getString("UI3034"));
				eb.append(":</b> ");
				eb.append((String)this.settings.get("reportNetwork"));
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<img src=\"cid:inline1\">");
				eb.append("</td></tr>");
				eb.append("<tr><td>");
				eb.append("<table border=1 width=100%>");
				eb.append("<tr><th>#</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3041"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3024"));
				eb.append("</th>");
				eb.append("<th>");
				eb.append(this.messages.getString("UI3037"));
				eb.append("</th></tr>");
				// Every table row, other and total included, is written with the host name
				// left-aligned.
				for (int i = 0; i < tableRow.size(); i++) {
					Vector d = (Vector)tableRow.get(i);
					eb.append("<tr><td align=right>");
					eb.append(d.get(0));
					eb.append("</td>");
					eb.append("<td>");
					eb.append(d.get(1));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(2));
					eb.append("</td>");
					eb.append("<td align=right>");
					eb.append(d.get(3));
					eb.append("</td></tr>");
				}
				eb.append("</table></td></tr>");
				eb.append("</table></body></html>");
				Mailer.sendMail((String)this.settings
					.get("emailsmtp"), (String)this.settings
					.get("emailrcpt"), this.messages
					.getString("UI3040"), eb.toString(), tmpImg);

				// Delete Temporary Image File
				tmpImg.delete();

				// Update Timer Run Again in Next Day
				schedTime.add(Calendar.DATE, 1);
				// Advances the stored slot by one day from its previous value.
				timers.put(this.messages.getString("UI3040"), schedTime);
			}
		}
	}

	/**
	 * Build Session Detail Report
	 */
	private void buildSessionDetailReport()
	{
		// Lists raw rows, newest first, whose source or target lies in the chosen range, capped at
		// reportDetailMax; unlike the other builders it makes no chart, no PDF and no mail.
		Hashtable typeProperty;
		int recordCount = 0;
		Hashtable prints;

		// Get Report Panels
		Hashtable panels = (Hashtable)this.settings.get("reports");

		// Report Panel
		JPanel sessionDetailPanel = (JPanel)panels.get(this.messages
				.getString("UI3043"));

		// Show Loading Message
		sessionDetailPanel.removeAll();
		sessionDetailPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		sessionDetailPanel.add(loadingLabel);
		sessionDetailPanel.add(progressBar);
		sessionDetailPanel.validate();

		// Type
		typeProperty = new Hashtable();
		// Type codes 0 and 1 map to localized labels; any other code gets a null cell, which the
		// default renderer shows as empty.
		typeProperty.put(new Integer(0), this.messages.getString("UI3051"));
		typeProperty.put(new Integer(1), this.messages.getString("UI3052"));

		// Table Model
		Vector tableHeader = new Vector();
		tableHeader.add(this.messages.getString("UI3044"));
		tableHeader.add(this.messages.getString("UI3045"));
		tableHeader.add(this.messages.getString("UI3046"));
		tableHeader.add(this.messages.getString("UI3047"));
		tableHeader.add(this.messages.getString("UI3048"));
		tableHeader.add(this.messages.getString("UI3036"));
		tableHeader.add(this.messages.getString("UI3049"));
		tableHeader.add(this.messages.getString("UI3050"));
		Vector tableRow = new Vector();
		// Matches timestamp text that ends in a fractional-seconds suffix; group 1 is everything
		// before the dot, so the fraction is dropped from display. Text without a fraction fails
		// matches() and is shown as read.
		Pattern splitter = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
		Matcher timestampSplitter;
		// reportDetailMax must be an Integer setting; it bounds the row count and so the table
		// height.
		int maxRecords = ((Integer)this.settings.get("reportDetailMax")).intValue();

		// Query Raw Data
		try
		{
			PreparedStatement s = null;
			StringBuffer query;
			String subnetName = (String)this.settings.get("reportNetwork");
			// For ALL the source and destination filters are joined with or inside one pair of
			// parentheses, so a row matching either side is kept.
			if (subnetName.equals("ALL"))
			{
				query = new StringBuffer(
						"select timestamp,s_ip,s_port,t_ip,t_port,protocol,duration,type from firewall where (");
				query.append(this.buildSourceIpFilter());
				query.append(" or ");
				query.append(this.buildDestinationIpFilter());
				query.append(")");
			}
			else
			{
				Hashtable subnets = (Hashtable)this.settings.get("subnets");
				String accessSubnet = (String)subnets.get(subnetName);
				IpNetmask addr = new IpNetmask(accessSubnet);
				// A named subnet keeps rows with the source in range or the target in range, each
				// test with strict bounds.
				query = new StringBuffer(
						"select timestamp,s_ip,s_port,t_ip,t_port,protocol,duration,type from firewall where ((s_ip > ");
				query.append(addr.getNetwork());
				query.append(" and s_ip < ");
				query.append(addr.getBroadcast());
				query.append(") or ");
				query.append("(t_ip > ");
				query.append(addr.getNetwork());
				query.append(" and t_ip < ");
				query.append(addr.getBroadcast());
				query.append("))");
			}
			query.append(" and ");
			query.append("timestamp > ?");
			query.append(" and ");
			query.append("timestamp < ?");
			query.append(" ");
			// Newest rows come first, so the cap keeps the most recent records of the period.
			query.append("order by timestamp desc");
			s = this.preparePeriodQuery(query.toString());
			ResultSet sessionDetailEvents = s.executeQuery();
			// The single & calls next() before testing the cap, so when the cap is reached one
			// more row is fetched but not added; with reportDetailMax 500 the table ends at 500
			// rows.
			while ((sessionDetailEvents.next() & (recordCount < maxRecords)))
			{
				// Recompose and Apply Data Filter
				Vector record = new Vector();
				// The timestamp is read as a string so the pattern can strip any fractional
				// seconds.
				timestampSplitter = splitter.matcher(sessionDetailEvents.getString(1));
				if (timestampSplitter.matches())
				{
					record.add(timestampSplitter.group(1));
				}
				else
				{
					record.add(sessionDetailEvents.getString(1));
				}
				// Addresses become text through IpNetmask.intToIp, ports and duration stay
				// Integers, and the protocol code goes through the lookup catalog.
				record.add(IpNetmask.intToIp(sessionDetailEvents.getInt(2)));
				record.add(new Integer(sessionDetailEvents.getInt(3)));
				record.add(IpNetmask.intToIp(sessionDetailEvents.getInt(4)));
				record.add(new Integer(sessionDetailEvents.getInt(5)));
				record.add(this.lookup.lookupKey("protocol", sessionDetailEvents
						.getString(6)));
				record.add(new Integer(sessionDetailEvents.getInt(7)));
				record.add((String)typeProperty.get(new Integer(sessionDetailEvents.getInt(8))));
				tableRow.add(record);
				recordCount++;
			}
			s.close();
		}
		catch (Exception ex)
		{
			this.logger.error("Error while querying session details!");
		}

		// Initiate and Display Table
		JTable sessionDetailTable = new JTable(new DefaultTableModel()
		{
			public final boolean isCellEditable(int row, int column)
			{
				// Table Cells Not Editable
				return false;
			}
		})
		{
			// Set Background Color
			public final TableCellRenderer getCellRenderer(int row, int column)
			{
				// row < getRowCount() holds for every painted row, so all odd rows are shaded;
				// there are no summary rows to spare.
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super
						.getCellRenderer(row, column);
				// Set Background Color
				if ((row % 2 == 1) & (row < this.getRowCount()))
				{
					renderer.setBackground(new Color(197, 197, 229));
				}
				else
				{
					renderer.setBackground(this.getBackground());
				}
				// Set Alignment
				if ((column == 2) | (column == 4) | (column == 5)
						| (column == 6))
				{
					// Source port, target port, protocol and duration are right-aligned; time,
					// both addresses and type stay left-aligned.
					renderer.setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					renderer.setHorizontalAlignment(JLabel.LEFT);
				}
				return renderer;
			}
		};

		// Re-init Table Model
		DefaultTableModel tableModel = (DefaultTableModel)sessionDetailTable.getModel();
		// Installs the record rows under the eight localized headers.
		tableModel.setDataVector(tableRow, tableHeader);
		int tableHeight = sessionDetailTable.getRowHeight()
				* sessionDetailTable.getRowCount();
		sessionDetailTable.setPreferredScrollableViewportSize(new Dimension(this.panelWidth - 50, tableHeight));
		// Eight preferred widths in the order of the select list, from timestamp to type.
		int[] columnWidth = new int[] { 160, 115, 75, 115, 75, 75, 80, 55 };
		for (int i = 0; i < columnWidth.length; i++)
		{
			TableColumn column = sessionDetailTable.getColumnModel()
					.getColumn(i);
			column.setPreferredWidth(columnWidth[i]);
		}
		JScrollPane sessionDetailScrollPane = new JScrollPane(
				sessionDetailTable);

		// Remove Loading and Create Panel
		sessionDetailPanel.removeAll();

		// Add Header
		JLabel headerLabel = new JLabel();
		StringBuffer headerInfo = new StringBuffer("<html><b>");
		headerInfo.append(this.messages.getString("UI3033"));
		headerInfo.append(":</b> ");
		headerInfo.append(this.reportPeriod[0]);
		headerInfo.append(" ~ ");
		headerInfo.append(this.reportPeriod[1]);
		headerInfo.append("<br>");
		headerInfo.append("<b>");
		headerInfo.append(this.messages.getString("UI3034"));
		headerInfo.append(":</b> ");
		headerInfo.append((String)this.settings.get("reportNetwork"));
		headerInfo.append("</html>");
		headerLabel.setText(headerInfo.toString());
		headerLabel.setPreferredSize(new Dimension(this.panelWidth - 20, 50));

		// Pack All Elements
		JPanel mainPanel = new JPanel();
		// Height is the 50-pixel header, the table and 50 more; with 500 rows at 16 pixels the
		// table alone is 8000 pixels, scrolled by the page scroll pane.
		mainPanel.setPreferredSize(new Dimension(this.panelWidth - 20, 50 + tableHeight + 50));
		mainPanel.add(headerLabel);
		mainPanel.add(sessionDetailScrollPane);
		JScrollPane aScrollPane = new JScrollPane(mainPanel);
		aScrollPane.setPreferredSize(new Dimension(this.panelWidth, this.panelHeight));
		sessionDetailPanel.add(aScrollPane);
		sessionDetailPanel.validate();

		// Print
		prints = (Hashtable)this.settings.get("prints");
		// Only the prints map receives this page; the builder ends here with no PDF export or
		// mail.
		prints.put(this.messages.getString("UI3043"), mainPanel);
	}
}
