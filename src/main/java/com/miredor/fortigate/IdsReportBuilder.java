/*
 * Builds six intrusion-event reports from the ips table and publishes each one three ways: as a
 * Swing panel, as an optional PDF and as an optional daily HTML email. A notification from the
 * observed object runs update, which reads the period, top count and target network from the
 * shared params table and then calls the six build methods in a fixed order. Each build method
 * clears its panel from params "reports", runs one prepared query, turns the rows into a table
 * plus an optional chart, and stores the finished panel in params "prints". All six reuse the same
 * subnet WHERE-clause helpers and the per-report send times kept in params "emailtimer". From the
 * signature table's popup menu, showSignatureEvents opens a modal list of the raw events for one
 * signature ID.
 */
package com.miredor.fortigate;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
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

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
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
import org.jfree.data.general.DefaultPieDataset;

public final class IdsReportBuilder implements Observer {
	/**
	 * Configuration and UI objects shared with the rest of the program, keyed by string.
	 * Everything the reports need comes from here: connection, message bundle, subnets, target
	 * panels, email settings and output maps. The builders also write into it, through "prints"
	 * and "emailtimer".
	 */
	Hashtable params;
	/**
	 * Cut-off for the ranked reports. Groups ranked after this many rows are folded into the Other
	 * row. It is reread from params "reportTop" on every notification.
	 */
	int reportTop;
	/**
	 * Start and stop of the report period as strings, index 0 and 1. They are bound as query
	 * parameters against the timestamp column, and both bounds are exclusive.
	 */
	String[] reportPeriod;
	Connection connection;
	ResourceBundle messages;
	Logger logger;
	PredefinedCatalog lookup;
	/**
	 * Set for the length of one update run. A notification that arrives while it is set is logged
	 * and dropped instead of starting a second set of builds.
	 */
	boolean updating;
	/**
	 * Page size in pixels shared by every layout. The table viewport and chart widths are
	 * pageWidth minus 50, the caption and report panel are pageWidth minus 20, and the outer
	 * scroller is the full page.
	 */
	int pageWidth = 740;
	int pageHeight = 555;
	SimpleDateFormat dateFormat;
	SimpleDateFormat dateTimeFormat;

	/**
	 * Takes all of its collaborators out of params. The logger, message bundle, connection and
	 * lookup catalog must be present under "logger", "i18n", "dbc" and "lookup" before
	 * construction, or the casts and addAppender fail.
	 */
	public IdsReportBuilder(Hashtable params) {
		LicenseVerifier.verifyCertificate();
		this.updating = false;
		this.params = params;
		this.logger = Logger.getLogger("IDS");
		// Log4j loggers are shared by name, so each new builder adds the given FileAppender to the
		// same "IDS" logger again.
		this.logger.addAppender((FileAppender) params.get("logger"));
		this.messages = (ResourceBundle) params.get("i18n");
		this.connection = (Connection) params.get("dbc");
		this.lookup = (PredefinedCatalog) params.get("lookup");
		this.reportPeriod = new String[2];
		// The email schedule is built by formatting today with dateFormat, appending params
		// "emailsched" and parsing with dateTimeFormat. "emailsched" therefore has to be in
		// HH:mm:ss form, for example "08:30:00"; in any other form no mail is sent.
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Observer entry point; the Observable and its argument are not used. All six reports are
	 * rebuilt on the calling thread, so the Swing panels and the database query run wherever the
	 * notification comes from.
	 */
	public final void update(Observable o, Object arg) {
		LicenseVerifier.verifyCertificate();
		// The period and top count are copied before the busy check, so they are refreshed even by
		// a notification that is then dropped. "reportTop" must hold an Integer.
		this.reportPeriod[0] = (String) this.params.get("reportStart");
		this.reportPeriod[1] = (String) this.params.get("reportStop");
		this.reportTop = ((Integer) this.params.get("reportTop")).intValue();
		// Reentry guard. Only a call that finds updating false runs the builds, and the finally
		// block clears it again, so one failed run cannot leave the builder stuck.
		if (!this.updating) {
			this.updating = true;
			try {
				this.buildSignatureReport();
				this.buildAttackerReport();
				this.buildAttackedReport();
				this.buildPriorityReport();
				this.buildStatusReport();
				this.buildEventDetailReport();
			} catch (RuntimeException exception) {
				// Each builder catches its own query errors, so only an unchecked error, for
				// example a failed cast or a missing map entry, reaches here. Such an error skips
				// the reports after the failing one in this run only.
				this.logger.error("Report update error!", exception);
			} finally {
				this.updating = false;
			}
		} else {
			this.logger.warn("Got update notify while still updating!");
		}
	}

	/**
	 * Builds an OR of address ranges for the s_ip column, one range per entry in params "subnets",
	 * for example "( s_ip > a and s_ip < b ) or ( s_ip > c and s_ip < d )" for two subnets.
	 * Hashtable order is not fixed, but the terms are ORed, so order does not change the result.
	 */
	private String sourceSubnetFilter() {
		StringBuffer filterBuffer = new StringBuffer();
		Vector filters = new Vector();
		Hashtable subnets = (Hashtable) this.params.get("subnets");
		Enumeration keys = subnets.keys();

		while (keys.hasMoreElements()) {
			String key;
			// The "ALL" entry stands for the whole set, so it is skipped; only real subnet blocks
			// become range terms.
			if (!(key = (String) keys.nextElement()).equals("ALL")) {
				String block = (String) subnets.get(key);
				IpNetmask rangeSet = new IpNetmask(block);
				// The bounds are strict, so an address equal to the value IpNetmask gives as
				// network or broadcast is not matched; only addresses strictly between the two
				// are.
				filters.add(
						new StringBuffer("( s_ip > ").append(rangeSet.getNetwork()).append(" and s_ip < ").append(rangeSet.getBroadcast())
								.append(" )").toString());
			}
		}

		// Joins the terms with " or ", putting the separator after every term but the last, so one
		// subnet gives a single term with no trailing operator.
		for (int index = 0; index < filters.size(); index++) {
			if (index != filters.size() - 1) {
				filterBuffer.append(new StringBuffer(String.valueOf(filters.get(index))).append(" or ").toString());
			} else {
				filterBuffer.append(filters.get(index));
			}
		}

		return filterBuffer.toString();
	}

	/**
	 * Same range-building as sourceSubnetFilter, but on the t_ip column. In "ALL" mode the two are
	 * ORed, so an event counts when either its source or its target lies in any configured subnet.
	 */
	private String destSubnetFilter() {
		StringBuffer filterBuffer = new StringBuffer();
		Vector filters = new Vector();
		Hashtable subnets = (Hashtable) this.params.get("subnets");
		Enumeration keys = subnets.keys();

		while (keys.hasMoreElements()) {
			String key;
			if (!(key = (String) keys.nextElement()).equals("ALL")) {
				String block = (String) subnets.get(key);
				IpNetmask rangeSet = new IpNetmask(block);
				filters
						.add(new StringBuffer("( t_ip > ").append(rangeSet.getNetwork()).append(" and t_ip < ").append(rangeSet.getBroadcast())
								.append(" )").toString());
			}
		}

		for (int index = 0; index < filters.size(); index++) {
			if (index != filters.size() - 1) {
				filterBuffer.append(new StringBuffer(String.valueOf(filters.get(index))).append(" or ").toString());
			} else {
				filterBuffer.append(filters.get(index));
			}
		}

		return filterBuffer.toString();
	}

	/**
	 * Ranks signatures (attack name, ID and status) by event count, shows a 3D pie of the top
	 * reportTop and a table with Other and Total rows, and adds a right-click menu for event
	 * details and the knowledge-base page. The panel is looked up in params "reports" under the
	 * localized title UI4001, and that same title keys "prints", the PDF name and the email timer.
	 */
	private void buildSignatureReport() {
		Hashtable reports = (Hashtable) this.params.get("reports");
		JPanel printPanel;
		(printPanel = (JPanel) reports.get(this.messages.getString("UI4001"))).removeAll();
		// The panel is cleared and shown with a loading label and an indeterminate bar while the
		// query runs. All of these are removed again just before the finished report is added.
		printPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		JProgressBar progressBar;
		(progressBar = new JProgressBar()).setIndeterminate(true);
		printPanel.add(loadingLabel);
		printPanel.add(progressBar);
		printPanel.validate();
		// Counts are grouped in thousands with no decimals. Percentages keep up to two decimals,
		// so 33.333 is shown as "33.33".
		DecimalFormat countFormatter = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter = new DecimalFormat("#,###,###.##");
		Vector columnNames;
		(columnNames = new Vector()).add("#");
		// Model column 1 holds the signature ID. It is removed from the view later, but the popup
		// actions still read it from the model by this index.
		columnNames.add("ID");
		columnNames.add(this.messages.getString("UI4002"));
		columnNames.add(this.messages.getString("UI4003"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3037"));
		Vector rows = new Vector();
		int rowCount = 0;
		// total sums every group returned, while otherTotal sums only the groups after the top
		// cut-off. Both are longs, so adding many int counts does not overflow.
		long total = 0L;
		long otherTotal = 0L;
		DefaultPieDataset pieDataSet = new DefaultPieDataset();

		try {
			StringBuffer sql;
			String filterEnd;
			// "ALL" combines the source and destination subnet filters inside one pair of
			// parentheses. Any other value names a single entry of params "subnets", and that
			// subnet is matched as either source or target.
			if (this.params.get("reportNetwork").equals("ALL")) {
				sql = new StringBuffer("select attack_name,count(attack_name) as counter,status,attack_id from ips where (")
						.append(this.sourceSubnetFilter()).append(" or ").append(this.destSubnetFilter());
				// filterEnd closes the parentheses the prefix opened: one for the "ALL" form,
				// which starts with "where (", and two for the single-subnet form, which starts
				// with "where ((".
				filterEnd = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subnet = new IpNetmask((String) subnets.get(this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select attack_name,count(attack_name) as counter,status,attack_id from ips where ((s_ip > ")
								.append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ")
								.append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast());
				filterEnd = ")) and ";
			}

			// Groups by name, ID and status, so the same signature with two statuses gives two
			// rows. Ordering by count descending puts the top entries first, and the cut-off
			// relies on that order.
			String query = sql.append(filterEnd).append("timestamp > ? and timestamp < ? ")
					.append("group by attack_name,attack_id,status ").append("order by counter desc").toString();
			PreparedStatement statement = this.connection.prepareStatement(query);
			// The period strings are bound as text, so their format has to be one the database
			// compares correctly with the timestamp column.
			statement.setString(1, this.reportPeriod[0]);
			statement.setString(2, this.reportPeriod[1]);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				// Only the first reportTop groups become table rows and pie slices. With reportTop
				// 3 and five groups, groups 4 and 5 go only into otherTotal.
				if (rowCount < this.reportTop) {
					Vector records = new Vector();
					// DefaultPieDataset keys slices by name, so a second group with the same name but
					// a different id or status adds its count to the earlier slice.
					String slice = resultSet.getString(1);
					pieDataSet.setValue(slice, new Integer(resultSet.getInt(2) + (pieDataSet.getIndex(slice) < 0 ? 0 : pieDataSet.getValue(slice).intValue())));
					// Row layout: rank, ID, name, status label, formatted count, raw count. The
					// rank is rowCount plus 1, so the first row shows 1.
					records.add(new Integer(rowCount + 1));
					records.add(resultSet.getString(4));
					records.add(resultSet.getString(1));
					// The status column shows the value lookup.lookupKey returns for the raw
					// status code under the "ips_status" key.
					records.add(this.lookup.lookupKey("ips_status", resultSet.getString(3)));
					records.add(countFormatter.format(resultSet.getInt(2)));
					// The raw Integer count is a placeholder that the percent pass below reads and
					// then overwrites with the percentage text.
					records.add(new Integer(resultSet.getInt(2)));
					rows.add(records);
				} else {
					otherTotal += resultSet.getInt(2);
				}

				// Every group adds to total, top or not, so the percentages of the top rows and of
				// Other together make up 100 before rounding.
				total += resultSet.getInt(2);
				++rowCount;
			}

			statement.close();
		} catch (Exception exception) {
			// The exception is logged without details and swallowed. Rows read before the failure
			// are kept, and the report is still built from them, possibly with no data rows.
			this.logger.error("Error while querying IDS signature summary!");
		}

		// Replaces column 5 with count over total. Example: counts 60, 30 and 10 with reportTop 2
		// give "60%" and "30%", Other 10 gives "10%", and Total 100 gives "100%". The loop runs
		// only over the data rows, so with no rows nothing is divided.
		for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
			Vector row;
			float percent = (float) ((Integer) (row = (Vector) rows.get(rowCnt)).get(5)).intValue() / (float) total * 100.0F;
			row.setElementAt(new StringBuffer(String.valueOf(pctFormatter.format(percent))).append("%").toString(), 5);
		}

		// The Other row has blanks in the ID, name and status columns, so it keeps the same
		// six-column shape as the data rows.
		Vector otherRow;
		(otherRow = new Vector()).add(this.messages.getString("UI3019"));
		otherRow.add("");
		otherRow.add("");
		otherRow.add("");
		otherRow.add(countFormatter.format(otherTotal));
		// When nothing fell below the cut-off, the Other percentage is "n/a" instead of "0%".
		if (otherTotal == 0L) {
			otherRow.add("n/a");
		} else {
			String formattedPercent = String.valueOf(pctFormatter.format((float) otherTotal / (float) total * 100.0F));
			otherRow.add(new StringBuffer(formattedPercent).append("%").toString());
		}

		rows.add(otherRow);
		// The Total row always shows "100%" and is always last. The renderer and the popup both
		// treat the final two rows as summary rows.
		Vector totalRow;
		(totalRow = new Vector()).add(this.messages.getString("UI3020"));
		totalRow.add("");
		totalRow.add("");
		totalRow.add("");
		totalRow.add(countFormatter.format(total));
		totalRow.add("100%");
		rows.add(totalRow);
		progressBar.setValue(50);
		JLabel pieSurface;
		(pieSurface = new JLabel()).setPreferredSize(new Dimension(600, 300));
		JFreeChart chart;
		// 3D pie with no legend and with tooltips on, rendered once to a 600 by 300 image. The
		// panel therefore shows a static picture, while the JFreeChart object is kept for the
		// email JPEG.
		BufferedImage image = (chart = ChartFactory.createPieChart3D(
				new StringBuffer("Top ").append(this.reportTop).append(" ").append(this.messages.getString("UI4002")).toString(), pieDataSet,
				false, true, false)).createBufferedImage(600, 300);
		pieSurface.setIcon(new ImageIcon(image));
		// The model refuses all edits, so the report cannot be changed through the table.
		JTable table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row, int column) {
				return false;
			}
		}) {
			// JTable hands back a shared renderer instance, so background and alignment are set on
			// every call. Setting them only for some cells would leak those settings into the
			// cells painted after them.
			public final TableCellRenderer getCellRenderer(int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getCellRenderer(row, column);
				// stripe odd rows above the two summary rows; right-align the numeric columns
				renderer.setBackground((row % 2 == 1) & (row < this.getRowCount() - 2) ? new Color(197, 197, 229)
						: this.getBackground());
				// The column index here is the view index, which counts columns after the id
				// column is hidden.
				renderer.setHorizontalAlignment((column == 0) | (column == 3) | (column == 4) | (column == 5) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
				return renderer;
			}
		};
		// Context menu with two items. Both act on the selected row and read the signature ID from
		// model column 1.
		JPopupMenu popMenu = new JPopupMenu();
		JMenuItem detailItem;
		(detailItem = new JMenuItem(this.messages.getString("UI1402"))).addActionListener(new ActionListener() {
			private final JTable v_table;
			final IdsReportBuilder owner;

			public final void actionPerformed(ActionEvent e) {
				// Opens the detail dialog for the selected row's ID. The mouse listener only shows
				// the menu over data rows, so the ID is never a summary row's blank.
				owner.showSignatureEvents((String) ((DefaultTableModel) v_table.getModel()).getValueAt(v_table.getSelectedRow(), 1));
			}

			{
				owner = IdsReportBuilder.this;
				v_table = table;
			}
		});
		popMenu.add(detailItem);
		JMenuItem kbItem;
		(kbItem = new JMenuItem(this.messages.getString("UI1403"))).addActionListener(new ActionListener() {
			private final JTable v_table;
			final IdsReportBuilder owner;

			public final void actionPerformed(ActionEvent event) {
				// Appends the signature ID to a fixed prefix and opens the result in the default
				// browser through BrowserLauncher. Any failure is only logged.
				String articleAddr = new StringBuffer("http://www.fortinet.com/ids/ID").append(((DefaultTableModel) v_table.getModel())
						.getValueAt(v_table.getSelectedRow(), 1)).toString();

				try {
					BrowserLauncher browseLaunch = new BrowserLauncher(null);
					browseLaunch.openURLinBrowser(articleAddr);
				} catch (Exception exception) {
					owner.logger.error("Error opening browser to display IPS KB!");
				}

			}

			{
				owner = IdsReportBuilder.this;
				v_table = table;
			}
		});
		popMenu.add(kbItem);
		// Handles both press and release because, depending on the platform, isPopupTrigger is
		// true on one or the other. The handlers first select the row under the pointer, so the
		// menu actions act on that row.
		table.addMouseListener(new MouseAdapter() {
			private final JTable v_table;
			private final JPopupMenu v_popMenu;

			public final void mousePressed(MouseEvent event) {
				Point point = event.getPoint();
				if (event.isPopupTrigger()) {
					((DefaultListSelectionModel) v_table.getSelectionModel()).setSelectionInterval(v_table.rowAtPoint(point),
							v_table.rowAtPoint(point));
					// The last two rows are Other and Total, so the menu appears only for data
					// rows.
					if (v_table.getSelectedRow() < v_table.getRowCount() - 2) {
						v_popMenu.show(event.getComponent(), event.getX(), event.getY());
					}
				}
			}

			public final void mouseReleased(MouseEvent event) {
				Point point = event.getPoint();
				if (event.isPopupTrigger()) {
					((DefaultListSelectionModel) v_table.getSelectionModel()).setSelectionInterval(v_table.rowAtPoint(point),
							v_table.rowAtPoint(point));
					if (v_table.getSelectedRow() < v_table.getRowCount() - 2) {
						v_popMenu.show(event.getComponent(), event.getX(), event.getY());
					}
				}
			}

			{
				v_table = table;
				v_popMenu = popMenu;
			}
		});
		((DefaultTableModel) table.getModel()).setDataVector(rows, columnNames);
		// Hides the ID column from the view only. The model keeps it, so the popup reads index 1
		// of the model, while rendering and widths use the five remaining view columns.
		table.removeColumn(table.getColumnModel().getColumn(1));
		// The viewport is made as tall as all the rows, so the inner scroller never scrolls and
		// the outer page scroller handles all scrolling. For example, 12 rows at a row height of
		// 16 give 192 pixels.
		int tableHeight = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, tableHeight));
		// One width per visible view column after the ID column is removed: rank, name, status,
		// count and percent.
		int[] colWidths = new int[]{50, 380, 100, 70, 100};

		for (int colIdx = 0; colIdx < colWidths.length; colIdx++) {
			table.getColumnModel().getColumn(colIdx).setPreferredWidth(colWidths[colIdx]);
		}

		JScrollPane tableScroller = new JScrollPane(table);
		// Removes the loading label and progress bar before the finished report is added.
		printPanel.removeAll();
		JLabel caption;
		(caption = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork")).append("</html>")
				.toString());
		caption.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		// The panel height leaves fixed room for the caption and chart, plus the full table
		// height, so the outer scroller sizes to the whole report.
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + tableHeight + 50));
		report.add(caption);
		report.add(pieSurface);
		report.add(tableScroller);
		JScrollPane scroller;
		(scroller = new JScrollPane(report)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel.add(scroller);
		printPanel.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4001"), report);
		// When params "pdf" is set, the report panel is exported to that directory with the
		// localized title as the file name.
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf(this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4001")).toString(), report);
		}

		// Email is sent only if the certificate field "feature" is "ENTERPRISE" and params
		// "emailnotify" is true. The non-short-circuit & evaluates both sides, so "emailnotify"
		// must hold a Boolean even when the feature check fails.
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar now = Calendar.getInstance();
			// Keeps one next-send Calendar per report title in params "emailtimer". These entries
			// persist across updates and decide when each report is mailed.
			Hashtable timers = (Hashtable) this.params.get("emailtimer");
			Calendar nextNotifyTime;
			Date notifyDate;
			// On the first run for this title, the send time is today at params "emailsched". If
			// that time has already passed it moves to tomorrow. For example, with "08:30:00" and
			// a first run at 10:00, the first mail can go out with the first update after 08:30
			// tomorrow.
			if (!timers.containsKey(this.messages.getString("UI4001"))) {
				notifyDate = null;

				try {
					notifyDate = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(now.getTime()))).append(" ")
									.append(this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					// The return leaves only this method, so this report gets no timer and no
					// mail. Email is the last step here, so the panel, prints entry and PDF are
					// already done.
					return;
				}

				(nextNotifyTime = Calendar.getInstance()).setTime(notifyDate);
				if (nextNotifyTime.before(now)) {
					nextNotifyTime.add(Calendar.DATE, 1);
				}

				timers.put(this.messages.getString("UI4001"), nextNotifyTime);
			} else {
				nextNotifyTime = (Calendar) timers.get(this.messages.getString("UI4001"));
			}

			// Sends once the current time passes the stored slot. Mail therefore goes out with the
			// first update after the scheduled time, not exactly at that time.
			if (now.after(nextNotifyTime)) {
				File imageFile = null;

				try {
					// The chart is written as a 690 by 300 JPEG named img4001.jpg in the working
					// directory, then attached and deleted after sending. A failure is only
					// logged.
					ChartUtilities.saveChartAsJPEG(imageFile = new File("img4001.jpg"), chart, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				// Builds an HTML body with the same caption, an image tag pointing to content id
				// inline1, and a table header matching the six row columns, including ID.
				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>ID</th><th>")
								.append(this.messages.getString("UI4002")).append("</th>").append("<th>")
								.append(this.messages.getString("UI4003")).append("</th><th>").append(this.messages.getString("UI3024"))
								.append("</th>").append("<th>").append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				// Emits every row, including Other and Total, whose blank cells become empty
				// cells. The values are the ones already formatted for the screen table.
				for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
					Vector row = (Vector) rows.get(rowCnt);
					htmlMsg.append(new StringBuffer("<tr><td align=right>").append(row.get(0)).append("</td><td>")
							.append(row.get(1)).append("</td><td>").append(row.get(2)).append("</td>").append("<td align=right>")
							.append(row.get(3)).append("</td><td align=right>").append(row.get(4)).append("</td>")
							.append("<td align=right>").append(row.get(5)).append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				// Sent to params "emailsmtp" for the recipient in "emailrcpt", with the localized
				// title as the subject and the chart file passed along for the inline image.
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4001"), htmlMsg.toString(), imageFile);
				imageFile.delete();
				// Moves the stored slot (the same Calendar object) forward one day.
				nextNotifyTime.add(Calendar.DATE, 1);
				// The object is already in the map, so this put leaves it unchanged. After an
				// outage of several days the slot still moves only one day, so the next update
				// sends again.
				timers.put(this.messages.getString("UI4001"), nextNotifyTime);
			}
		}

	}

	/**
	 * Ranks source addresses by event count into a 3D bar chart and a table with Other and Total
	 * rows. The panel, prints entry, PDF and email follow the same steps as the signature report,
	 * keyed by the title UI4004.
	 */
	private void buildAttackerReport() {
		Hashtable reports = (Hashtable) this.params.get("reports");
		JPanel printPanel;
		(printPanel = (JPanel) reports.get(this.messages.getString("UI4004"))).removeAll();
		printPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		JProgressBar progressBar;
		(progressBar = new JProgressBar()).setIndeterminate(true);
		printPanel.add(loadingLabel);
		printPanel.add(progressBar);
		printPanel.validate();
		DecimalFormat countFormatter = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter = new DecimalFormat("#,###,###.##");
		Vector columnNames;
		(columnNames = new Vector()).add("#");
		columnNames.add(this.messages.getString("UI4005"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3037"));
		Vector rows = new Vector();
		int rowCount = 0;
		long total = 0L;
		long otherTotal = 0L;
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();

		try {
			StringBuffer sql;
			String filterEnd;
			if (this.params.get("reportNetwork").equals("ALL")) {
				// Groups only by s_ip. The subnet filter still matches events whose source or
				// target lies in the chosen network, so addresses outside the network can appear
				// when they talk to it.
				sql = new StringBuffer("select s_ip,count(s_ip) as counter from ips where (").append(this.sourceSubnetFilter()).append(" or ")
						.append(this.destSubnetFilter());
				filterEnd = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subnet = new IpNetmask((String) subnets.get(this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select s_ip,count(s_ip) as counter from ips where ((s_ip > ").append(subnet.getNetwork())
								.append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast());
				filterEnd = ")) and ";
			}

			String query = sql.append(filterEnd).append("timestamp > ? and timestamp < ? ")
					.append("group by s_ip ").append("order by counter desc").toString();
			PreparedStatement statement = this.connection.prepareStatement(query);
			statement.setString(1, this.reportPeriod[0]);
			statement.setString(2, this.reportPeriod[1]);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				if (rowCount < this.reportTop) {
					InetAddress host;
					// The integer address is turned into text and resolved. getHostName does a
					// reverse lookup and returns the textual address when no name is found, and it
					// can wait on DNS for each top row.
					host = InetAddress.getByName(IpNetmask.intToIp(resultSet.getInt(1)));
					Vector row;
					// Each host is its own series with one empty category. Bars are told apart by
					// colour, and since the legend is off, the tooltip supplies the name.
					dataSet.setValue(new Integer(resultSet.getInt(2)), host.getHostName(), "");
					(row = new Vector()).add(new Integer(rowCount + 1));
					row.add(host.getHostName());
					row.add(countFormatter.format(resultSet.getInt(2)));
					row.add(new Integer(resultSet.getInt(2)));
					rows.add(row);
				} else {
					otherTotal += resultSet.getInt(2);
				}

				total += resultSet.getInt(2);
				++rowCount;
			}

			statement.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying IDS attacker!");
		}

		float percent;
		Vector summaryRow;
		// Same percentage pass as the signature report, on column 3: a host with 25 of 200 events
		// shows "12.5%".
		for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
			percent = (float) ((Integer) (summaryRow = (Vector) rows.get(rowCnt)).get(3)).intValue() / (float) total * 100.0F;
			summaryRow.setElementAt(new StringBuffer(String.valueOf(pctFormatter.format(percent))).append("%").toString(), 3);
		}

		(summaryRow = new Vector()).add(this.messages.getString("UI3019"));
		summaryRow.add("");
		summaryRow.add(countFormatter.format(otherTotal));
		if (otherTotal == 0L) {
			summaryRow.add("n/a");
		} else {
			String formattedPercent = String.valueOf(pctFormatter.format((float) otherTotal / (float) total * 100.0F));
			summaryRow.add(new StringBuffer(formattedPercent).append("%").toString());
		}

		// Other row first, then Total, in four columns. The renderer excludes these two last rows
		// from striping.
		rows.add(summaryRow);
		(summaryRow = new Vector()).add(this.messages.getString("UI3020"));
		summaryRow.add("");
		summaryRow.add(countFormatter.format(total));
		summaryRow.add("100%");
		rows.add(summaryRow);
		progressBar.setValue(50);
		JFreeChart chart;
		// The tooltip for a bar is its series key, which is the host name set above.
		StandardCategoryToolTipGenerator toolTipGen = new StandardCategoryToolTipGenerator() {
			public final String generateToolTip(CategoryDataset dataset, int series, int item) {
				return (String) dataset.getRowKey(series);
			}
		};
		(chart = ChartFactory.createBarChart3D(
				new StringBuffer("Top ").append(this.reportTop).append(" ").append(this.messages.getString("UI4005")).toString(),
				this.messages.getString("UI4005"), this.messages.getString("UI3024"), dataSet, PlotOrientation.VERTICAL, false,
				true, false)).getCategoryPlot().getRenderer().setToolTipGenerator(toolTipGen);
		// Unlike the pie reports, the bar chart sits in a live ChartPanel, so tooltips and chart
		// interaction work on screen.
		ChartPanel chartPanel;
		(chartPanel = new ChartPanel(chart)).setPreferredSize(new Dimension(this.pageWidth - 50, 300));
		JTable table;
		((DefaultTableModel) (table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row, int column) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getCellRenderer(row, column);
				renderer.setBackground((row % 2 == 1) & (row < this.getRowCount() - 2) ? new Color(197, 197, 229)
						: this.getBackground());
				// Right-aligns rank, count and percent. This table hides no columns, so view and
				// model indexes match.
				renderer.setHorizontalAlignment((column == 0) | (column == 2) | (column == 3) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
				return renderer;
			}
		}).getModel()).setDataVector(rows, columnNames);
		int tableHeight = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, tableHeight));
		// Widths for the four columns: rank, host, count and percent.
		int[] colWidths = new int[]{50, 450, 100, 100};

		for (int colIdx = 0; colIdx < colWidths.length; colIdx++) {
			table.getColumnModel().getColumn(colIdx).setPreferredWidth(colWidths[colIdx]);
		}

		JScrollPane tableScroller = new JScrollPane(table);
		printPanel.removeAll();
		JLabel caption;
		(caption = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork")).append("</html>")
				.toString());
		caption.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + tableHeight + 50));
		report.add(caption);
		report.add(chartPanel);
		report.add(tableScroller);
		JScrollPane scroller;
		(scroller = new JScrollPane(report)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel.add(scroller);
		printPanel.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4004"), report);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf(this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4004")).toString(), report);
		}

		// Same schedule and send logic as the signature report, with its own timer entry under
		// UI4004.
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar now = Calendar.getInstance();
			Hashtable timers = (Hashtable) this.params.get("emailtimer");
			Calendar nextNotifyTime;
			Date notifyDate;
			if (!timers.containsKey(this.messages.getString("UI4004"))) {
				notifyDate = null;

				try {
					notifyDate = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(now.getTime()))).append(" ")
									.append(this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nextNotifyTime = Calendar.getInstance()).setTime(notifyDate);
				if (nextNotifyTime.before(now)) {
					nextNotifyTime.add(Calendar.DATE, 1);
				}

				timers.put(this.messages.getString("UI4004"), nextNotifyTime);
			} else {
				nextNotifyTime = (Calendar) timers.get(this.messages.getString("UI4004"));
			}

			if (now.after(nextNotifyTime)) {
				File imageFile = null;

				try {
					// The JPEG is named after this report, so its file does not clash with the
					// other reports' files.
					ChartUtilities.saveChartAsJPEG(imageFile = new File("img4004.jpg"), chart, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>")
								.append(this.messages.getString("UI4005")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				// Four cells per row: rank, host, formatted count and percent, with the numbers
				// right-aligned.
				for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
					Vector row = (Vector) rows.get(rowCnt);
					htmlMsg.append(new StringBuffer("<tr><td align=right>").append(row.get(0)).append("</td><td>")
							.append(row.get(1)).append("</td>").append("<td align=right>").append(row.get(2))
							.append("</td><td align=right>").append(row.get(3)).append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4004"), htmlMsg.toString(), imageFile);
				imageFile.delete();
				nextNotifyTime.add(Calendar.DATE, 1);
				timers.put(this.messages.getString("UI4004"), nextNotifyTime);
			}
		}

	}

	/**
	 * Mirror of the source-address report for target addresses: it groups by t_ip and uses the
	 * titles UI4006 and UI4007. Otherwise it follows the same steps, from query to email.
	 */
	private void buildAttackedReport() {
		Hashtable reports = (Hashtable) this.params.get("reports");
		JPanel printPanel;
		(printPanel = (JPanel) reports.get(this.messages.getString("UI4006"))).removeAll();
		printPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		JProgressBar progressBar;
		(progressBar = new JProgressBar()).setIndeterminate(true);
		printPanel.add(loadingLabel);
		printPanel.add(progressBar);
		printPanel.validate();
		DecimalFormat countFormatter = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter = new DecimalFormat("#,###,###.##");
		Vector columnNames;
		(columnNames = new Vector()).add("#");
		columnNames.add(this.messages.getString("UI4007"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3037"));
		Vector rows = new Vector();
		int rowCount = 0;
		long otherTotal = 0L;
		long total = 0L;
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();

		try {
			StringBuffer sql;
			String filterEnd;
			if (this.params.get("reportNetwork").equals("ALL")) {
				// Groups by t_ip under the same source-or-target subnet filter, so a target
				// outside the network counts when the source is inside it.
				sql = new StringBuffer("select t_ip,count(t_ip) as counter from ips where (").append(this.sourceSubnetFilter())
						.append(" or ").append(this.destSubnetFilter());
				filterEnd = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subnet = new IpNetmask((String) subnets.get(this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select t_ip,count(t_ip) as counter from ips where ((s_ip > ").append(subnet.getNetwork())
								.append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast());
				filterEnd = ")) and ";
			}

			String query = sql.append(filterEnd).append("timestamp > ? and timestamp < ? ")
					.append("group by t_ip ").append("order by counter desc").toString();
			PreparedStatement statement = this.connection.prepareStatement(query);
			statement.setString(1, this.reportPeriod[0]);
			statement.setString(2, this.reportPeriod[1]);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				if (rowCount < this.reportTop) {
					InetAddress host;
					// Reverse-resolves each top target in the same way, so a slow name lookup
					// delays the whole update.
					host = InetAddress.getByName(IpNetmask.intToIp(resultSet.getInt(1)));
					Vector row;
					dataSet.setValue(new Integer(resultSet.getInt(2)), host.getHostName(), "");
					(row = new Vector()).add(new Integer(rowCount + 1));
					row.add(host.getHostName());
					row.add(countFormatter.format(resultSet.getInt(2)));
					row.add(new Integer(resultSet.getInt(2)));
					rows.add(row);
				} else {
					otherTotal += resultSet.getInt(2);
				}

				total += resultSet.getInt(2);
				++rowCount;
			}

			statement.close();
		} catch (Exception exception) {
			this.logger.error("Error while querying IDS attacked!");
		}

		float percent;
		Vector summaryRow;
		for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
			// Percent of all matched events for each top target row, computed in float and
			// formatted with up to two decimals.
			percent = (float) ((Integer) (summaryRow = (Vector) rows.get(rowCnt)).get(3)).intValue() / (float) total * 100.0F;
			summaryRow.setElementAt(new StringBuffer(String.valueOf(pctFormatter.format(percent))).append("%").toString(), 3);
		}

		(summaryRow = new Vector()).add(this.messages.getString("UI3019"));
		summaryRow.add("");
		summaryRow.add(countFormatter.format(otherTotal));
		if (otherTotal == 0L) {
			summaryRow.add("n/a");
		} else {
			String formattedPercent = String.valueOf(pctFormatter.format((float) otherTotal / (float) total * 100.0F));
			summaryRow.add(new StringBuffer(formattedPercent).append("%").toString());
		}

		rows.add(summaryRow);
		(summaryRow = new Vector()).add(this.messages.getString("UI3020"));
		summaryRow.add("");
		summaryRow.add(countFormatter.format(total));
		summaryRow.add("100%");
		rows.add(summaryRow);
		progressBar.setValue(50);
		JFreeChart chart;
		StandardCategoryToolTipGenerator toolTipGen = new StandardCategoryToolTipGenerator() {
			// The first index is the series, which here is the host. The tooltip is the resolved
			// host name of the bar under the pointer.
			public final String generateToolTip(CategoryDataset dataset, int item, int column) {
				return (String) dataset.getRowKey(item);
			}
		};
		(chart = ChartFactory.createBarChart3D(
				new StringBuffer("Top ").append(this.reportTop).append(" ").append(this.messages.getString("UI4007")).toString(),
				this.messages.getString("UI4007"), this.messages.getString("UI3024"), dataSet, PlotOrientation.VERTICAL, false,
				true, false)).getCategoryPlot().getRenderer().setToolTipGenerator(toolTipGen);
		ChartPanel chartPanel;
		(chartPanel = new ChartPanel(chart)).setPreferredSize(new Dimension(this.pageWidth - 50, 300));
		JTable table;
		((DefaultTableModel) (table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int x2, int y) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getCellRenderer(row, column);
				renderer.setBackground((row % 2 == 1) & (row < this.getRowCount() - 2) ? new Color(197, 197, 229)
						: this.getBackground());
				renderer.setHorizontalAlignment((column == 0) | (column == 2) | (column == 3) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
				return renderer;
			}
		}).getModel()).setDataVector(rows, columnNames);
		int tableHeight = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, tableHeight));
		int[] colWidths = new int[]{50, 450, 100, 100};

		for (int colIdx = 0; colIdx < colWidths.length; colIdx++) {
			table.getColumnModel().getColumn(colIdx).setPreferredWidth(colWidths[colIdx]);
		}

		JScrollPane tableScroller = new JScrollPane(table);
		printPanel.removeAll();
		JLabel caption;
		(caption = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork")).append("</html>")
				.toString());
		caption.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + tableHeight + 50));
		report.add(caption);
		report.add(chartPanel);
		report.add(tableScroller);
		JScrollPane scroller;
		(scroller = new JScrollPane(report)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel.add(scroller);
		printPanel.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4006"), report);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf(this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4006")).toString(), report);
		}

		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar now = Calendar.getInstance();
			Hashtable timers = (Hashtable) this.params.get("emailtimer");
			Calendar nextNotifyTime;
			Date notifyDate;
			if (!timers.containsKey(this.messages.getString("UI4006"))) {
				notifyDate = null;

				try {
					notifyDate = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(now.getTime()))).append(" ")
									.append(this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nextNotifyTime = Calendar.getInstance()).setTime(notifyDate);
				if (nextNotifyTime.before(now)) {
					nextNotifyTime.add(Calendar.DATE, 1);
				}

				timers.put(this.messages.getString("UI4006"), nextNotifyTime);
			} else {
				nextNotifyTime = (Calendar) timers.get(this.messages.getString("UI4006"));
			}

			if (now.after(nextNotifyTime)) {
				File imageFile = null;

				try {
					// Uses its own JPEG name, img4006.jpg, which is deleted after the mail is
					// passed to Mailer.
					ChartUtilities.saveChartAsJPEG(imageFile = new File("img4006.jpg"), chart, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>")
								.append(this.messages.getString("UI4007")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
					Vector row = (Vector) rows.get(rowCnt);
					htmlMsg.append(new StringBuffer("<tr><td align=right>").append(row.get(0)).append("</td><td>").append(row.get(1))
							.append("</td>").append("<td align=right>").append(row.get(2)).append("</td><td align=right>").append(row.get(3))
							.append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4006"), htmlMsg.toString(), imageFile);
				imageFile.delete();
				nextNotifyTime.add(Calendar.DATE, 1);
				timers.put(this.messages.getString("UI4006"), nextNotifyTime);
			}
		}

	}

	/**
	 * Counts events per priority and shows every group, with no top cut-off and no Other row. The
	 * pie and the table therefore cover all priorities, followed by a single Total row.
	 */
	private void buildPriorityReport() {
		Hashtable reports = (Hashtable) this.params.get("reports");
		JPanel printPanel;
		(printPanel = (JPanel) reports.get(this.messages.getString("UI4008"))).removeAll();
		printPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		JProgressBar progressBar;
		(progressBar = new JProgressBar()).setIndeterminate(true);
		printPanel.add(loadingLabel);
		printPanel.add(progressBar);
		printPanel.validate();
		DecimalFormat countFormatter = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter = new DecimalFormat("#,###,###.##");
		Vector columnNames;
		(columnNames = new Vector()).add(this.messages.getString("UI4009"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3037"));
		Vector rows = new Vector();
		long total = 0L;
		DefaultPieDataset pieDataSet = new DefaultPieDataset();

		try {
			StringBuffer sql;
			String filterEnd;
			if (this.params.get("reportNetwork").equals("ALL")) {
				// Groups by the priority column under the same subnet and period filters as the
				// other reports.
				sql = new StringBuffer("select priority,count(priority) as counter from ips where (").append(this.sourceSubnetFilter())
						.append(" or ").append(this.destSubnetFilter());
				filterEnd = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subnet = new IpNetmask((String) subnets.get(this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select priority,count(priority) as counter from ips where ((s_ip > ").append(subnet.getNetwork())
								.append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast());
				filterEnd = ")) and ";
			}

			String query = sql.append(filterEnd).append("timestamp > ? and timestamp < ? ")
					.append("group by priority ").append("order by counter desc").toString();
			PreparedStatement statement = this.connection.prepareStatement(query);
			statement.setString(1, this.reportPeriod[0]);
			statement.setString(2, this.reportPeriod[1]);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				Vector row;
				// Pie slices and the first column use the value lookup.lookupKey returns for the
				// raw priority under "priority", not the raw value.
				pieDataSet.setValue(this.lookup.lookupKey("priority", resultSet.getString(1)), new Integer(resultSet.getInt(2)));
				(row = new Vector()).add(this.lookup.lookupKey("priority", resultSet.getString(1)));
				row.add(countFormatter.format(resultSet.getInt(2)));
				row.add(new Integer(resultSet.getInt(2)));
				rows.add(row);
				total += resultSet.getInt(2);
			}

			statement.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying IDS priority summary!");
		}

		float percent;
		Vector summaryRow;
		for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
			// Percent is in column 2. With two priorities of 3 and 1 events, the rows show "75%"
			// and "25%".
			percent = (float) ((Integer) (summaryRow = (Vector) rows.get(rowCnt)).get(2)).intValue() / (float) total * 100.0F;
			summaryRow.setElementAt(new StringBuffer(String.valueOf(pctFormatter.format(percent))).append("%").toString(), 2);
		}

		(summaryRow = new Vector()).add(this.messages.getString("UI3020"));
		// Only a Total row follows, so the striping below excludes just the last row.
		summaryRow.add(countFormatter.format(total));
		summaryRow.add("100%");
		rows.add(summaryRow);
		progressBar.setValue(50);
		JLabel pieSurface;
		(pieSurface = new JLabel()).setPreferredSize(new Dimension(600, 300));
		JFreeChart chart;
		// The pie title is the column heading itself, with no "Top" prefix, since every priority
		// is shown.
		BufferedImage image = (chart = ChartFactory.createPieChart3D(this.messages.getString("UI4009"), pieDataSet, false, true,
				false)).createBufferedImage(600, 300);
		pieSurface.setIcon(new ImageIcon(image));
		JTable table;
		((DefaultTableModel) (table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row, int column) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getCellRenderer(row, column);
				// Stripes odd rows except the final Total row. This uses minus 1, where the ranked
				// reports use minus 2.
				renderer.setBackground((row % 2 == 1) & (row < this.getRowCount() - 1) ? new Color(197, 197, 229)
						: this.getBackground());
				// All three columns are right-aligned, including the priority label.
				renderer.setHorizontalAlignment((column == 0) | (column == 1) | (column == 2) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
				return renderer;
			}
		}).getModel()).setDataVector(rows, columnNames);
		// No column widths are set here, so the table's default sizing applies.
		int tableHeight = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, tableHeight));
		JScrollPane tableScroller = new JScrollPane(table);
		printPanel.removeAll();
		JLabel caption;
		(caption = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork")).append("</html>")
				.toString());
		caption.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + tableHeight + 50));
		report.add(caption);
		report.add(pieSurface);
		report.add(tableScroller);
		JScrollPane scroller;
		(scroller = new JScrollPane(report)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel.add(scroller);
		printPanel.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4008"), report);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf(this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4008")).toString(), report);
		}

		// Email for this report is keyed by UI4008 in the shared timer map and follows the same
		// daily schedule.
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar now = Calendar.getInstance();
			Hashtable timers = (Hashtable) this.params.get("emailtimer");
			Calendar nextNotifyTime;
			Date notifyDate;
			if (!timers.containsKey(this.messages.getString("UI4008"))) {
				notifyDate = null;

				try {
					notifyDate = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(now.getTime()))).append(" ")
									.append(this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nextNotifyTime = Calendar.getInstance()).setTime(notifyDate);
				if (nextNotifyTime.before(now)) {
					nextNotifyTime.add(Calendar.DATE, 1);
				}

				timers.put(this.messages.getString("UI4008"), nextNotifyTime);
			} else {
				nextNotifyTime = (Calendar) timers.get(this.messages.getString("UI4008"));
			}

			if (now.after(nextNotifyTime)) {
				File imageFile = null;

				try {
					// Writes img4008.jpg for the inline chart image.
					ChartUtilities.saveChartAsJPEG(imageFile = new File("img4008.jpg"), chart, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>")
								.append(this.messages.getString("UI4009")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
					Vector row = (Vector) rows.get(rowCnt);
					// The priority label cell is left-aligned; the count and percent cells are
					// right-aligned.
					htmlMsg.append(new StringBuffer("<tr><td>").append(row.get(0)).append("</td><td align=right>").append(row.get(1))
							.append("</td>").append("<td align=right>").append(row.get(2)).append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4008"), htmlMsg.toString(), imageFile);
				imageFile.delete();
				nextNotifyTime.add(Calendar.DATE, 1);
				timers.put(this.messages.getString("UI4008"), nextNotifyTime);
			}
		}

	}

	/**
	 * Same structure as the priority report, but it groups by the status column and labels each
	 * group through the "ips_status" lookup. It uses the titles UI4010 and UI4011.
	 */
	private void buildStatusReport() {
		Hashtable reports = (Hashtable) this.params.get("reports");
		JPanel printPanel;
		(printPanel = (JPanel) reports.get(this.messages.getString("UI4010"))).removeAll();
		printPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		JProgressBar progressBar;
		(progressBar = new JProgressBar()).setIndeterminate(true);
		printPanel.add(loadingLabel);
		printPanel.add(progressBar);
		printPanel.validate();
		DecimalFormat countFormatter = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter = new DecimalFormat("#,###,###.##");
		Vector columnNames;
		(columnNames = new Vector()).add(this.messages.getString("UI4011"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3037"));
		Vector rows = new Vector();
		long total = 0L;
		DefaultPieDataset pieDataSet = new DefaultPieDataset();

		try {
			StringBuffer sql;
			String filterEnd;
			if (this.params.get("reportNetwork").equals("ALL")) {
				// Groups by status. The number of rows equals the number of distinct statuses in
				// the period.
				sql = new StringBuffer("select status,count(status) as counter from ips where (").append(this.sourceSubnetFilter())
						.append(" or ").append(this.destSubnetFilter());
				filterEnd = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subnet = new IpNetmask((String) subnets.get(this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select status,count(status) as counter from ips where ((s_ip > ").append(subnet.getNetwork())
								.append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast());
				filterEnd = ")) and ";
			}

			String query = sql.append(filterEnd).append("timestamp > ? and timestamp < ? ")
					.append("group by status ").append("order by counter desc").toString();
			PreparedStatement statement = this.connection.prepareStatement(query);
			statement.setString(1, this.reportPeriod[0]);
			statement.setString(2, this.reportPeriod[1]);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				Vector row;
				// The slice and row labels come from the "ips_status" lookup, the same one the
				// signature and detail reports use.
				pieDataSet.setValue(this.lookup.lookupKey("ips_status", resultSet.getString(1)), new Integer(resultSet.getInt(2)));
				(row = new Vector()).add(this.lookup.lookupKey("ips_status", resultSet.getString(1)));
				row.add(countFormatter.format(resultSet.getInt(2)));
				row.add(new Integer(resultSet.getInt(2)));
				rows.add(row);
				total += resultSet.getInt(2);
			}

			statement.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying IDS status summary!");
		}

		float percent;
		Vector summaryRow;
		for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
			// Percent of total events per status; the raw Integer in column 2 is replaced by its
			// text.
			percent = (float) ((Integer) (summaryRow = (Vector) rows.get(rowCnt)).get(2)).intValue() / (float) total * 100.0F;
			summaryRow.setElementAt(new StringBuffer(String.valueOf(pctFormatter.format(percent))).append("%").toString(), 2);
		}

		(summaryRow = new Vector()).add(this.messages.getString("UI3020"));
		summaryRow.add(countFormatter.format(total));
		summaryRow.add("100%");
		rows.add(summaryRow);
		progressBar.setValue(50);
		JLabel pieSurface;
		(pieSurface = new JLabel()).setPreferredSize(new Dimension(600, 300));
		JFreeChart chart;
		BufferedImage image = (chart = ChartFactory.createPieChart3D(this.messages.getString("UI4011"), pieDataSet, false, true, false))
				.createBufferedImage(600, 300);
		pieSurface.setIcon(new ImageIcon(image));
		JTable table;
		((DefaultTableModel) (table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row, int column) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getCellRenderer(row, column);
				// Stripes odd rows above the single Total row.
				renderer.setBackground((row % 2 == 1) & (row < this.getRowCount() - 1) ? new Color(197, 197, 229)
						: this.getBackground());
				renderer.setHorizontalAlignment((column == 0) | (column == 1) | (column == 2) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
				return renderer;
			}
		}).getModel()).setDataVector(rows, columnNames);
		int tableHeight = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, tableHeight));
		JScrollPane tableScroller = new JScrollPane(table);
		printPanel.removeAll();
		JLabel caption;
		(caption = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork")).append("</html>")
				.toString());
		caption.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + tableHeight + 50));
		report.add(caption);
		report.add(pieSurface);
		report.add(tableScroller);
		JScrollPane scroller;
		(scroller = new JScrollPane(report)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel.add(scroller);
		printPanel.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4010"), report);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf(this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4010")).toString(), report);
		}

		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar now = Calendar.getInstance();
			Hashtable timers = (Hashtable) this.params.get("emailtimer");
			Calendar nextNotifyTime;
			Date notifyDate;
			if (!timers.containsKey(this.messages.getString("UI4010"))) {
				notifyDate = null;

				try {
					notifyDate = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(now.getTime()))).append(" ")
									.append(this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nextNotifyTime = Calendar.getInstance()).setTime(notifyDate);
				if (nextNotifyTime.before(now)) {
					nextNotifyTime.add(Calendar.DATE, 1);
				}

				timers.put(this.messages.getString("UI4010"), nextNotifyTime);
			} else {
				nextNotifyTime = (Calendar) timers.get(this.messages.getString("UI4010"));
			}

			if (now.after(nextNotifyTime)) {
				File imageFile = null;

				try {
					// Writes img4010.jpg for this report's email.
					ChartUtilities.saveChartAsJPEG(imageFile = new File("img4010.jpg"), chart, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>")
								.append(this.messages.getString("UI4011")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++) {
					Vector row = (Vector) rows.get(rowCnt);
					htmlMsg.append(new StringBuffer("<tr><td>").append(row.get(0)).append("</td><td align=right>").append(row.get(1))
							.append("</td>").append("<td align=right>").append(row.get(2)).append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4010"), htmlMsg.toString(), imageFile);
				imageFile.delete();
				nextNotifyTime.add(Calendar.DATE, 1);
				timers.put(this.messages.getString("UI4010"), nextNotifyTime);
			}
		}

	}

	/**
	 * Lists raw events in the period, newest first, with up to params "reportDetailMax" rows. It
	 * has no chart, PDF or email: it only fills its panel and stores it in "prints" under UI4012.
	 */
	private void buildEventDetailReport() {
		Hashtable reports = (Hashtable) this.params.get("reports");
		JPanel printPanel;
		(printPanel = (JPanel) reports.get(this.messages.getString("UI4012"))).removeAll();
		printPanel.repaint();
		JLabel loadingLabel = new JLabel(this.messages.getString("UI3001"));
		JProgressBar progressBar;
		(progressBar = new JProgressBar()).setIndeterminate(true);
		printPanel.add(loadingLabel);
		printPanel.add(progressBar);
		printPanel.validate();
		int recNumber = 0;
		// Keeps the date and time and drops a trailing fractional part, so a value ending in
		// ":05.0" shows as ending in ":05". A value with no fraction is shown as the database
		// returned it.
		Pattern datePattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
		Vector columnNames;
		(columnNames = new Vector()).add(this.messages.getString("UI3044"));
		columnNames.add(this.messages.getString("UI4002"));
		columnNames.add(this.messages.getString("UI3045"));
		columnNames.add(this.messages.getString("UI3046"));
		columnNames.add(this.messages.getString("UI3047"));
		columnNames.add(this.messages.getString("UI3048"));
		columnNames.add(this.messages.getString("UI4003"));
		Vector rows = new Vector();
		// "reportDetailMax" must be an Integer. A value of 0 leaves the table with headers only.
		int detailMax = ((Integer) this.params.get("reportDetailMax")).intValue();

		try {
			StringBuffer sql;
			String filterEnd;
			if (this.params.get("reportNetwork").equals("ALL")) {
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where (").append(this.sourceSubnetFilter())
								.append(" or ").append(this.destSubnetFilter());
				filterEnd = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subnet = new IpNetmask((String) subnets.get(this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where ((s_ip > ")
								.append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast())
								.append(") or ").append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ")
								.append(subnet.getBroadcast());
				filterEnd = ")) and ";
			}

			// No grouping here: each matching row of ips is one table row, with the newest
			// timestamps first, so the cap keeps the most recent events.
			String query = sql.append(filterEnd).append("timestamp > ? and timestamp < ? ")
					.append("order by timestamp desc").toString();
			PreparedStatement statement = this.connection.prepareStatement(query);
			statement.setString(1, this.reportPeriod[0]);
			statement.setString(2, this.reportPeriod[1]);
			ResultSet resultSet = statement.executeQuery();

			// The & operator is not short-circuit, so next is called once more even when the cap
			// is reached; the loop still stops after detailMax rows.
			while (resultSet.next() & recNumber < detailMax) {
				Vector row;
				Matcher matcher;
				if ((matcher = datePattern.matcher(resultSet.getString(1))).matches()) {
					(row = new Vector()).add(matcher.group(1));
				} else {
					(row = new Vector()).add(resultSet.getString(1));
				}

				row.add(resultSet.getString(2));
				// Source and target addresses are shown as text converted from the stored
				// integers. Ports are kept as Integers.
				row.add(IpNetmask.intToIp(resultSet.getInt(3)));
				row.add(new Integer(resultSet.getInt(4)));
				row.add(IpNetmask.intToIp(resultSet.getInt(5)));
				row.add(new Integer(resultSet.getInt(6)));
				// The status column uses the same "ips_status" lookup as the signature report.
				row.add(this.lookup.lookupKey("ips_status", resultSet.getString(7)));
				rows.add(row);
				++recNumber;
			}

			statement.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying ips event details!");
		}

		JTable table;
		((DefaultTableModel) (table = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row, int column) {
				return false;
			}
		}) {
			// Shows the full attack name as a tooltip over the name column, which helps when the
			// 160-pixel column cuts it off. Other columns have no tooltip.
			public final String getToolTipText(MouseEvent e) {
				int realColumnIndex = 0;
				Point p = e.getPoint();
				int index = this.rowAtPoint(p);
				realColumnIndex = this.convertColumnIndexToModel(this.columnAtPoint(p));
				if (realColumnIndex == 1) {
					return (String) this.getModel().getValueAt(index, realColumnIndex);
				} else {
					return null;
				}
			}

			public final TableCellRenderer getCellRenderer(int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getCellRenderer(row, column);
				// row is always below getRowCount(), so every odd row is striped. There are no
				// summary rows to exclude.
				renderer.setBackground((row % 2 == 1) & (row < this.getRowCount()) ? new Color(197, 197, 229)
						: this.getBackground());
				// Right-aligns the two port columns, view indexes 3 and 5. Time, name, addresses
				// and status stay left-aligned.
				renderer.setHorizontalAlignment((column == 3) | (column == 5) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
				return renderer;
			}
		}).getModel()).setDataVector(rows, columnNames);
		int tableHeight = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, tableHeight));
		// Seven widths for time, name, source address, source port, target address, target port
		// and status.
		int[] colWidths = new int[]{155, 160, 115, 70, 115, 70, 65};

		for (int colIdx = 0; colIdx < colWidths.length; colIdx++) {
			table.getColumnModel().getColumn(colIdx).setPreferredWidth(colWidths[colIdx]);
		}

		JScrollPane tableScroller = new JScrollPane(table);
		printPanel.removeAll();
		JLabel caption;
		(caption = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append(this.params.get("reportNetwork")).append("</html>")
				.toString());
		caption.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		// The height has room for the caption and the table only, since this report has no chart.
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 50 + tableHeight + 50));
		report.add(caption);
		report.add(tableScroller);
		JScrollPane scroller;
		(scroller = new JScrollPane(report)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel.add(scroller);
		printPanel.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4012"), report);
	}

	/**
	 * Shows the detail events of one signature ID in a modal dialog over params "rootUI". It uses
	 * the same columns, cap, network filter and period as buildEventDetailReport. It is called
	 * from the signature table's popup with the ID read from model column 1.
	 */
	public final void showSignatureEvents(String attackId) {
		int recNumber = 0;
		Pattern datePattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
		Vector columnNames;
		(columnNames = new Vector()).add(this.messages.getString("UI3044"));
		columnNames.add(this.messages.getString("UI4002"));
		columnNames.add(this.messages.getString("UI3045"));
		columnNames.add(this.messages.getString("UI3046"));
		columnNames.add(this.messages.getString("UI3047"));
		columnNames.add(this.messages.getString("UI3048"));
		columnNames.add(this.messages.getString("UI4003"));
		Vector rows = new Vector();
		int detailMax = ((Integer) this.params.get("reportDetailMax")).intValue();

		try {
			StringBuffer sql;
			String filterEnd;
			if (this.params.get("reportNetwork").equals("ALL")) {
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where (").append(this.sourceSubnetFilter())
								.append(" or ").append(this.destSubnetFilter());
				filterEnd = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subnet = new IpNetmask((String) subnets.get(this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where ((s_ip > ")
								.append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ")
								.append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast());
				filterEnd = ")) and ";
			}

			// The ID condition comes before the timestamp conditions, so the ID is bound as
			// parameter 1 and the period as parameters 2 and 3.
			String query = sql.append(filterEnd).append("attack_id=? and ").append("timestamp > ? and timestamp < ? ")
					.append("order by timestamp desc").toString();
			PreparedStatement statement = this.connection.prepareStatement(query);
			statement.setString(1, attackId);
			statement.setString(2, this.reportPeriod[0]);
			statement.setString(3, this.reportPeriod[1]);
			ResultSet resultSet = statement.executeQuery();

			// Caps the list at "reportDetailMax" rows, newest first, in the same way as the event
			// detail report.
			while (resultSet.next() & recNumber < detailMax) {
				Vector row;
				Matcher matcher;
				if ((matcher = datePattern.matcher(resultSet.getString(1))).matches()) {
					(row = new Vector()).add(matcher.group(1));
				} else {
					(row = new Vector()).add(resultSet.getString(1));
				}

				row.add(resultSet.getString(2));
				row.add(IpNetmask.intToIp(resultSet.getInt(3)));
				row.add(new Integer(resultSet.getInt(4)));
				row.add(IpNetmask.intToIp(resultSet.getInt(5)));
				row.add(new Integer(resultSet.getInt(6)));
				row.add(this.lookup.lookupKey("ips_status", resultSet.getString(7)));
				rows.add(row);
				++recNumber;
			}

			statement.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying ips event details!");
		}

		JTable tblSigEvents;
		((DefaultTableModel) (tblSigEvents = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int row, int column) {
				return false;
			}
		}) {
			public final String getToolTipText(MouseEvent e) {
				int realColumnIndex = 0;
				Point p = e.getPoint();
				int index = this.rowAtPoint(p);
				realColumnIndex = this.convertColumnIndexToModel(this.columnAtPoint(p));
				if (realColumnIndex == 1) {
					return (String) this.getModel().getValueAt(index, realColumnIndex);
				} else {
					return null;
				}
			}

			public final TableCellRenderer getCellRenderer(int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getCellRenderer(row, column);
				// row is always below getRowCount(), so every odd row is striped; there are no
				// summary rows here.
				renderer.setBackground((row % 2 == 1) & (row < this.getRowCount()) ? new Color(197, 197, 229)
						: this.getBackground());
				renderer.setHorizontalAlignment((column == 3) | (column == 5) ? DefaultTableCellRenderer.RIGHT : DefaultTableCellRenderer.LEFT);
				return renderer;
			}
		}).getModel()).setDataVector(rows, columnNames);
		int tableHeight = tblSigEvents.getRowHeight() * tblSigEvents.getRowCount();
		tblSigEvents.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, tableHeight));
		int[] colWidths = new int[]{155, 160, 115, 70, 115, 70, 65};

		for (int colIdx = 0; colIdx < colWidths.length; colIdx++) {
			tblSigEvents.getColumnModel().getColumn(colIdx).setPreferredWidth(colWidths[colIdx]);
		}

		JScrollPane tableScroller = new JScrollPane(tblSigEvents);
		// A modal dialog owned by the main frame, so input to the frame is blocked until it
		// closes.
		JDialog dialog = new JDialog((JFrame) this.params.get("rootUI"), true);
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		// The button disposes of the dialog, which ends the modal wait in setVisible below.
		JButton btnExit;
		(btnExit = new JButton(this.messages.getString("UI1311"))).addActionListener(new ActionListener() {
			private final JDialog mod;

			public final void actionPerformed(ActionEvent event) {
				this.mod.dispose();
			}

			{
				this.mod = dialog;
			}
		});
		report.add(tableScroller);
		report.add(btnExit);
		dialog.getContentPane().add(report);
		// The dialog is 20 pixels larger than the page-sized panel in each direction, leaving room
		// for the window frame.
		dialog.setSize(this.pageWidth + 20, this.pageHeight + 20);
		// For a modal dialog, setVisible(true) blocks until the dialog is disposed, so this method
		// returns only after the user closes it.
		dialog.setVisible(true);
	}
}
