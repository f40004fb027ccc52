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

/**
 * Observer that rebuilds six report panels from the ips table on every notification. All inputs,
 * outputs and collaborators pass through the shared params Hashtable. Each report's panel, print
 * entry, PDF name and email timer are keyed by the same localized string.
 */
public final class IdsReportBuilder implements Observer {
	/**
	 * Read again on every update, so values changed elsewhere take effect on the next
	 * notification.
	 */
	Hashtable params;
	int reportTop;
	String[] reportPeriod;
	Connection connection;
	ResourceBundle messages;
	Logger logger;
	PredefinedCatalog lookup;
	/**
	 * Re-entrancy guard. Only update() sets and clears it.
	 */
	boolean updating;
	/**
	 * Layout base for every report. Content panels use pageWidth - 20 and tables and charts use
	 * pageWidth - 50, so they fit inside the scroll pane.
	 */
	int pageWidth = 740;
	int pageHeight = 555;
	SimpleDateFormat dateFormat;
	SimpleDateFormat dateTimeFormat;

	/**
	 * params must already hold "logger" (a FileAppender), "i18n", "dbc" and "lookup", or the casts
	 * below fail here.
	 */
	public IdsReportBuilder(Hashtable params) {
		LicenseVerifier.verifyCertificate();
		this.updating = false;
		this.params = params;
		// log4j returns the same named logger to every caller, so each new builder adds this
		// appender to that one shared instance again.
		this.logger = Logger.getLogger("IDS");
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
	 * Rebuilds all six reports in order on the calling thread. A notification that arrives while a
	 * build is running is logged and dropped, not queued.
	 */
	public final void update(Observable o, Object arg) {
		LicenseVerifier.verifyCertificate();
		// Period and top count are copied into fields before the guard check, so they change even
		// when the build below is skipped.
		this.reportPeriod[0] = (String) this.params.get("reportStart");
		this.reportPeriod[1] = (String) this.params.get("reportStop");
		this.reportTop = ((Integer) this.params.get("reportTop")).intValue();
		// Each builder reads reportPeriod and reportTop from fields, so these must be set before
		// the first builder runs.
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
				this.logger.error("Report update error!", exception);
			} finally {
				this.updating = false;
			}
		} else {
			this.logger.warn("Got update notify while still updating!");
		}
	}

	/**
	 * OR-joins one s_ip range test per configured subnet, skipping the "ALL" entry. With three
	 * subnets the result is "( s_ip > n1 and s_ip < b1 ) or ... or ( s_ip > n3 and s_ip < b3 )".
	 * When "ALL" is the only key it returns an empty string.
	 */
	private String sourceSubnetFilter() {
		StringBuffer filterBuffer = new StringBuffer();
		Vector filters = new Vector();
		Hashtable subnets = (Hashtable) this.params.get("subnets");
		Enumeration keys = subnets.keys();

		while (keys.hasMoreElements()) {
			String key;
			// "ALL" is the pseudo-network that stands for every subnet, so it has no range of its
			// own.
			if (!(key = (String) keys.nextElement()).equals("ALL")) {
				String block = (String) subnets.get(key);
				IpNetmask rangeSet = new IpNetmask(block);
				// Both comparisons are strict, so rows whose s_ip equals getNetwork() or
				// getBroadcast() exactly are not matched.
				filters.add(
						new StringBuffer("( s_ip > ").append(rangeSet.getNetwork()).append(" and s_ip < ").append(rangeSet.getBroadcast())
								.append(" )").toString());
			}
		}

		// Puts " or " between entries only, never after the last. Hashtable order is unspecified,
		// so the clause order can differ between runs without changing the result.
		for (int index = 0; index < filters.size(); index++) {
			if (index != filters.size() - 1) {
				filterBuffer.append(new StringBuffer(String.valueOf((String) filters.get(index))).append(" or ").toString());
			} else {
				filterBuffer.append((String) filters.get(index));
			}
		}

		return filterBuffer.toString();
	}

	/**
	 * Same as sourceSubnetFilter but tests t_ip, with the same skipping of "ALL" and the same
	 * strict bounds.
	 */
	private String destSubnetFilter() {
		StringBuffer destPartitionBuffer = new StringBuffer();
		Vector destPartitions = new Vector();
		Hashtable destNetworks = (Hashtable) this.params.get("subnets");
		Enumeration keysEnum = destNetworks.keys();

		while (keysEnum.hasMoreElements()) {
			String netKey;
			if (!(netKey = (String) keysEnum.nextElement()).equals("ALL")) {
				String subnetDefn = (String) destNetworks.get(netKey);
				IpNetmask netRange = new IpNetmask(subnetDefn);
				destPartitions
						.add(new StringBuffer("( t_ip > ").append(netRange.getNetwork()).append(" and t_ip < ").append(netRange.getBroadcast())
								.append(" )").toString());
			}
		}

		for (int idx = 0; idx < destPartitions.size(); idx++) {
			if (idx != destPartitions.size() - 1) {
				destPartitionBuffer.append(new StringBuffer(String.valueOf((String) destPartitions.get(idx))).append(" or ").toString());
			} else {
				destPartitionBuffer.append((String) destPartitions.get(idx));
			}
		}

		return destPartitionBuffer.toString();
	}

	/**
	 * Signature summary: counts grouped by name, id and status, largest first. It shows the first
	 * reportTop groups, then an "other" row and a total row, as a 3D pie chart and a table. It can
	 * also export a PDF and send a daily email.
	 */
	private void buildSignatureReport() {
		Hashtable reports = (Hashtable) this.params.get("reports");
		JPanel printPanel;
		(printPanel = (JPanel) reports.get(this.messages.getString("UI4001"))).removeAll();
		printPanel.repaint();
		JLabel work = new JLabel(this.messages.getString("UI3001"));
		JProgressBar progressMonitor;
		(progressMonitor = new JProgressBar()).setIndeterminate(true);
		printPanel.add(work);
		printPanel.add(progressMonitor);
		printPanel.validate();
		// "#,###,###" groups thousands, so 1234567 becomes "1,234,567". The percent pattern keeps
		// up to two decimals, so 33.333 becomes "33.33" and 25.0 becomes "25".
		DecimalFormat countFormatter = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter = new DecimalFormat("#,###,###.##");
		Vector columnNames;
		(columnNames = new Vector()).add("#");
		columnNames.add("ID");
		columnNames.add(this.messages.getString("UI4002"));
		columnNames.add(this.messages.getString("UI4003"));
		columnNames.add(this.messages.getString("UI3024"));
		columnNames.add(this.messages.getString("UI3037"));
		Vector dataCol = new Vector();
		int numRes = 0;
		long countTotal = 0L;
		long otherTotal = 0L;
		DefaultPieDataset pieDataSet = new DefaultPieDataset();

		try {
			StringBuffer queryCore;
			String lastPart;
			// For "ALL", the source and destination subnet filters are ORed inside one opening
			// parenthesis. Otherwise the single chosen subnet is tested on s_ip or t_ip inside two
			// opening parentheses.
			if (((String) this.params.get("reportNetwork")).equals("ALL")) {
				queryCore = new StringBuffer("select attack_name,count(attack_name) as counter,status,attack_id from ips where (")
						.append(this.sourceSubnetFilter()).append(" or ").append(this.destSubnetFilter());
				// Closes the single parenthesis the "ALL" prefix opened.
				lastPart = ") and ";
			} else {
				Hashtable subnets = (Hashtable) this.params.get("subnets");
				IpNetmask subRange = new IpNetmask((String) subnets.get((String) this.params.get("reportNetwork")));
				queryCore = new StringBuffer(
						"select attack_name,count(attack_name) as counter,status,attack_id from ips where ((s_ip > ")
								.append(subRange.getNetwork()).append(" and s_ip < ").append(subRange.getBroadcast()).append(") or ")
								.append("(t_ip > ").append(subRange.getNetwork()).append(" and t_ip < ").append(subRange.getBroadcast());
				// Closes both parentheses the single-network prefix opened. This pairing must stay
				// in step with the prefix above.
				lastPart = ")) and ";
			}

			// Both period bounds are exclusive and bound as strings. "order by counter desc" is
			// what makes the first reportTop rows the largest groups.
			String queryStmt = queryCore.append(lastPart).append("timestamp > ? and timestamp < ? ")
					.append("group by attack_name,attack_id,status ").append("order by counter desc").toString();
			PreparedStatement statStmt = this.connection.prepareStatement(queryStmt);
			statStmt.setString(1, this.reportPeriod[0]);
			statStmt.setString(2, this.reportPeriod[1]);
			ResultSet rsResultSet = statStmt.executeQuery();

			// Rows past reportTop are not listed. Their counts go into otherTotal only.
			while (rsResultSet.next()) {
				if (numRes < this.reportTop) {
					Vector records = new Vector();
					// DefaultPieDataset keys slices by name, so a second group with the same name but
					// a different id or status adds its count to the earlier slice.
					String slice = rsResultSet.getString(1);
					pieDataSet.setValue(slice, new Integer(rsResultSet.getInt(2) + (pieDataSet.getIndex(slice) < 0 ? 0 : pieDataSet.getValue(slice).intValue())));
					// Row layout: rank, id, name, status label, formatted count, raw count. The
					// raw count at index 5 is replaced by the percent string once the grand total
					// is known.
					records.add(new Integer(numRes + 1));
					records.add(rsResultSet.getString(4));
					records.add(rsResultSet.getString(1));
					records.add(this.lookup.lookupKey("ips_status", rsResultSet.getString(3)));
					records.add(countFormatter.format(rsResultSet.getInt(2)));
					records.add(new Integer(rsResultSet.getInt(2)));
					dataCol.add(records);
				} else {
					otherTotal += (long) rsResultSet.getInt(2);
				}

				// The grand total includes every row, listed or not, so listed percentages plus
				// the "other" percentage add up to about 100. It is summed as a long so many large
				// int counts cannot overflow.
				countTotal += (long) rsResultSet.getInt(2);
				++numRes;
			}

			statStmt.close();
		} catch (Exception errX) {
			this.logger.error("Error while querying IDS signature summary!");
		}

		// Percentages need the finished total, so they are filled in after the query loop.
		// Example: counts 50, 30, 20 with reportTop 2 give 50% and 30%, "other" 20 gives 20%, and
		// the total is 100.
		for (int counter = 0; counter < dataCol.size(); counter++) {
			Vector itemDetail;
			float percentVal = (float) ((Integer) (itemDetail = (Vector) dataCol.get(counter)).get(5)).intValue() / (float) countTotal * 100.0F;
			itemDetail.setElementAt(new StringBuffer(String.valueOf(pctFormatter.format(percentVal))).append("%").toString(), 5);
		}

		Vector auxRow;
		(auxRow = new Vector()).add(this.messages.getString("UI3019"));
		auxRow.add("");
		auxRow.add("");
		auxRow.add("");
		auxRow.add(countFormatter.format(otherTotal));
		// With no rows past reportTop, "n/a" is shown instead of a percent. This also avoids 0/0
		// when the query returned nothing.
		if (otherTotal == 0L) {
			auxRow.add("n/a");
		} else {
			String formattedPercent = String.valueOf(pctFormatter.format((float) otherTotal / (float) countTotal * 100.0F));
			auxRow.add(new StringBuffer(formattedPercent).append("%").toString());
		}

		dataCol.add(auxRow);
		Vector totals;
		(totals = new Vector()).add(this.messages.getString("UI3020"));
		totals.add("");
		totals.add("");
		totals.add("");
		totals.add(countFormatter.format(countTotal));
		totals.add("100%");
		dataCol.add(totals);
		progressMonitor.setValue(50);
		JLabel pieSurface;
		(pieSurface = new JLabel()).setPreferredSize(new Dimension(600, 300));
		JFreeChart pieRenderer;
		BufferedImage imageBody = (pieRenderer = ChartFactory.createPieChart3D(
				new StringBuffer("Top ").append(this.reportTop).append(" ").append(this.messages.getString("UI4002")).toString(), pieDataSet,
				false, true, false)).createBufferedImage(600, 300);
		pieSurface.setIcon(new ImageIcon(imageBody));
		JTable artbl = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int rowIdx, int colIdx) {
				return false;
			}
		}) {
			// Odd rows get the stripe colour, except the last two rows, which are the "other" and
			// total summary rows.
			public final TableCellRenderer getCellRenderer(int rowPos, int colPos) {
				DefaultTableCellRenderer borders = (DefaultTableCellRenderer) super.getCellRenderer(rowPos, colPos);
				// stripe odd rows above the two summary rows; right-align the numeric columns
				borders.setBackground((rowPos % 2 == 1) & (rowPos < this.getRowCount() - 2) ? new Color(197, 197, 229)
						: this.getBackground());
				// 4 and 2 are SwingConstants.RIGHT and LEFT. The column index here is the view
				// index, which counts columns after the id column is hidden.
				borders.setHorizontalAlignment((colPos == 0) | (colPos == 3) | (colPos == 4) | (colPos == 5) ? 4 : 2);
				return borders;
			}
		};
		JPopupMenu popMenu = new JPopupMenu();
		JMenuItem mItem1;
		(mItem1 = new JMenuItem(this.messages.getString("UI1402"))).addActionListener(new ActionListener() {
			private final JTable v_table;
			final IdsReportBuilder owner;

			public final void actionPerformed(ActionEvent e) {
				// Reads model column 1, the id. It is still in the model even though it was
				// removed from the view.
				owner.showSignatureEvents((String) ((DefaultTableModel) v_table.getModel()).getValueAt(v_table.getSelectedRow(), 1));
			}

			{
				owner = IdsReportBuilder.this;
				v_table = artbl;
			}
		});
		popMenu.add(mItem1);
		JMenuItem mItem2;
		(mItem2 = new JMenuItem(this.messages.getString("UI1403"))).addActionListener(new ActionListener() {
			private final JTable v_table;
			final IdsReportBuilder owner;

			public final void actionPerformed(ActionEvent event) {
				String articleAddr = new StringBuffer("http://www.fortinet.com/ids/ID").append((String) ((DefaultTableModel) v_table.getModel())
						.getValueAt(v_table.getSelectedRow(), 1)).toString();

				try {
					// The launch runs on its own thread so the Swing event thread does not wait
					// for the browser.
					BrowserLauncher browseLaunch = new BrowserLauncher(null);
					browseLaunch.openURLinBrowser(articleAddr);
				} catch (Exception errX) {
					owner.logger.error("Error opening browser to display IPS KB!");
				}

			}

			{
				owner = IdsReportBuilder.this;
				v_table = artbl;
			}
		});
		popMenu.add(mItem2);
		artbl.addMouseListener(new MouseAdapter() {
			private final JTable v_table;
			private final JPopupMenu v_popMenu;

			public final void mousePressed(MouseEvent event3) {
				Point xyPoint3 = event3.getPoint();
				// Swing does not select a row on right-click, so the row under the pointer is
				// selected first. The menu actions read getSelectedRow().
				if (event3.isPopupTrigger()) {
					((DefaultListSelectionModel) v_table.getSelectionModel()).setSelectionInterval(v_table.rowAtPoint(xyPoint3),
							v_table.rowAtPoint(xyPoint3));
					// No menu on the two summary rows. Their id cell is an empty string.
					if (v_table.getSelectedRow() < v_table.getRowCount() - 2) {
						v_popMenu.show(event3.getComponent(), event3.getX(), event3.getY());
					}
				}
			}

			// The popup trigger fires on press on some platforms and on release on others, so both
			// handlers are needed.
			public final void mouseReleased(MouseEvent event2) {
				Point xyPoint2 = event2.getPoint();
				if (event2.isPopupTrigger()) {
					((DefaultListSelectionModel) v_table.getSelectionModel()).setSelectionInterval(v_table.rowAtPoint(xyPoint2),
							v_table.rowAtPoint(xyPoint2));
					if (v_table.getSelectedRow() < v_table.getRowCount() - 2) {
						v_popMenu.show(event2.getComponent(), event2.getX(), event2.getY());
					}
				}
			}

			{
				v_table = artbl;
				v_popMenu = popMenu;
			}
		});
		((DefaultTableModel) artbl.getModel()).setDataVector(dataCol, columnNames);
		// removeColumn only changes the view. The widths below must be applied after this, since
		// they map to the five remaining view columns.
		artbl.removeColumn(artbl.getColumnModel().getColumn(1));
		// Viewport height fits all rows without inner scrolling. For example, 12 rows at 16 px
		// give 192 px.
		int rowHeight = artbl.getRowHeight() * artbl.getRowCount();
		artbl.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, rowHeight));
		int[] colWidths = new int[]{50, 380, 100, 70, 100};

		for (int colIdx = 0; colIdx < colWidths.length; colIdx++) {
			artbl.getColumnModel().getColumn(colIdx).setPreferredWidth(colWidths[colIdx]);
		}

		JScrollPane grid = new JScrollPane(artbl);
		printPanel.removeAll();
		JLabel caption;
		(caption = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork")).append("</html>")
				.toString());
		caption.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel report;
		(report = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + rowHeight + 50));
		report.add(caption);
		report.add(pieSurface);
		report.add(grid);
		JScrollPane boxView;
		(boxView = new JScrollPane(report)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel.add(boxView);
		printPanel.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4001"), report);
		// With "pdf" set, the export is named "<pdf dir>/<report title>".
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf((String) this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4001")).toString(), report);
		}

		// The non-short-circuit & evaluates both sides, so "emailnotify" must hold a Boolean even
		// when the feature field is not "ENTERPRISE".
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar dateBox = Calendar.getInstance();
			Hashtable timers = (Hashtable) this.params.get("emailtimer");
			Calendar nextNotifyTime;
			Date notifyDate;
			// Per-report timers live in the shared "emailtimer" map, so they survive from one
			// update to the next as long as params does.
			if (!timers.containsKey(this.messages.getString("UI4001"))) {
				notifyDate = null;

				try {
					notifyDate = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(dateBox.getTime()))).append(" ")
									.append((String) this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nextNotifyTime = Calendar.getInstance()).setTime(notifyDate);
				// A schedule time already past today moves to tomorrow. At 14:00 with "08:00:00",
				// the first slot is 08:00 the next day. Because the slot is never earlier than
				// now, no mail goes out on the pass that creates it.
				if (nextNotifyTime.before(dateBox)) {
					nextNotifyTime.add(5, 1);
				}

				timers.put(this.messages.getString("UI4001"), nextNotifyTime);
			} else {
				nextNotifyTime = (Calendar) timers.get(this.messages.getString("UI4001"));
			}

			// Sends only once the current time is past the stored slot.
			if (dateBox.after(nextNotifyTime)) {
				File imgNotifyFile = null;

				try {
					// The File is assigned before saveChartAsJPEG runs, so the variable is
					// non-null even if writing the image fails. The file is written to the working
					// directory.
					ChartUtilities.saveChartAsJPEG(imgNotifyFile = new File("img4001.jpg"), pieRenderer, this.pageWidth - 50, 300);
				} catch (Exception errXyz) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer content;
				(content = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>ID</th><th>")
								.append(this.messages.getString("UI4002")).append("</th>").append("<th>")
								.append(this.messages.getString("UI4003")).append("</th><th>").append(this.messages.getString("UI3024"))
								.append("</th>").append("<th>").append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				// The mailed rows include the "other" and total summary rows appended above.
				for (int rowCtr = 0; rowCtr < dataCol.size(); rowCtr++) {
					Vector itemRecord = (Vector) dataCol.get(rowCtr);
					content.append(new StringBuffer("<tr><td align=right>").append(itemRecord.get(0)).append("</td><td>")
							.append(itemRecord.get(1)).append("</td><td>").append(itemRecord.get(2)).append("</td>").append("<td align=right>")
							.append(itemRecord.get(3)).append("</td><td align=right>").append(itemRecord.get(4)).append("</td>")
							.append("<td align=right>").append(itemRecord.get(5)).append("</td></tr>").toString());
				}

				content.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4001"), content.toString(), imgNotifyFile);
				// The temporary image is removed after sendMail returns.
				imgNotifyFile.delete();
				// Moves the stored slot (the same Calendar object) forward one day. Field 5 is
				// Calendar.DATE.
				nextNotifyTime.add(5, 1);
				timers.put(this.messages.getString("UI4001"), nextNotifyTime);
			}
		}

	}

	/**
	 * Same shape as the signature report, grouped by s_ip: top reportTop source addresses with an
	 * "other" row and a total row, drawn as an interactive 3D bar chart.
	 */
	private void buildAttackerReport() {
		Hashtable report2 = (Hashtable) this.params.get("reports");
		JPanel printPanel2;
		(printPanel2 = (JPanel) report2.get(this.messages.getString("UI4004"))).removeAll();
		printPanel2.repaint();
		JLabel lbl = new JLabel(this.messages.getString("UI3001"));
		JProgressBar prg;
		(prg = new JProgressBar()).setIndeterminate(true);
		printPanel2.add(lbl);
		printPanel2.add(prg);
		printPanel2.validate();
		DecimalFormat countFormatter2 = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter2 = new DecimalFormat("#,###,###.##");
		Vector colNames2;
		(colNames2 = new Vector()).add("#");
		colNames2.add(this.messages.getString("UI4005"));
		colNames2.add(this.messages.getString("UI3024"));
		colNames2.add(this.messages.getString("UI3037"));
		Vector dataCol2 = new Vector();
		int recCnt = 0;
		long lastVal = 0L;
		long otherVal = 0L;
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();

		try {
			StringBuffer sql;
			String s_attacker_qry;
			if (((String) this.params.get("reportNetwork")).equals("ALL")) {
				sql = new StringBuffer("select s_ip,count(s_ip) as counter from ips where (").append(this.sourceSubnetFilter()).append(" or ")
						.append(this.destSubnetFilter());
				s_attacker_qry = ") and ";
			} else {
				Hashtable subnetList_attacker = (Hashtable) this.params.get("subnets");
				IpNetmask rangerSet_atttacker = new IpNetmask((String) subnetList_attacker.get((String) this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select s_ip,count(s_ip) as counter from ips where ((s_ip > ").append(rangerSet_atttacker.getNetwork())
								.append(" and s_ip < ").append(rangerSet_atttacker.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(rangerSet_atttacker.getNetwork()).append(" and t_ip < ").append(rangerSet_atttacker.getBroadcast());
				s_attacker_qry = ")) and ";
			}

			String q_attacker = sql.append(s_attacker_qry).append("timestamp > ? and timestamp < ? ")
					.append("group by s_ip ").append("order by counter desc").toString();
			PreparedStatement s = this.connection.prepareStatement(q_attacker);
			s.setString(1, this.reportPeriod[0]);
			s.setString(2, this.reportPeriod[1]);
			ResultSet r = s.executeQuery();

			while (r.next()) {
				if (recCnt < this.reportTop) {
					InetAddress host;
					// s_ip is stored as an int and turned into dotted text first. getHostName may
					// then block on a reverse lookup for each listed row, and returns the address
					// text when no name is found.
					host = InetAddress.getByName(IpNetmask.intToIp(r.getInt(1)));
					Vector row;
					// Each host is its own series in the one category "", so each bar gets its own
					// colour and the tooltip below can show the series key.
					dataSet.setValue(new Integer(r.getInt(2)), host.getHostName(), "");
					(row = new Vector()).add(new Integer(recCnt + 1));
					row.add(host.getHostName());
					row.add(countFormatter2.format(r.getInt(2)));
					row.add(new Integer(r.getInt(2)));
					dataCol2.add(row);
				} else {
					otherVal += (long) r.getInt(2);
				}

				lastVal += (long) r.getInt(2);
				++recCnt;
			}

			s.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying IDS attacker!");
		}

		float tmpFloat;
		Vector tmpRecord;
		for (int rowCnt = 0; rowCnt < dataCol2.size(); rowCnt++) {
			// Percent replaces the raw count at index 3 in this four-column layout.
			tmpFloat = (float) ((Integer) (tmpRecord = (Vector) dataCol2.get(rowCnt)).get(3)).intValue() / (float) lastVal * 100.0F;
			tmpRecord.setElementAt(new StringBuffer(String.valueOf(pctFormatter2.format(tmpFloat))).append("%").toString(), 3);
		}

		(tmpRecord = new Vector()).add(this.messages.getString("UI3019"));
		tmpRecord.add("");
		tmpRecord.add(countFormatter2.format(otherVal));
		if (otherVal == 0L) {
			tmpRecord.add("n/a");
		} else {
			String fVal2 = String.valueOf(pctFormatter2.format((float) otherVal / (float) lastVal * 100.0F));
			tmpRecord.add(new StringBuffer(fVal2).append("%").toString());
		}

		dataCol2.add(tmpRecord);
		(tmpRecord = new Vector()).add(this.messages.getString("UI3020"));
		tmpRecord.add("");
		tmpRecord.add(countFormatter2.format(lastVal));
		tmpRecord.add("100%");
		dataCol2.add(tmpRecord);
		prg.setValue(50);
		JFreeChart barRenderer;
		// Shows the host, that is the series key, as the bar tooltip, not the default value text.
		StandardCategoryToolTipGenerator toolTipGen = new StandardCategoryToolTipGenerator() {
			public final String generateToolTip(CategoryDataset dataset, int series, int item) {
				return (String) dataset.getRowKey(series);
			}
		};
		(barRenderer = ChartFactory.createBarChart3D(
				new StringBuffer("Top ").append(this.reportTop).append(" ").append(this.messages.getString("UI4005")).toString(),
				this.messages.getString("UI4005"), this.messages.getString("UI3024"), (CategoryDataset) dataSet, PlotOrientation.VERTICAL, false,
				true, false)).getCategoryPlot().getRenderer().setToolTipGenerator(toolTipGen);
		ChartPanel barSurface;
		(barSurface = new ChartPanel(barRenderer)).setPreferredSize(new Dimension(this.pageWidth - 50, 300));
		JTable artbl2;
		((DefaultTableModel) (artbl2 = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int x, int y) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int rowPos, int colPos) {
				DefaultTableCellRenderer borders = (DefaultTableCellRenderer) super.getCellRenderer(rowPos, colPos);
				borders.setBackground((rowPos % 2 == 1) & (rowPos < this.getRowCount() - 2) ? new Color(197, 197, 229)
						: this.getBackground());
				borders.setHorizontalAlignment((colPos == 0) | (colPos == 2) | (colPos == 3) ? 4 : 2);
				return borders;
			}
		}).getModel()).setDataVector(dataCol2, colNames2);
		int rH = artbl2.getRowHeight() * artbl2.getRowCount();
		artbl2.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, rH));
		int[] cW = new int[]{50, 450, 100, 100};

		for (int numCols = 0; numCols < cW.length; numCols++) {
			artbl2.getColumnModel().getColumn(numCols).setPreferredWidth(cW[numCols]);
		}

		JScrollPane tableSurface = new JScrollPane(artbl2);
		printPanel2.removeAll();
		JLabel menuContainer;
		(menuContainer = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork")).append("</html>")
				.toString());
		menuContainer.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel isContainer;
		(isContainer = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + rH + 50));
		isContainer.add(menuContainer);
		isContainer.add(barSurface);
		isContainer.add(tableSurface);
		JScrollPane gridContainer;
		(gridContainer = new JScrollPane(isContainer)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel2.add(gridContainer);
		printPanel2.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4004"), isContainer);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf((String) this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4004")).toString(), isContainer);
		}

		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar cCal = Calendar.getInstance();
			Hashtable vt = (Hashtable) this.params.get("emailtimer");
			Calendar nTCal;
			Date nDatePr;
			if (!vt.containsKey(this.messages.getString("UI4004"))) {
				nDatePr = null;

				try {
					nDatePr = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(cCal.getTime()))).append(" ")
									.append((String) this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nTCal = Calendar.getInstance()).setTime(nDatePr);
				if (nTCal.before(cCal)) {
					nTCal.add(5, 1);
				}

				vt.put(this.messages.getString("UI4004"), nTCal);
			} else {
				nTCal = (Calendar) vt.get(this.messages.getString("UI4004"));
			}

			if (cCal.after(nTCal)) {
				File gifEmail = null;

				try {
					ChartUtilities.saveChartAsJPEG(gifEmail = new File("img4004.jpg"), barRenderer, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>")
								.append(this.messages.getString("UI4005")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				for (int rowCnt2 = 0; rowCnt2 < dataCol2.size(); rowCnt2++) {
					Vector tmpCol2 = (Vector) dataCol2.get(rowCnt2);
					htmlMsg.append(new StringBuffer("<tr><td align=right>").append(tmpCol2.get(0)).append("</td><td>")
							.append(tmpCol2.get(1)).append("</td>").append("<td align=right>").append(tmpCol2.get(2))
							.append("</td><td align=right>").append(tmpCol2.get(3)).append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4004"), htmlMsg.toString(), gifEmail);
				gifEmail.delete();
				nTCal.add(5, 1);
				vt.put(this.messages.getString("UI4004"), nTCal);
			}
		}

	}

	/**
	 * Same as the source-address report, grouped and labelled by t_ip instead.
	 */
	private void buildAttackedReport() {
		Hashtable report3 = (Hashtable) this.params.get("reports");
		JPanel printPanel3;
		(printPanel3 = (JPanel) report3.get(this.messages.getString("UI4006"))).removeAll();
		printPanel3.repaint();
		JLabel lbl = new JLabel(this.messages.getString("UI3001"));
		JProgressBar prg;
		(prg = new JProgressBar()).setIndeterminate(true);
		printPanel3.add(lbl);
		printPanel3.add(prg);
		printPanel3.validate();
		DecimalFormat countFormatter3 = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter3 = new DecimalFormat("#,###,###.##");
		Vector colNames3;
		(colNames3 = new Vector()).add("#");
		colNames3.add(this.messages.getString("UI4007"));
		colNames3.add(this.messages.getString("UI3024"));
		colNames3.add(this.messages.getString("UI3037"));
		Vector dataCol3 = new Vector();
		int recNum = 0;
		long refinedValue = 0L;
		long lastVal2 = 0L;
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();

		try {
			StringBuffer d_attacker;
			String d_att_qry;
			if (((String) this.params.get("reportNetwork")).equals("ALL")) {
				d_attacker = new StringBuffer("select t_ip,count(t_ip) as counter from ips where (").append(this.sourceSubnetFilter())
						.append(" or ").append(this.destSubnetFilter());
				d_att_qry = ") and ";
			} else {
				Hashtable subnetList_attacked = (Hashtable) this.params.get("subnets");
				IpNetmask rangerSet_atttacked = new IpNetmask((String) subnetList_attacked.get((String) this.params.get("reportNetwork")));
				d_attacker = new StringBuffer(
						"select t_ip,count(t_ip) as counter from ips where ((s_ip > ").append(rangerSet_atttacked.getNetwork())
								.append(" and s_ip < ").append(rangerSet_atttacked.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(rangerSet_atttacked.getNetwork()).append(" and t_ip < ").append(rangerSet_atttacked.getBroadcast());
				d_att_qry = ")) and ";
			}

			String q_attacked = d_attacker.append(d_att_qry).append("timestamp > ? and timestamp < ? ")
					.append("group by t_ip ").append("order by counter desc").toString();
			PreparedStatement s1 = this.connection.prepareStatement(q_attacked);
			s1.setString(1, this.reportPeriod[0]);
			s1.setString(2, this.reportPeriod[1]);
			ResultSet r1 = s1.executeQuery();

			while (r1.next()) {
				if (recNum < this.reportTop) {
					InetAddress host;
					host = InetAddress.getByName(IpNetmask.intToIp(r1.getInt(1)));
					Vector row;
					dataSet.setValue(new Integer(r1.getInt(2)), host.getHostName(), "");
					(row = new Vector()).add(new Integer(recNum + 1));
					row.add(host.getHostName());
					row.add(countFormatter3.format(r1.getInt(2)));
					row.add(new Integer(r1.getInt(2)));
					dataCol3.add(row);
				} else {
					refinedValue += (long) r1.getInt(2);
				}

				lastVal2 += (long) r1.getInt(2);
				++recNum;
			}

			s1.close();
		} catch (Exception errX) {
			this.logger.error("Error while querying IDS attacked!");
		}

		float tmpFloat3;
		Vector tmpRecord3;
		for (int rowCnt = 0; rowCnt < dataCol3.size(); rowCnt++) {
			tmpFloat3 = (float) ((Integer) (tmpRecord3 = (Vector) dataCol3.get(rowCnt)).get(3)).intValue() / (float) lastVal2 * 100.0F;
			tmpRecord3.setElementAt(new StringBuffer(String.valueOf(pctFormatter3.format(tmpFloat3))).append("%").toString(), 3);
		}

		(tmpRecord3 = new Vector()).add(this.messages.getString("UI3019"));
		tmpRecord3.add("");
		tmpRecord3.add(countFormatter3.format(refinedValue));
		if (refinedValue == 0L) {
			tmpRecord3.add("n/a");
		} else {
			String fVal3 = String.valueOf(pctFormatter3.format((float) refinedValue / (float) lastVal2 * 100.0F));
			tmpRecord3.add(new StringBuffer(fVal3).append("%").toString());
		}

		dataCol3.add(tmpRecord3);
		(tmpRecord3 = new Vector()).add(this.messages.getString("UI3020"));
		tmpRecord3.add("");
		tmpRecord3.add(countFormatter3.format(lastVal2));
		tmpRecord3.add("100%");
		dataCol3.add(tmpRecord3);
		prg.setValue(50);
		JFreeChart barRenderer;
		StandardCategoryToolTipGenerator toolTipGen = new StandardCategoryToolTipGenerator() {
			public final String generateToolTip(CategoryDataset dataset, int item, int column) {
				return (String) dataset.getRowKey(item);
			}
		};
		(barRenderer = ChartFactory.createBarChart3D(
				new StringBuffer("Top ").append(this.reportTop).append(" ").append(this.messages.getString("UI4007")).toString(),
				this.messages.getString("UI4007"), this.messages.getString("UI3024"), (CategoryDataset) dataSet, PlotOrientation.VERTICAL, false,
				true, false)).getCategoryPlot().getRenderer().setToolTipGenerator(toolTipGen);
		ChartPanel barSurface;
		(barSurface = new ChartPanel(barRenderer)).setPreferredSize(new Dimension(this.pageWidth - 50, 300));
		JTable artbl3;
		((DefaultTableModel) (artbl3 = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int x2, int y) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int rowPos2, int colPos2) {
				DefaultTableCellRenderer borders2 = (DefaultTableCellRenderer) super.getCellRenderer(rowPos2, colPos2);
				borders2.setBackground((rowPos2 % 2 == 1) & (rowPos2 < this.getRowCount() - 2) ? new Color(197, 197, 229)
						: this.getBackground());
				borders2.setHorizontalAlignment((colPos2 == 0) | (colPos2 == 2) | (colPos2 == 3) ? 4 : 2);
				return borders2;
			}
		}).getModel()).setDataVector(dataCol3, colNames3);
		int rH = artbl3.getRowHeight() * artbl3.getRowCount();
		artbl3.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, rH));
		int[] cW = new int[]{50, 450, 100, 100};

		for (int numCols = 0; numCols < cW.length; numCols++) {
			artbl3.getColumnModel().getColumn(numCols).setPreferredWidth(cW[numCols]);
		}

		JScrollPane tableSurface = new JScrollPane(artbl3);
		printPanel3.removeAll();
		JLabel menuContainer;
		(menuContainer = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork")).append("</html>")
				.toString());
		menuContainer.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel isContainer;
		(isContainer = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + rH + 50));
		isContainer.add(menuContainer);
		isContainer.add(barSurface);
		isContainer.add(tableSurface);
		JScrollPane gridContainer;
		(gridContainer = new JScrollPane(isContainer)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel3.add(gridContainer);
		printPanel3.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4006"), isContainer);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf((String) this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4006")).toString(), isContainer);
		}

		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar cCal = Calendar.getInstance();
			Hashtable vt = (Hashtable) this.params.get("emailtimer");
			Calendar nTCal;
			Date nDatePr;
			if (!vt.containsKey(this.messages.getString("UI4006"))) {
				nDatePr = null;

				try {
					nDatePr = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(cCal.getTime()))).append(" ")
									.append((String) this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nTCal = Calendar.getInstance()).setTime(nDatePr);
				if (nTCal.before(cCal)) {
					nTCal.add(5, 1);
				}

				vt.put(this.messages.getString("UI4006"), nTCal);
			} else {
				nTCal = (Calendar) vt.get(this.messages.getString("UI4006"));
			}

			if (cCal.after(nTCal)) {
				File gifEmail = null;

				try {
					ChartUtilities.saveChartAsJPEG(gifEmail = new File("img4006.jpg"), barRenderer, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer sbMxz;
				(sbMxz = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>")
								.append(this.messages.getString("UI4007")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				for (int rowCnt2 = 0; rowCnt2 < dataCol3.size(); rowCnt2++) {
					Vector tmpCol3 = (Vector) dataCol3.get(rowCnt2);
					sbMxz.append(new StringBuffer("<tr><td align=right>").append(tmpCol3.get(0)).append("</td><td>").append(tmpCol3.get(1))
							.append("</td>").append("<td align=right>").append(tmpCol3.get(2)).append("</td><td align=right>").append(tmpCol3.get(3))
							.append("</td></tr>").toString());
				}

				sbMxz.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4006"), sbMxz.toString(), gifEmail);
				gifEmail.delete();
				nTCal.add(5, 1);
				vt.put(this.messages.getString("UI4006"), nTCal);
			}
		}

	}

	/**
	 * Counts per priority. Every group is listed with no reportTop cut, so there is no "other" row
	 * and only a total row.
	 */
	private void buildPriorityReport() {
		Hashtable report4 = (Hashtable) this.params.get("reports");
		JPanel printPanel4;
		(printPanel4 = (JPanel) report4.get(this.messages.getString("UI4008"))).removeAll();
		printPanel4.repaint();
		JLabel lbl = new JLabel(this.messages.getString("UI3001"));
		JProgressBar prg;
		(prg = new JProgressBar()).setIndeterminate(true);
		printPanel4.add(lbl);
		printPanel4.add(prg);
		printPanel4.validate();
		DecimalFormat countFormatter4 = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter4 = new DecimalFormat("#,###,###.##");
		Vector colNames4;
		(colNames4 = new Vector()).add(this.messages.getString("UI4009"));
		colNames4.add(this.messages.getString("UI3024"));
		colNames4.add(this.messages.getString("UI3037"));
		Vector dataCol4 = new Vector();
		int curRecCnt = 0;
		long lastVal2 = 0L;
		DefaultPieDataset pieDataSet = new DefaultPieDataset();

		try {
			StringBuffer sql;
			String q_attacked_qry;
			if (((String) this.params.get("reportNetwork")).equals("ALL")) {
				sql = new StringBuffer("select priority,count(priority) as counter from ips where (").append(this.sourceSubnetFilter())
						.append(" or ").append(this.destSubnetFilter());
				q_attacked_qry = ") and ";
			} else {
				Hashtable subnetList_attacked2 = (Hashtable) this.params.get("subnets");
				IpNetmask rangerSet_atttacked2 = new IpNetmask((String) subnetList_attacked2.get((String) this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select priority,count(priority) as counter from ips where ((s_ip > ").append(rangerSet_atttacked2.getNetwork())
								.append(" and s_ip < ").append(rangerSet_atttacked2.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(rangerSet_atttacked2.getNetwork()).append(" and t_ip < ").append(rangerSet_atttacked2.getBroadcast());
				q_attacked_qry = ")) and ";
			}

			String q_attacked2 = sql.append(q_attacked_qry).append("timestamp > ? and timestamp < ? ")
					.append("group by priority ").append("order by counter desc").toString();
			PreparedStatement s2 = this.connection.prepareStatement(q_attacked2);
			s2.setString(1, this.reportPeriod[0]);
			s2.setString(2, this.reportPeriod[1]);
			ResultSet r2 = s2.executeQuery();

			while (r2.next()) {
				Vector row;
				// Both the slice key and the first cell use the label returned by lookup.lookupKey
				// for the stored priority value.
				pieDataSet.setValue(this.lookup.lookupKey("priority", r2.getString(1)), new Integer(r2.getInt(2)));
				(row = new Vector()).add(this.lookup.lookupKey("priority", r2.getString(1)));
				row.add(countFormatter4.format(r2.getInt(2)));
				row.add(new Integer(r2.getInt(2)));
				dataCol4.add(row);
				lastVal2 += (long) r2.getInt(2);
			}

			s2.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying IDS priority summary!");
		}

		float tmpFloat4;
		Vector tmpRecord4;
		for (int rowCnt = 0; rowCnt < dataCol4.size(); rowCnt++) {
			// Percent replaces the raw count at index 2 in this three-column layout.
			tmpFloat4 = (float) ((Integer) (tmpRecord4 = (Vector) dataCol4.get(rowCnt)).get(2)).intValue() / (float) lastVal2 * 100.0F;
			tmpRecord4.setElementAt(new StringBuffer(String.valueOf(pctFormatter4.format(tmpFloat4))).append("%").toString(), 2);
		}

		(tmpRecord4 = new Vector()).add(this.messages.getString("UI3020"));
		tmpRecord4.add(countFormatter4.format(lastVal2));
		tmpRecord4.add("100%");
		dataCol4.add(tmpRecord4);
		prg.setValue(50);
		JLabel pieSurface;
		(pieSurface = new JLabel()).setPreferredSize(new Dimension(600, 300));
		JFreeChart pieRenderer;
		BufferedImage imageBody = (pieRenderer = ChartFactory.createPieChart3D(this.messages.getString("UI4009"), pieDataSet, false, true,
				false)).createBufferedImage(600, 300);
		pieSurface.setIcon(new ImageIcon(imageBody));
		JTable artbl4;
		((DefaultTableModel) (artbl4 = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int dx, int dy) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int rowPos3, int colPos3) {
				DefaultTableCellRenderer borders3 = (DefaultTableCellRenderer) super.getCellRenderer(rowPos3, colPos3);
				// Only one summary row here, so only the last row is kept unstriped.
				borders3.setBackground((rowPos3 % 2 == 1) & (rowPos3 < this.getRowCount() - 1) ? new Color(197, 197, 229)
						: this.getBackground());
				borders3.setHorizontalAlignment((colPos3 == 0) | (colPos3 == 1) | (colPos3 == 2) ? 4 : 2);
				return borders3;
			}
		}).getModel()).setDataVector(dataCol4, colNames4);
		int rH = artbl4.getRowHeight() * artbl4.getRowCount();
		artbl4.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, rH));
		JScrollPane tableSurface = new JScrollPane(artbl4);
		printPanel4.removeAll();
		JLabel menuContainer;
		(menuContainer = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork")).append("</html>")
				.toString());
		menuContainer.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel isContainer;
		(isContainer = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + rH + 50));
		isContainer.add(menuContainer);
		isContainer.add(pieSurface);
		isContainer.add(tableSurface);
		JScrollPane gridContainer;
		(gridContainer = new JScrollPane(isContainer)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel4.add(gridContainer);
		printPanel4.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4008"), isContainer);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf((String) this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4008")).toString(), isContainer);
		}

		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar cCal = Calendar.getInstance();
			Hashtable vt = (Hashtable) this.params.get("emailtimer");
			Calendar nTCal;
			Date nDatePr;
			if (!vt.containsKey(this.messages.getString("UI4008"))) {
				nDatePr = null;

				try {
					nDatePr = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(cCal.getTime()))).append(" ")
									.append((String) this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nTCal = Calendar.getInstance()).setTime(nDatePr);
				if (nTCal.before(cCal)) {
					nTCal.add(5, 1);
				}

				vt.put(this.messages.getString("UI4008"), nTCal);
			} else {
				nTCal = (Calendar) vt.get(this.messages.getString("UI4008"));
			}

			if (cCal.after(nTCal)) {
				File gifEmail = null;

				try {
					ChartUtilities.saveChartAsJPEG(gifEmail = new File("img4008.jpg"), pieRenderer, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>")
								.append(this.messages.getString("UI4009")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				for (int rowCnt2 = 0; rowCnt2 < dataCol4.size(); rowCnt2++) {
					Vector tmpCol4 = (Vector) dataCol4.get(rowCnt2);
					htmlMsg.append(new StringBuffer("<tr><td>").append(tmpCol4.get(0)).append("</td><td align=right>").append(tmpCol4.get(1))
							.append("</td>").append("<td align=right>").append(tmpCol4.get(2)).append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4008"), htmlMsg.toString(), gifEmail);
				gifEmail.delete();
				nTCal.add(5, 1);
				vt.put(this.messages.getString("UI4008"), nTCal);
			}
		}

	}

	/**
	 * Counts per status, laid out like the priority report: every group listed and one total row.
	 */
	private void buildStatusReport() {
		Hashtable report5 = (Hashtable) this.params.get("reports");
		JPanel printPanel5;
		(printPanel5 = (JPanel) report5.get(this.messages.getString("UI4010"))).removeAll();
		printPanel5.repaint();
		JLabel lbl = new JLabel(this.messages.getString("UI3001"));
		JProgressBar prg;
		(prg = new JProgressBar()).setIndeterminate(true);
		printPanel5.add(lbl);
		printPanel5.add(prg);
		printPanel5.validate();
		DecimalFormat countFormatter5 = new DecimalFormat("#,###,###");
		DecimalFormat pctFormatter5 = new DecimalFormat("#,###,###.##");
		Vector colNames5;
		(colNames5 = new Vector()).add(this.messages.getString("UI4011"));
		colNames5.add(this.messages.getString("UI3024"));
		colNames5.add(this.messages.getString("UI3037"));
		Vector dataCol5 = new Vector();
		int nodeCnt = 0;
		long nodeVal = 0L;
		DefaultPieDataset pieSet5 = new DefaultPieDataset();

		try {
			StringBuffer sql;
			String clause_what4;
			if (((String) this.params.get("reportNetwork")).equals("ALL")) {
				sql = new StringBuffer("select status,count(status) as counter from ips where (").append(this.sourceSubnetFilter())
						.append(" or ").append(this.destSubnetFilter());
				clause_what4 = ") and ";
			} else {
				Hashtable subnetList_attacked4 = (Hashtable) this.params.get("subnets");
				IpNetmask rangerSet_atttacked4 = new IpNetmask((String) subnetList_attacked4.get((String) this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select status,count(status) as counter from ips where ((s_ip > ").append(rangerSet_atttacked4.getNetwork())
								.append(" and s_ip < ").append(rangerSet_atttacked4.getBroadcast()).append(") or ").append("(t_ip > ")
								.append(rangerSet_atttacked4.getNetwork()).append(" and t_ip < ").append(rangerSet_atttacked4.getBroadcast());
				clause_what4 = ")) and ";
			}

			String q_attacked4 = sql.append(clause_what4).append("timestamp > ? and timestamp < ? ")
					.append("group by status ").append("order by counter desc").toString();
			PreparedStatement s4 = this.connection.prepareStatement(q_attacked4);
			s4.setString(1, this.reportPeriod[0]);
			s4.setString(2, this.reportPeriod[1]);
			ResultSet r4 = s4.executeQuery();

			while (r4.next()) {
				Vector row;
				// Slice key and first cell come from lookup.lookupKey with table "ips_status".
				pieSet5.setValue(this.lookup.lookupKey("ips_status", r4.getString(1)), new Integer(r4.getInt(2)));
				(row = new Vector()).add(this.lookup.lookupKey("ips_status", r4.getString(1)));
				row.add(countFormatter5.format(r4.getInt(2)));
				row.add(new Integer(r4.getInt(2)));
				dataCol5.add(row);
				nodeVal += (long) r4.getInt(2);
			}

			s4.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying IDS status summary!");
		}

		float tmpFloat5;
		Vector tmpRecord5;
		for (int rowCnt = 0; rowCnt < dataCol5.size(); rowCnt++) {
			tmpFloat5 = (float) ((Integer) (tmpRecord5 = (Vector) dataCol5.get(rowCnt)).get(2)).intValue() / (float) nodeVal * 100.0F;
			tmpRecord5.setElementAt(new StringBuffer(String.valueOf(pctFormatter5.format(tmpFloat5))).append("%").toString(), 2);
		}

		(tmpRecord5 = new Vector()).add(this.messages.getString("UI3020"));
		tmpRecord5.add(countFormatter5.format(nodeVal));
		tmpRecord5.add("100%");
		dataCol5.add(tmpRecord5);
		prg.setValue(50);
		JLabel pieSurface;
		(pieSurface = new JLabel()).setPreferredSize(new Dimension(600, 300));
		JFreeChart pieRenderer;
		BufferedImage imageBody = (pieRenderer = ChartFactory.createPieChart3D(this.messages.getString("UI4011"), pieSet5, false, true, false))
				.createBufferedImage(600, 300);
		pieSurface.setIcon(new ImageIcon(imageBody));
		JTable artbl5;
		((DefaultTableModel) (artbl5 = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int iu, int ix) {
				return false;
			}
		}) {
			public final TableCellRenderer getCellRenderer(int rowPos4, int colPos4) {
				DefaultTableCellRenderer borders4 = (DefaultTableCellRenderer) super.getCellRenderer(rowPos4, colPos4);
				borders4.setBackground((rowPos4 % 2 == 1) & (rowPos4 < this.getRowCount() - 1) ? new Color(197, 197, 229)
						: this.getBackground());
				borders4.setHorizontalAlignment((colPos4 == 0) | (colPos4 == 1) | (colPos4 == 2) ? 4 : 2);
				return borders4;
			}
		}).getModel()).setDataVector(dataCol5, colNames5);
		int rH = artbl5.getRowHeight() * artbl5.getRowCount();
		artbl5.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, rH));
		JScrollPane tableSurface = new JScrollPane(artbl5);
		printPanel5.removeAll();
		JLabel menuContainer;
		(menuContainer = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork")).append("</html>")
				.toString());
		menuContainer.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel isContainer;
		(isContainer = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 350 + rH + 50));
		isContainer.add(menuContainer);
		isContainer.add(pieSurface);
		isContainer.add(tableSurface);
		JScrollPane gridContainer;
		(gridContainer = new JScrollPane(isContainer)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel5.add(gridContainer);
		printPanel5.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4010"), isContainer);
		if (this.params.containsKey("pdf")) {
			PdfExporter.exportToPdf(new StringBuffer(String.valueOf((String) this.params.get("pdf"))).append("/")
					.append(this.messages.getString("UI4010")).toString(), isContainer);
		}

		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean) this.params.get("emailnotify")).booleanValue()) {
			Calendar cCal = Calendar.getInstance();
			Hashtable vt = (Hashtable) this.params.get("emailtimer");
			Calendar nTCal;
			Date nDatePr;
			if (!vt.containsKey(this.messages.getString("UI4010"))) {
				nDatePr = null;

				try {
					nDatePr = this.dateTimeFormat
							.parse(new StringBuffer(String.valueOf(this.dateFormat.format(cCal.getTime()))).append(" ")
									.append((String) this.params.get("emailsched")).toString());
				} catch (Exception parseEx) {
					this.logger.error("Error parsing email notify time!");
					return;
				}

				(nTCal = Calendar.getInstance()).setTime(nDatePr);
				if (nTCal.before(cCal)) {
					nTCal.add(5, 1);
				}

				vt.put(this.messages.getString("UI4010"), nTCal);
			} else {
				nTCal = (Calendar) vt.get(this.messages.getString("UI4010"));
			}

			if (cCal.after(nTCal)) {
				File gifEmail = null;

				try {
					ChartUtilities.saveChartAsJPEG(gifEmail = new File("img4010.jpg"), pieRenderer, this.pageWidth - 50, 300);
				} catch (Exception imageEx) {
					this.logger.error("Error creating image file for email notify!");
				}

				StringBuffer htmlMsg;
				(htmlMsg = new StringBuffer())
						.append(new StringBuffer("<html><body><table><tr><td><b>").append(this.messages.getString("UI3033")).append(":</b> ")
								.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
								.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork"))
								.append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>")
								.append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>")
								.append(this.messages.getString("UI4011")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3024")).append("</th>").append("<th>")
								.append(this.messages.getString("UI3037")).append("</th></tr>").toString());

				for (int rowCnt2 = 0; rowCnt2 < dataCol5.size(); rowCnt2++) {
					Vector tmpCol5 = (Vector) dataCol5.get(rowCnt2);
					htmlMsg.append(new StringBuffer("<tr><td>").append(tmpCol5.get(0)).append("</td><td align=right>").append(tmpCol5.get(1))
							.append("</td>").append("<td align=right>").append(tmpCol5.get(2)).append("</td></tr>").toString());
				}

				htmlMsg.append("</table></td></tr></table></body></html>");
				Mailer.sendMail((String) this.params.get("emailsmtp"), (String) this.params.get("emailrcpt"),
						this.messages.getString("UI4010"), htmlMsg.toString(), gifEmail);
				gifEmail.delete();
				nTCal.add(5, 1);
				vt.put(this.messages.getString("UI4010"), nTCal);
			}
		}

	}

	/**
	 * Newest-first list of individual events, capped at params "reportDetailMax" rows. It has no
	 * chart, no summary rows, no PDF export and no email.
	 */
	private void buildEventDetailReport() {
		Hashtable report6 = (Hashtable) this.params.get("reports");
		JPanel printPanel6;
		(printPanel6 = (JPanel) report6.get(this.messages.getString("UI4012"))).removeAll();
		printPanel6.repaint();
		JLabel lbl = new JLabel(this.messages.getString("UI3001"));
		JProgressBar prg;
		(prg = new JProgressBar()).setIndeterminate(true);
		printPanel6.add(lbl);
		printPanel6.add(prg);
		printPanel6.validate();
		int recNumber = 0;
		// Drops a trailing fractional-seconds part, so "hh:mm:ss.0" after the date shows as
		// "hh:mm:ss". Text that does not match is shown unchanged.
		Pattern datePattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
		Vector colNames6;
		(colNames6 = new Vector()).add(this.messages.getString("UI3044"));
		colNames6.add(this.messages.getString("UI4002"));
		colNames6.add(this.messages.getString("UI3045"));
		colNames6.add(this.messages.getString("UI3046"));
		colNames6.add(this.messages.getString("UI3047"));
		colNames6.add(this.messages.getString("UI3048"));
		colNames6.add(this.messages.getString("UI4003"));
		Vector dataCol6 = new Vector();
		int detailMax = ((Integer) this.params.get("reportDetailMax")).intValue();

		try {
			StringBuffer sql;
			String clause_what5;
			if (((String) this.params.get("reportNetwork")).equals("ALL")) {
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where (").append(this.sourceSubnetFilter())
								.append(" or ").append(this.destSubnetFilter());
				clause_what5 = ") and ";
			} else {
				Hashtable subnetList_attacked6 = (Hashtable) this.params.get("subnets");
				IpNetmask rangerSet_atttacked6 = new IpNetmask((String) subnetList_attacked6.get((String) this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where ((s_ip > ")
								.append(rangerSet_atttacked6.getNetwork()).append(" and s_ip < ").append(rangerSet_atttacked6.getBroadcast())
								.append(") or ").append("(t_ip > ").append(rangerSet_atttacked6.getNetwork()).append(" and t_ip < ")
								.append(rangerSet_atttacked6.getBroadcast());
				clause_what5 = ")) and ";
			}

			String q_attacked6 = sql.append(clause_what5).append("timestamp > ? and timestamp < ? ")
					.append("order by timestamp desc").toString();
			PreparedStatement s5 = this.connection.prepareStatement(q_attacked6);
			s5.setString(1, this.reportPeriod[0]);
			s5.setString(2, this.reportPeriod[1]);
			ResultSet r5 = s5.executeQuery();

			// The & means next() is still called on the pass that hits the cap, so the cursor
			// moves one row past the last one read. No more than detailMax rows are added.
			while (r5.next() & recNumber < detailMax) {
				Vector row;
				Matcher matcher3;
				if ((matcher3 = datePattern.matcher(r5.getString(1))).matches()) {
					(row = new Vector()).add(matcher3.group(1));
				} else {
					(row = new Vector()).add(r5.getString(1));
				}

				row.add(r5.getString(2));
				// Addresses are stored as ints and shown as dotted text. Ports stay Integers.
				row.add(IpNetmask.intToIp(r5.getInt(3)));
				row.add(new Integer(r5.getInt(4)));
				row.add(IpNetmask.intToIp(r5.getInt(5)));
				row.add(new Integer(r5.getInt(6)));
				row.add(this.lookup.lookupKey("ips_status", r5.getString(7)));
				dataCol6.add(row);
				++recNumber;
			}

			s5.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying ips event details!");
		}

		JTable artbl6;
		((DefaultTableModel) (artbl6 = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int rs, int rt) {
				return false;
			}
		}) {
			// Converts the view column to a model column, so the full name tooltip follows column
			// 1 even if columns are dragged to new positions.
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

			public final TableCellRenderer getCellRenderer(int rowPos5, int colPos5) {
				DefaultTableCellRenderer borders5 = (DefaultTableCellRenderer) super.getCellRenderer(rowPos5, colPos5);
				// rowPos5 is always below getRowCount(), so every odd row is striped. There are no
				// summary rows to exclude.
				borders5.setBackground((rowPos5 % 2 == 1) & (rowPos5 < this.getRowCount()) ? new Color(197, 197, 229)
						: this.getBackground());
				// Only the two port columns are right-aligned.
				borders5.setHorizontalAlignment((colPos5 == 3) | (colPos5 == 5) ? 4 : 2);
				return borders5;
			}
		}).getModel()).setDataVector(dataCol6, colNames6);
		int rH = artbl6.getRowHeight() * artbl6.getRowCount();
		artbl6.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, rH));
		int[] cW = new int[]{155, 160, 115, 70, 115, 70, 65};

		for (int numCols = 0; numCols < cW.length; numCols++) {
			artbl6.getColumnModel().getColumn(numCols).setPreferredWidth(cW[numCols]);
		}

		JScrollPane tableSurface = new JScrollPane(artbl6);
		printPanel6.removeAll();
		JLabel menuContainer;
		(menuContainer = new JLabel()).setText(new StringBuffer("<html><b>").append(this.messages.getString("UI3033")).append(":</b> ")
				.append(this.reportPeriod[0]).append(" ~ ").append(this.reportPeriod[1]).append("<br>").append("<b>")
				.append(this.messages.getString("UI3034")).append(":</b> ").append((String) this.params.get("reportNetwork")).append("</html>")
				.toString());
		menuContainer.setPreferredSize(new Dimension(this.pageWidth - 20, 50));
		JPanel isContainer;
		(isContainer = new JPanel()).setPreferredSize(new Dimension(this.pageWidth - 20, 50 + rH + 50));
		isContainer.add(menuContainer);
		isContainer.add(tableSurface);
		JScrollPane gridContainer;
		(gridContainer = new JScrollPane(isContainer)).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		printPanel6.add(gridContainer);
		printPanel6.validate();
		((Hashtable) this.params.get("prints")).put(this.messages.getString("UI4012"), isContainer);
	}

	/**
	 * Opens a modal dialog with the individual events for one signature id. It uses the same
	 * network filter, period and reportDetailMax cap as the event detail report.
	 */
	public final void showSignatureEvents(String attackId) {
		int recNumberX = 0;
		Pattern datePatternX = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
		Vector colNamesX;
		(colNamesX = new Vector()).add(this.messages.getString("UI3044"));
		colNamesX.add(this.messages.getString("UI4002"));
		colNamesX.add(this.messages.getString("UI3045"));
		colNamesX.add(this.messages.getString("UI3046"));
		colNamesX.add(this.messages.getString("UI3047"));
		colNamesX.add(this.messages.getString("UI3048"));
		colNamesX.add(this.messages.getString("UI4003"));
		Vector dataColX = new Vector();
		int maxDetailsX = ((Integer) this.params.get("reportDetailMax")).intValue();

		try {
			StringBuffer sql;
			String clause_what6;
			if (((String) this.params.get("reportNetwork")).equals("ALL")) {
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where (").append(this.sourceSubnetFilter())
								.append(" or ").append(this.destSubnetFilter());
				clause_what6 = ") and ";
			} else {
				Hashtable subnetListX = (Hashtable) this.params.get("subnets");
				IpNetmask rangerSetX = new IpNetmask((String) subnetListX.get((String) this.params.get("reportNetwork")));
				sql = new StringBuffer(
						"select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where ((s_ip > ")
								.append(rangerSetX.getNetwork()).append(" and s_ip < ").append(rangerSetX.getBroadcast()).append(") or ")
								.append("(t_ip > ").append(rangerSetX.getNetwork()).append(" and t_ip < ").append(rangerSetX.getBroadcast());
				clause_what6 = ")) and ";
			}

			// "attack_id=?" comes before the timestamp placeholders, so the id is parameter 1 and
			// the period bounds shift to 2 and 3.
			String qryX = sql.append(clause_what6).append("attack_id=? and ").append("timestamp > ? and timestamp < ? ")
					.append("order by timestamp desc").toString();
			PreparedStatement sX = this.connection.prepareStatement(qryX);
			sX.setString(1, attackId);
			sX.setString(2, this.reportPeriod[0]);
			sX.setString(3, this.reportPeriod[1]);
			ResultSet rX = sX.executeQuery();

			while (rX.next() & recNumberX < maxDetailsX) {
				Vector rowX;
				Matcher matcherX;
				if ((matcherX = datePatternX.matcher(rX.getString(1))).matches()) {
					(rowX = new Vector()).add(matcherX.group(1));
				} else {
					(rowX = new Vector()).add(rX.getString(1));
				}

				rowX.add(rX.getString(2));
				rowX.add(IpNetmask.intToIp(rX.getInt(3)));
				rowX.add(new Integer(rX.getInt(4)));
				rowX.add(IpNetmask.intToIp(rX.getInt(5)));
				rowX.add(new Integer(rX.getInt(6)));
				rowX.add(this.lookup.lookupKey("ips_status", rX.getString(7)));
				dataColX.add(rowX);
				++recNumberX;
			}

			sX.close();
		} catch (Exception queryEx) {
			this.logger.error("Error while querying ips event details!");
		}

		JTable tblSigEvents;
		((DefaultTableModel) (tblSigEvents = new JTable(new DefaultTableModel() {
			public final boolean isCellEditable(int ro, int co) {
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

			public final TableCellRenderer getCellRenderer(int rowPos6, int colPos6) {
				DefaultTableCellRenderer bordersX = (DefaultTableCellRenderer) super.getCellRenderer(rowPos6, colPos6);
				bordersX.setBackground((rowPos6 % 2 == 1) & (rowPos6 < this.getRowCount()) ? new Color(197, 197, 229)
						: this.getBackground());
				bordersX.setHorizontalAlignment((colPos6 == 3) | (colPos6 == 5) ? 4 : 2);
				return bordersX;
			}
		}).getModel()).setDataVector(dataColX, colNamesX);
		int rH = tblSigEvents.getRowHeight() * tblSigEvents.getRowCount();
		tblSigEvents.setPreferredScrollableViewportSize(new Dimension(this.pageWidth - 50, rH));
		int[] cW = new int[]{155, 160, 115, 70, 115, 70, 65};

		for (int numCols = 0; numCols < cW.length; numCols++) {
			tblSigEvents.getColumnModel().getColumn(numCols).setPreferredWidth(cW[numCols]);
		}

		JScrollPane tableSurfaceX = new JScrollPane(tblSigEvents);
		// Modal and owned by params "rootUI". setVisible(true) at the end blocks the caller until
		// the button disposes the dialog.
		JDialog modX = new JDialog((JFrame) this.params.get("rootUI"), true);
		JPanel isContainerX;
		(isContainerX = new JPanel()).setPreferredSize(new Dimension(this.pageWidth, this.pageHeight));
		JButton btnExit;
		(btnExit = new JButton(this.messages.getString("UI1311"))).addActionListener(new ActionListener() {
			private final JDialog mod;

			public final void actionPerformed(ActionEvent event) {
				this.mod.dispose();
			}

			{
				this.mod = modX;
			}
		});
		isContainerX.add(tableSurfaceX);
		isContainerX.add(btnExit);
		modX.getContentPane().add(isContainerX);
		// 20 px larger than the content panel so the dialog frame does not clip it.
		modX.setSize(this.pageWidth + 20, this.pageHeight + 20);
		modX.setVisible(true);
	}
}
