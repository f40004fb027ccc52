/*
 * Builds the antivirus section of the report window from the av table each time an Observable
 * notifies this observer. One pass produces four panels in a fixed order: virus, category and
 * priority summaries, each with a 3D pie chart and a table, and then a detail list capped at a
 * configured row count. All inputs and outputs go through the shared params table. That table
 * supplies the period, network, subnet map, database connection and message bundle, and it
 * receives the print panels, the optional PDF exports and the per-report email timers. A popup
 * menu on the virus summary drills down into showVirusDetail, which runs a narrower query and
 * shows the result in a modal dialog.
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
import javax.swing.SwingConstants;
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
 * Observer that rebuilds the antivirus report panels on each notification. Every collaborator
 * comes out of the params table given to the constructor, so that table must already hold the
 * logger appender, message bundle, connection and lookup catalog before construction.
 */
public
final
class AntivirusReportBuilder implements Observer
{
	/**
	 * Shared configuration and exchange table; keys read here include subnets, reportNetwork,
	 * reports, prints, emailtimer and pdf, and this class writes into the prints and emailtimer
	 * tables it holds.
	 */
	Hashtable params;
	/**
	 * Maximum number of ranked rows per summary; rows past it are folded into the Others line. It
	 * is re-read from reportTop on every update.
	 */
	int topCount;
	/**
	 * Index 0 is the start and index 1 the stop of the report period, bound as strings to both
	 * timestamp placeholders of every query.
	 */
	String[] reportPeriod;
	Connection dbConnection;
	ResourceBundle messages;
	/**
	 * Sizes of the outer scroll viewport; the report methods declare a local height that shadows
	 * this field, which is why they write this.height for the viewport.
	 */
	int width = 740, height = 555;
	Logger logger;
	PredefinedCatalog lookup;
	/**
	 * Set for the length of one update pass so that a notification arriving during that pass is
	 * logged and dropped rather than starting a second pass.
	 */
	boolean updating;
	/**
	 * Formats today's date; its output is joined with the configured email time and parsed with
	 * dateTimeFormat to get the first send moment.
	 */
	SimpleDateFormat dayFormat;
	SimpleDateFormat dateTimeFormat;

	/**
	 * Calls LicenseVerifier.verifyCertificate before anything else, then pulls the logger
	 * appender, bundle, connection and catalog from params. Missing entries only fail later, when
	 * they are used.
	 */
	public
	AntivirusReportBuilder(Hashtable params)
	{
		LicenseVerifier.verifyCertificate();
		updating = false;
		this.params = params;
		logger = Logger.getLogger("Antivirus");
		// log4j loggers are shared by name, so the appender is added to the single Antivirus
		// logger that any other holder of that name also sees.
		logger.addAppender((FileAppender)this.params.get("logger"));
		messages = (ResourceBundle)this.params.get("i18n");
		dbConnection = (Connection)this.params.get("dbc");
		lookup = (PredefinedCatalog)this.params.get("lookup");
		reportPeriod = new String[2];
		dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Runs one full refresh. It verifies the certificate, copies the period and top count into
	 * fields, and then calls the four report builders in order.
	 */
	public
	void update(Observable o, Object arg)
	{LicenseVerifier.verifyCertificate();
		// These fields are refreshed on every notification, including one that arrives while a
		// pass is still running and is then skipped.
		reportPeriod[0] = (String)params.get("reportStart");
		reportPeriod[1] = (String)params.get("reportStop");
		topCount = ((Integer)params.get("reportTop")).intValue();
		// A guard flag, not a lock: it only prevents a second pass from starting while the first
		// one is still running.
		if (!updating) {
			updating = true;
			try {
				// Each builder catches its own SQL errors, but a RuntimeException from any of them
				// skips the builders after it for this pass.
				updateVirusSummary();
				updateCategorySummary();
				updatePrioritySummary();
				updateDetailReport();
			} catch (RuntimeException exception) {
				logger.error("Report update error!", exception);
			} finally {
				// Cleared in finally so that a failed pass does not block all later notifications.
				updating = false;
			}
		} else
			logger.warn("Got update notify while still updating!");
	}

	/**
	 * Produces an OR of one strict range test on s_ip per subnet. With two subnets A and B it
	 * returns "( s_ip > netA and s_ip < bcA ) or ( s_ip > netB and s_ip < bcB )". Because both
	 * bounds are strict, the network and broadcast values themselves never match.
	 */
	private
	String buildSourceCondition()
	{
		StringBuffer buf = new StringBuffer();
		Vector segs = new Vector();
		Hashtable subnets = (Hashtable)params.get("subnets");
		for (Enumeration e = subnets.keys(); e.hasMoreElements();) {
			String nwkey = (String)e.nextElement();
			// The ALL entry stands for the whole set, so it adds no range of its own.
			if (!nwkey.equals("ALL")) {
				String nwval = (String)subnets.get(nwkey);
				IpNetmask subnet = new IpNetmask(nwval);
				segs.add(new StringBuffer("( s_ip > ").append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(" )").toString());
			}
		}
		// Joins the clauses with " or " and adds no separator after the last one. Hashtable key
		// order is not fixed, but under OR the order does not change the result.
		for (int i = 0; i < segs.size(); i++)
			if (i != segs.size() - 1)
				buf.append(((String)segs.get(i)) + " or ");
			else
				buf.append((String)segs.get(i));
		return buf.toString();
	}

	/**
	 * Mirror of buildSourceCondition on the t_ip column. The ALL branch of each report ORs the two
	 * results, so a row matches if either endpoint lies inside any configured subnet.
	 */
	private
	String buildTargetCondition()
	{
		StringBuffer buf = new StringBuffer();
		Vector segs = new Vector();
		Hashtable subnets = (Hashtable)params.get("subnets");
		for (Enumeration e = subnets.keys(); e.hasMoreElements();) {
			String nwkey = (String)e.nextElement();
			if (!nwkey.equals("ALL")) {
				String nwval = (String)subnets.get(nwkey);
				IpNetmask subnet = new IpNetmask(nwval);
				segs.add(new StringBuffer("( t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast()).append(" )").toString());
			}
		}
		for (int i = 0; i < segs.size(); i++)
			if (i != segs.size() - 1)
				buf.append(((String)segs.get(i)) + " or ");
			else
				buf.append((String)segs.get(i));
		return buf.toString();
	}

	/**
	 * Groups av rows by virus and status, ranks them by count and renders a pie of the top rows, a
	 * table with Others and Total lines and a summary header. It then registers the panel for
	 * printing, optionally exports it to PDF and, if scheduled, emails the same table.
	 */
	private
	void updateVirusSummary()
	{
		Hashtable reports = (Hashtable)params.get("reports");
		JPanel p = (JPanel)reports.get(messages.getString("UI6001"));
		// The panel is looked up by its localized title, cleared, and first filled with a label
		// and an indeterminate progress bar. Both are removed again before the finished report is
		// added.
		p.removeAll();
		p.repaint();
		JLabel l = new JLabel(messages.getString("UI3001"));
		JProgressBar b = new JProgressBar();
		b.setIndeterminate(true);
		p.add(l);
		p.add(b);
		p.validate();
		
		// df_thousand groups digits, turning 12345 into "12,345". df_hundred also keeps up to two
		// decimals, turning 12.5 into "12.5".
		DecimalFormat df_thousand = new DecimalFormat("#,###,###");
		DecimalFormat df_hundred = new DecimalFormat("#,###,###.##");
		//table data container
		Vector headers = new Vector();
		// Five columns: rank, virus, status, count and percent. The renderer alignment, the column
		// widths and the email table all depend on this order.
		headers.add("#");
		headers.add(messages.getString("UI6002"));
		headers.add(messages.getString("UI6003"));
		headers.add(messages.getString("UI3024"));
		headers.add(messages.getString("UI3037"));
		Vector data = new Vector();

		//init params for while iterating
		int counter = 0;
		// total counts every returned row, including rows past topCount. others counts only the
		// rows past topCount, so the percentages are shares of the whole period.
		long total = 0;
		long others = 0;
		Statement stmt;
		ResultSet rs;
		DefaultPieDataset dataSet = new DefaultPieDataset();
		try {
			//build condition where
			StringBuffer where;
			// ALL uses the union of every configured subnet. Any other network name selects one
			// subnet string from the subnet map and tests it against both s_ip and t_ip.
			if (((String)params.get("reportNetwork")).equals("ALL")) {
				where = new StringBuffer("select virus,count(virus) as counter,status from av where (").append(buildSourceCondition()).append(" or ").append(buildTargetCondition());
				where.append(") and ");
			} else {
				Hashtable subnets = (Hashtable)params.get("subnets");
				// The network name is used as a key into the subnet map to get the subnet text
				// passed to IpNetmask.
				String nw = (String)subnets.get((String)params.get("reportNetwork"));
				IpNetmask subnet = new IpNetmask(nw);
				where = new StringBuffer("select virus,count(virus) as counter,status from av where ((s_ip > ").append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ");
				where.append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast()).append(")) and ");
			}
			String s;
			// Only the two timestamps are bound parameters; the address bounds come from IpNetmask
			// and are already part of the SQL text. Sorting by counter descending is what makes
			// the first topCount rows the largest ones.
			s = new StringBuffer(where).append("timestamp > ? and timestamp < ? ").append("group by virus,status ").append("order by counter desc").toString();
			PreparedStatement ps = dbConnection.prepareStatement(s);
			// The period strings are compared as text against timestamp, and both ends are
			// exclusive.
			ps.setString(1, reportPeriod[0]);
			ps.setString(2, reportPeriod[1]);
			stmt = ps;
			rs = ps.executeQuery();
			while (rs.next()) {
				// counter counts returned rows, which are virus and status pairs, not distinct
				// viruses. A virus seen with two statuses therefore uses two of the topCount
				// places.
				if (counter < topCount) {
					//table data
					Vector rowData = new Vector();
					//pie graph data; a virus found with two statuses adds up in one slice
					String slice = rs.getString(1);
					// If virus X arrives first with 5 hits and later with 3 under another status,
					// its slice becomes 5 and then 5 + 3 = 8. getIndex below zero means the key is
					// not in the dataset yet.
					dataSet.setValue(slice, new Integer(rs.getInt(2) + (dataSet.getIndex(slice) < 0 ? 0 : dataSet.getValue(slice).intValue())));
					//table row data
					rowData.add(new Integer(counter + 1));
					rowData.add(rs.getString(1));
					// Translates the raw status code through the av_status table of the lookup
					// catalog.
					rowData.add(lookup.lookupKey("av_status", rs.getString(3)));
					rowData.add(df_thousand.format(rs.getInt(2)));
					// The raw count is stored in the percent column for now; the loop after the
					// query replaces it with the formatted share.
					rowData.add(new Integer(rs.getInt(2)));
					data.add(rowData);
				} else
					others += rs.getInt(2);
				// Added for every row, ranked or not, so Total equals the sum of all counts in the
				// period.
				total += rs.getInt(2);
				counter++;
			}
			// Closing the statement also releases its result set. If the query fails partway, the
			// rows read so far are kept and the report is still drawn from them.
			stmt.close();
		} catch (Exception ex) {
			// Any failure here, including building the condition, leaves a report with an empty or
			// partial table and a zero or partial total.
			logger.error("Error while querying virus summary!");
		}
		//calculate percentage
		for (int i = 0; i < data.size(); i++) {
			Vector rowData = (Vector)data.get(i);
			// With 25 hits out of a total of 200, the share is 25 / 200 * 100 = 12.5 and is shown
			// as "12.5%". When total is 0 the query returned no rows, so this loop never divides.
			float percent = ((Integer)rowData.get(4)).intValue() / (float)total * 100.0f;
			rowData.setElementAt(df_hundred.format(percent) + "%", 4);
		}
		Vector otherRow = new Vector();
		otherRow.add(messages.getString("UI3019"));
		otherRow.add("");
		otherRow.add("");
		otherRow.add(df_thousand.format(others));
		// "n/a" instead of a percentage when nothing fell past topCount. This also avoids 0 / 0
		// when total is 0.
		if (others == 0)
			otherRow.add("n/a");
		else {
			String percent = df_hundred.format(others / (float)total * 100.0f);
			otherRow.add(percent + "%");
		}
		data.add(otherRow);
		Vector totalRow = new Vector();
		totalRow.add(messages.getString("UI3020"));
		totalRow.add("");
		totalRow.add("");
		totalRow.add(df_thousand.format(total));
		// The Total line is always the last row, so the renderer and the popup treat the final two
		// rows as Others and Total.
		totalRow.add("100%");
		data.add(totalRow);
		// Only has an effect while the progress bar is still on screen; the panel is cleared
		// before the finished report is added.
		b.setValue(50);
		//pie graph
		JLabel pie;
		pie = new JLabel();
		pie.setPreferredSize(new Dimension(600, 300));
		// The title is "Top " + topCount + " " + the localized virus header. The three boolean
		// flags turn off the legend, turn on tooltips and turn off URLs.
		JFreeChart pieChart = ChartFactory.createPieChart3D("Top " + topCount + " " + messages.getString("UI6002"), dataSet, false, true, false);
		BufferedImage img = pieChart.createBufferedImage(600, 300);
		pie.setIcon(new ImageIcon(img));
		//table
		DefaultTableModel model = new DefaultTableModel(){
			// All cells are read-only, so the table only displays data and its row selection
			// drives the popup menu.
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		JTable table = new JTable(model){
			public TableCellRenderer getCellRenderer(int row, int col) {
				// set colour for alternate rows
				DefaultTableCellRenderer renderer =  (DefaultTableCellRenderer)super.getCellRenderer(row, col);
				// Odd rows are shaded, except that the last two rows (Others and Total) keep the
				// table's own background. With 5 ranked rows plus Others and Total, rows 1 and 3
				// are shaded.
				renderer.setBackground(row % 2 == 1 & row < getRowCount()-2 ? new Color(197, 197, 229) : getBackground());
				// right align all columns except the virus name
				renderer.setHorizontalAlignment(col == 0 | col == 2 | col == 3 | col == 4  ? SwingConstants.RIGHT : SwingConstants.LEFT);
				return renderer;
			}
		};
		//popup menu
		final JPopupMenu menu = new JPopupMenu();
		//drill down menu
		JMenuItem detail = new JMenuItem(messages.getString("UI1402"));
		detail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads the virus name from column 1 of the selected row and opens the modal
				// drill-down for it.
				showVirusDetail((String)table.getValueAt(table.getSelectedRow(), 1));
			}
		});
		menu.add(detail);
		//lookup virus KB display
		JMenuItem kb = new JMenuItem(messages.getString("UI1403"));
		kb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Appends the selected virus name, unencoded, to a fixed search address and opens
				// it in the system browser through BrowserLauncher. Any failure is only logged.
				String url = new StringBuffer("http://www.fortinet.com/VirusEncyclopedia/search/encyclopediaSearch.do?method=quickSearchDirectly&virusName=").append((String)table.getValueAt(table.getSelectedRow(), 1)).toString();
				BrowserLauncher l;
				try {
					l = new BrowserLauncher(null);
					l.openURLinBrowser(url);
				} catch (Exception ex) {
					logger.error("Error opening browser to display antivirus KB!");
				}
			}
		});
		menu.add(kb);
		//listeners for popup menu
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
			 	Point point = evt.getPoint();
			 	// Swing marks the popup trigger on press on some platforms and on release on
			 	// others, so the same code runs in both handlers.
			 	if(evt.isPopupTrigger()) {
				 	DefaultListSelectionModel s = (DefaultListSelectionModel)table.getSelectionModel();
				 	// Right-clicking selects the row under the pointer first, so the menu actions
				 	// read that row and not an older selection.
				 	s.setSelectionInterval(table.rowAtPoint(point), table.rowAtPoint(point));
				 	//do not display other category on menu
				 	if (table.getSelectedRow() < table.getRowCount()-2)
				 		menu.show(evt.getComponent(), evt.getX(), evt.getY());
			 	}
			}
			// Same handling as mousePressed, for platforms whose popup trigger fires on release.
			public void mouseReleased(MouseEvent evt) {
			 	Point point = evt.getPoint();
			 	if(evt.isPopupTrigger()) {
				 	DefaultListSelectionModel s = (DefaultListSelectionModel)table.getSelectionModel();
				 	s.setSelectionInterval(table.rowAtPoint(point), table.rowAtPoint(point));
				 	//do not display other category on menu
				 	if (table.getSelectedRow() < table.getRowCount()-2)
				 		menu.show(evt.getComponent(), evt.getX(), evt.getY());
			 	}
			}
		});
		//table model
		model.setDataVector(data, headers);
		//adjust table size
		int height = table.getRowHeight() * table.getRowCount();
		// The viewport is as tall as all rows, so the whole table shows without inner scrolling.
		// With a row height of 16 and 12 rows this gives 192 pixels, and the width is 50 less than
		// the outer viewport.
		table.setPreferredScrollableViewportSize(new Dimension(width - 50, height));
		//fix column width
		int [] size = {100, 300, 100, 100, 100};
		// The array length must not exceed the model's five columns, or getColumn throws.
		for (int i = 0; i < size.length; i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(size[i]);
		//put table in scroll pane
		JScrollPane scroll = new JScrollPane(table);
		//summary panel
		//remove existing table
		p.removeAll();
		JLabel summary = new JLabel();
		// The header shows the period as "start ~ stop" and the network name, using HTML markup
		// that JLabel renders.
		summary.setText(new StringBuffer("<html><b>").append(messages.getString("UI3033")).append(":</b> ").append(reportPeriod[0]).append(" ~ ").append(reportPeriod[1]).append("<br>").append("<b>").append(messages.getString("UI3034")).append(":</b> ").append((String)params.get("reportNetwork")).append("</html>").toString());
		summary.setPreferredSize(new Dimension(width - 20, 50));
		//panel to hold graph and table
		JPanel printout = new JPanel();
		// The height adds 50 for the summary, 300 for the pie and the table height, so with a
		// 192-pixel table the panel asks for 542 pixels.
		printout.setPreferredSize(new Dimension(width - 20, 50 + 300 + height));
		printout.add(summary);
		printout.add(pie);
		printout.add(scroll);
		JScrollPane viewport = new JScrollPane(printout);
		// this.height is the field (555); the bare height above is the local table height.
		viewport.setPreferredSize(new Dimension(width, this.height));
		//add to report panel
		p.add(viewport);
		p.validate();
		//for print window
		Hashtable prints = (Hashtable)params.get("prints");
		// The same printout panel is stored under the report title so that the print window can
		// reuse it without a new query.
		prints.put(messages.getString("UI6001"), printout);
		//for pdf
		if (params.containsKey("pdf")) {
			// Runs only when a pdf key is present; the output path is that value plus "/" plus the
			// localized report title.
			PdfExporter.exportToPdf(new StringBuffer((String)params.get("pdf")).append("/").append(messages.getString("UI6001")).toString(), printout);
		}
		//notification via email
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean)params.get("emailnotify")).booleanValue()) {
			// This branch runs only if the certificate feature is ENTERPRISE and emailnotify is
			// true. The single & evaluates both sides, so emailnotify must hold a Boolean even
			// when the feature differs.
			Calendar now = Calendar.getInstance();
			Calendar timerSet;
			Hashtable timers = (Hashtable)params.get("emailtimer");
			// The first time per report, the send moment is today's date plus the configured
			// emailsched time. It is stored under the report title so that later passes reuse it.
			if (!timers.containsKey(messages.getString("UI6001"))) {
				Date scheduledTime = null;
				try {
					// The combined text must match yyyy-MM-dd HH:mm:ss, so emailsched is expected
					// as HH:mm:ss.
					scheduledTime = dateTimeFormat.parse(new StringBuffer(dayFormat.format(now.getTime())).append(" ").append((String)params.get("emailsched")).toString());
				} catch (Exception e) {
					logger.error("Error parsing email notify time!");
					// A bad time string ends the method after the report is already displayed and
					// exported; only the email is skipped.
					return;
				}
				timerSet = Calendar.getInstance();
				timerSet.setTime(scheduledTime);
				// If the send time has already passed today, the first send moves to tomorrow.
				// With a schedule of 08:00:00 and a current time of 09:30, the timer becomes
				// 08:00:00 the next day.
				if (timerSet.before(now))
					timerSet.add(Calendar.DATE, 1);
				timers.put(messages.getString("UI6001"), timerSet);
			} else
				timerSet = (Calendar)timers.get(messages.getString("UI6001"));
			// An email goes out on the first pass after the stored moment, not exactly at that
			// moment.
			if (now.after(timerSet)) {
				//create graph which will be sent in email
				File chart = null;
				try {
					// The chart is written to a fixed relative file name, so every pass writes to
					// the same path in the working directory.
					chart = new File("img6001.jpg");
					ChartUtilities.saveChartAsJPEG(chart, pieChart, width - 50, 300);
				} catch (Exception e) {
					logger.error("Error creating image file for email notify!");
				}
				//build email message
				StringBuffer html = new StringBuffer();
				// Builds an HTML body with the period and network, an inline image referenced as
				// cid:inline1 and a bordered table with the same five headers as the screen table.
				html.append(new StringBuffer("<html><body><table>").append("<tr><td><b>").append(messages.getString("UI3033")).append(":</b> ").append(reportPeriod[0]).append(" ~ ").append(reportPeriod[1]).append("<br>").append("<b>").append(messages.getString("UI3034")).append(":</b> ").append((String)params.get("reportNetwork")).append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>").append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>").append(messages.getString("UI6002")).append("</th>").append("<th>").append(messages.getString("UI6003")).append("</th><th>").append(messages.getString("UI3024")).append("</th>").append("<th>").append(messages.getString("UI3037")).append("</th></tr>").toString());
				for (int i = 0; i < data.size(); i++) {
					Vector row = (Vector)data.get(i);
					// Uses the already formatted data rows, so the email shows the same ranks,
					// labels and percentages as the screen, including the Others and Total lines.
					html.append(new StringBuffer("<tr><td align=right>").append(row.get(0)).append("</td><td>").append(row.get(1)).append("</td>").append("<td>").append(row.get(2)).append("</td><td align=right>").append(row.get(3)).append("</td>").append("<td align=right>").append(row.get(4)).append("</td></tr>").toString());
				}
				html.append("</table></td></tr></table></body></html>");
				//send mail and remove image file
				Mailer.sendMail((String)params.get("emailsmtp"), (String)params.get("emailrcpt"), messages.getString("UI6001"), html.toString(), chart);
				// The image file is deleted right after the mail call returns.
				chart.delete();
				//reset timer
				timerSet.add(Calendar.DATE, 1);
				// Moves the timer forward by exactly one day from its previous value, not from the
				// current time.
				timers.put(messages.getString("UI6001"), timerSet);
			}
		}
	}

	/**
	 * Same flow as the virus summary, but groups by type. Each type code is translated through the
	 * av_type catalog, and there are four columns: rank, category, count and percent.
	 */
	private
	void updateCategorySummary()
	{
		Hashtable reports = (Hashtable)params.get("reports");
		// The report title here is the key used in the reports, prints and emailtimer tables and
		// in the PDF file name.
		JPanel p = (JPanel)reports.get(messages.getString("UI6004"));
		p.removeAll();
		p.repaint();
		JLabel l = new JLabel(messages.getString("UI3001"));
		JProgressBar b = new JProgressBar();
		b.setIndeterminate(true);
		p.add(l);
		p.add(b);
		p.validate();
		
		DecimalFormat df_thousand = new DecimalFormat("#,###,###");
		DecimalFormat df_hundred = new DecimalFormat("#,###,###.##");
		//table data container
		Vector headers = new Vector();
		headers.add("#");
		headers.add(messages.getString("UI6005"));
		headers.add(messages.getString("UI3024"));
		headers.add(messages.getString("UI3037"));
		Vector data = new Vector();

		//init params for while iterating
		int counter = 0;
		long total = 0;
		long others = 0;
		Statement stmt;
		ResultSet rs;
		DefaultPieDataset dataSet = new DefaultPieDataset();
		try {
			//build condition where
			StringBuffer where;
			// Same network choice as in the virus summary; only the selected and grouped column
			// differs.
			if (((String)params.get("reportNetwork")).equals("ALL")) {
				where = new StringBuffer("select type,count(type) as counter from av where (").append(buildSourceCondition()).append(" or ").append(buildTargetCondition());
				where.append(") and ");
			} else {
				Hashtable subnets = (Hashtable)params.get("subnets");
				String nw = (String)subnets.get((String)params.get("reportNetwork"));
				IpNetmask subnet = new IpNetmask(nw);
				where = new StringBuffer("select type,count(type) as counter from av where ((s_ip > ").append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ");
				where.append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast()).append(")) and ");
			}
			String s;
			// Grouping by type alone means each category appears once, so the pie and the table
			// rows match one to one.
			s = new StringBuffer(where).append("timestamp > ? and timestamp < ? ").append("group by type ").append("order by counter desc").toString();
			PreparedStatement ps = dbConnection.prepareStatement(s);
			ps.setString(1, reportPeriod[0]);
			ps.setString(2, reportPeriod[1]);
			stmt = ps;
			rs = ps.executeQuery();
			while (rs.next()) {
				// Rows past topCount are counted only in others and total; they get no table row
				// and no slice.
				if (counter < topCount) {
					//table data
					Vector rowData = new Vector();
					//pie graph data
					dataSet.setValue(lookup.lookupKey("av_type", rs.getString(1)), new Integer(rs.getInt(2)));
					//table row data
					rowData.add(new Integer(counter + 1));
					// The translated label is both the pie key and the table text. If two codes
					// translated to the same label, the second setValue would replace the first
					// slice while the table kept both rows.
					rowData.add(lookup.lookupKey("av_type", rs.getString(1)));
					rowData.add(df_thousand.format(rs.getInt(2)));
					rowData.add(new Integer(rs.getInt(2)));
					data.add(rowData);
				} else
					others += rs.getInt(2);
				total += rs.getInt(2);
				counter++;
			}
			stmt.close();
		} catch (Exception ex) {
			logger.error("Error while querying virus category summary!");
		}
		//calculate percentage
		for (int i = 0; i < data.size(); i++) {
			Vector rowData = (Vector)data.get(i);
			// The percent column here is index 3, because this table has no status column.
			float percent = ((Integer)rowData.get(3)).intValue() / (float)total * 100.0f;
			rowData.setElementAt(df_hundred.format(percent) + "%", 3);
		}
		Vector otherRow = new Vector();
		otherRow.add(messages.getString("UI3019"));
		otherRow.add("");
		otherRow.add(df_thousand.format(others));
		// Same "n/a" rule as the virus summary; a percentage is only computed when others is above
		// zero.
		if (others == 0)
			otherRow.add("n/a");
		else {
			String percent = df_hundred.format(others / (float)total * 100.0f);
			otherRow.add(percent + "%");
		}
		data.add(otherRow);
		Vector totalRow = new Vector();
		totalRow.add(messages.getString("UI3020"));
		totalRow.add("");
		totalRow.add(df_thousand.format(total));
		totalRow.add("100%");
		data.add(totalRow);
		b.setValue(50);
		//pie graph
		JLabel pie;
		pie = new JLabel();
		pie.setPreferredSize(new Dimension(600, 300));
		// The title is "Top N" plus the UI6006 text, which differs from the column header UI6005.
		JFreeChart pieChart = ChartFactory.createPieChart3D("Top " + topCount + " " + messages.getString("UI6006"), dataSet, false, true, false);
		BufferedImage img = pieChart.createBufferedImage(600, 300);
		pie.setIcon(new ImageIcon(img));
		//table
		JTable table = new JTable(new DefaultTableModel(){
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		}){
			public TableCellRenderer getCellRenderer(int row, int col) {
				// set colour for alternate rows
				DefaultTableCellRenderer renderer =  (DefaultTableCellRenderer)super.getCellRenderer(row, col);
				// Shades odd rows but not the final Others and Total rows, as in the virus
				// summary.
				renderer.setBackground(row % 2 == 1 & row < getRowCount()-2 ? new Color(197, 197, 229) : getBackground());
				// right align numbers
				renderer.setHorizontalAlignment(col == 0 | col == 2 | col == 3 ? SwingConstants.RIGHT : SwingConstants.LEFT);
				return renderer;
			}
		};
		//table model
		DefaultTableModel model = (DefaultTableModel)table.getModel();
		// The model comes back from the table because it was created inline in the JTable
		// constructor.
		model.setDataVector(data, headers);
		//adjust table size
		int height = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(width - 50, height));
		//fix column width
		int [] size = {100, 300, 150, 150};
		// Four widths for the four columns; the array length must stay within the column count.
		for (int i = 0; i < size.length; i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(size[i]);
		//put table in scroll pane
		JScrollPane scroll = new JScrollPane(table);
		//summary panel
		//remove existing table
		p.removeAll();
		JLabel summary = new JLabel();
		summary.setText(new StringBuffer("<html><b>").append(messages.getString("UI3033")).append(":</b> ").append(reportPeriod[0]).append(" ~ ").append(reportPeriod[1]).append("<br>").append("<b>").append(messages.getString("UI3034")).append(":</b> ").append((String)params.get("reportNetwork")).append("</html>").toString());
		summary.setPreferredSize(new Dimension(width - 20, 50));
		//panel to hold graph and table
		JPanel printout = new JPanel();
		// The height adds 50 for the summary, 300 for the pie and the table height, as in the
		// virus summary.
		printout.setPreferredSize(new Dimension(width - 20, 50 + 300 + height));
		printout.add(summary);
		printout.add(pie);
		printout.add(scroll);
		JScrollPane viewport = new JScrollPane(printout);
		viewport.setPreferredSize(new Dimension(width, this.height));
		//add to report panel
		p.add(viewport);
		p.validate();
		//for print window
		Hashtable prints = (Hashtable)params.get("prints");
		// Registered under the category title for the print window.
		prints.put(messages.getString("UI6004"), printout);
		//for pdf
		if (params.containsKey("pdf")) {
			// The PDF name uses the category title, so each report writes its own file in the same
			// folder.
			PdfExporter.exportToPdf(new StringBuffer((String)params.get("pdf")).append("/").append(messages.getString("UI6004")).toString(), printout);
		}
		//notification via email
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean)params.get("emailnotify")).booleanValue()) {
			// Uses the same feature and emailnotify check as the other summaries, with a timer
			// kept separately under this report's title.
			Calendar now = Calendar.getInstance();
			Calendar timerSet;
			Hashtable timers = (Hashtable)params.get("emailtimer");
			// Each report has its own entry in the shared timers table, so the reports are emailed
			// on separate but identically computed schedules.
			if (!timers.containsKey(messages.getString("UI6004"))) {
				Date scheduledTime = null;
				try {
					scheduledTime = dateTimeFormat.parse(new StringBuffer(dayFormat.format(now.getTime())).append(" ").append((String)params.get("emailsched")).toString());
				} catch (Exception e) {
					logger.error("Error parsing email notify time!");
					return;
				}
				timerSet = Calendar.getInstance();
				timerSet.setTime(scheduledTime);
				if (timerSet.before(now))
					timerSet.add(Calendar.DATE, 1);
				timers.put(messages.getString("UI6004"), timerSet);
			} else
				timerSet = (Calendar)timers.get(messages.getString("UI6004"));
			// Sends at most once per pass, and the timer then moves on by one day.
			if (now.after(timerSet)) {
				//create graph which will be sent in email
				File chart = null;
				try {
					// A fixed relative file name separate from the other reports, so their image
					// files do not overwrite one another.
					chart = new File("img6004.jpg");
					ChartUtilities.saveChartAsJPEG(chart, pieChart, width - 50, 300);
				} catch (Exception e) {
					logger.error("Error creating image file for email notify!");
				}
				//build email message
				StringBuffer html = new StringBuffer();
				// The email table has four headers to match the category table.
				html.append(new StringBuffer("<html><body><table>").append("<tr><td><b>").append(messages.getString("UI3033")).append(":</b> ").append(reportPeriod[0]).append(" ~ ").append(reportPeriod[1]).append("<br>").append("<b>").append(messages.getString("UI3034")).append(":</b> ").append((String)params.get("reportNetwork")).append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>").append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>#</th><th>").append(messages.getString("UI6005")).append("</th>").append("<th>").append(messages.getString("UI3024")).append("</th>").append("<th>").append(messages.getString("UI3037")).append("</th></tr>").toString());
				for (int i = 0; i < data.size(); i++) {
					Vector row = (Vector)data.get(i);
					html.append(new StringBuffer("<tr><td align=right>").append(row.get(0)).append("</td><td>").append(row.get(1)).append("</td>").append("<td align=right>").append(row.get(2)).append("</td><td align=right>").append(row.get(3)).append("</td></tr>").toString());
				}
				html.append("</table></td></tr></table></body></html>");
				//send mail and remove image file
				Mailer.sendMail((String)params.get("emailsmtp"), (String)params.get("emailrcpt"), messages.getString("UI6004"), html.toString(), chart);
				// The image file is removed once the mail call returns.
				chart.delete();
				//reset timer
				timerSet.add(Calendar.DATE, 1);
				// Advances the category timer by one day from its stored value.
				timers.put(messages.getString("UI6004"), timerSet);
			}
		}
	}

	/**
	 * Counts av rows per priority with no top limit, so every priority gets a row and a slice. The
	 * table has priority, count and percent columns and ends with a single Total row.
	 */
	private
	void updatePrioritySummary()
	{
		Hashtable reports = (Hashtable)params.get("reports");
		JPanel p = (JPanel)reports.get(messages.getString("UI6007"));
		p.removeAll();
		p.repaint();
		JLabel l = new JLabel(messages.getString("UI3001"));
		JProgressBar b = new JProgressBar();
		b.setIndeterminate(true);
		p.add(l);
		p.add(b);
		p.validate();
		
		DecimalFormat df_thousand = new DecimalFormat("#,###,###");
		DecimalFormat df_hundred = new DecimalFormat("#,###,###.##");
		//table data container
		Vector headers = new Vector();
		// There is no rank column, so the first column holds the translated priority label.
		headers.add(messages.getString("UI6008"));
		headers.add(messages.getString("UI3024"));
		headers.add(messages.getString("UI3037"));
		Vector data = new Vector();

		//init params for while iterating
		int counter = 0;
		long total = 0;
		Statement stmt;
		ResultSet rs;
		DefaultPieDataset dataSet = new DefaultPieDataset();
		try {
			//build condition where
			StringBuffer where;
			if (((String)params.get("reportNetwork")).equals("ALL")) {
				where = new StringBuffer("select priority,count(priority) as counter from av where (").append(buildSourceCondition()).append(" or ").append(buildTargetCondition());
				where.append(") and ");
			} else {
				Hashtable subnets = (Hashtable)params.get("subnets");
				String nw = (String)subnets.get((String)params.get("reportNetwork"));
				IpNetmask subnet = new IpNetmask(nw);
				where = new StringBuffer("select priority,count(priority) as counter from av where ((s_ip > ").append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ");
				where.append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast()).append(")) and ");
			}
			String s;
			// Grouping by priority gives one row per priority code in the period.
			s = new StringBuffer(where).append("timestamp > ? and timestamp < ? ").append("group by priority ").append("order by counter desc").toString();
			PreparedStatement ps = dbConnection.prepareStatement(s);
			ps.setString(1, reportPeriod[0]);
			ps.setString(2, reportPeriod[1]);
			stmt = ps;
			rs = ps.executeQuery();
			// There is no topCount check and no others sum here; every returned priority is shown.
			while (rs.next()) {
				//table data
				Vector rowData = new Vector();
				//pie graph data
				dataSet.setValue(lookup.lookupKey("priority", rs.getString(1)), new Integer(rs.getInt(2)));
				//table row data
				rowData.add(lookup.lookupKey("priority", rs.getString(1)));
				rowData.add(df_thousand.format(rs.getInt(2)));
				rowData.add(new Integer(rs.getInt(2)));
				data.add(rowData);
				// counter is incremented but not read afterwards in this method.
				total += rs.getInt(2);
				counter++;
			}
			stmt.close();
		} catch (Exception ex) {
			logger.error("Error while querying virus priority summary!");
		}
		//calculate percentage
		for (int i = 0; i < data.size(); i++) {
			Vector rowData = (Vector)data.get(i);
			// The share is computed in column 2 and replaces the raw count stored there.
			float percent = ((Integer)rowData.get(2)).intValue() / (float)total * 100.0f;
			rowData.setElementAt(df_hundred.format(percent) + "%", 2);
		}
		// Only a Total row is appended, so the renderer excludes just the last row from shading.
		Vector totalRow = new Vector();
		totalRow.add(messages.getString("UI3020"));
		totalRow.add(df_thousand.format(total));
		totalRow.add("100%");
		data.add(totalRow);
		b.setValue(50);
		//pie graph
		JLabel pie;
		pie = new JLabel();
		pie.setPreferredSize(new Dimension(600, 300));
		// The chart title is the priority header with no "Top N" prefix, matching the unlimited
		// row count.
		JFreeChart pieChart = ChartFactory.createPieChart3D(messages.getString("UI6008"), dataSet, false, true, false);
		BufferedImage img = pieChart.createBufferedImage(600, 300);
		pie.setIcon(new ImageIcon(img));
		//table
		JTable table = new JTable(new DefaultTableModel(){
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		}){
			public TableCellRenderer getCellRenderer(int row, int col) {
				// set colour for alternate rows
				DefaultTableCellRenderer renderer =  (DefaultTableCellRenderer)super.getCellRenderer(row, col);
				// Only the last row, Total, is excluded from shading, because there is no Others
				// row.
				renderer.setBackground(row % 2 == 1 & row < getRowCount()-1 ? new Color(197, 197, 229) : getBackground());
				// right align all columns
				renderer.setHorizontalAlignment(col == 0 | col == 1 | col == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT);
				return renderer;
			}
		};
		//table model
		DefaultTableModel model = (DefaultTableModel)table.getModel();
		// The data vector holds one row per priority plus Total.
		model.setDataVector(data, headers);
		//adjust table size
		int height = table.getRowHeight() * table.getRowCount();
		// No column widths are fixed, so the three columns keep the table's default widths.
		table.setPreferredScrollableViewportSize(new Dimension(width - 50, height));
		//put table in scroll pane
		JScrollPane scroll = new JScrollPane(table);
		//summary panel
		//remove existing table
		p.removeAll();
		JLabel summary = new JLabel();
		summary.setText(new StringBuffer("<html><b>").append(messages.getString("UI3033")).append(":</b> ").append(reportPeriod[0]).append(" ~ ").append(reportPeriod[1]).append("<br>").append("<b>").append(messages.getString("UI3034")).append(":</b> ").append((String)params.get("reportNetwork")).append("</html>").toString());
		summary.setPreferredSize(new Dimension(width - 20, 50));
		//panel to hold graph and table
		JPanel printout = new JPanel();
		// The height adds 50 for the summary, 300 for the pie and the table height, as in the
		// other summaries.
		printout.setPreferredSize(new Dimension(width - 20, 50 + 300 + height));
		printout.add(summary);
		printout.add(pie);
		printout.add(scroll);
		JScrollPane viewport = new JScrollPane(printout);
		viewport.setPreferredSize(new Dimension(width, this.height));
		//add to report panel
		p.add(viewport);
		p.validate();
		//for print window
		Hashtable prints = (Hashtable)params.get("prints");
		// Registered for printing under the priority title.
		prints.put(messages.getString("UI6007"), printout);
		//for pdf
		if (params.containsKey("pdf")) {
			// Exported only when a pdf folder was supplied in params.
			PdfExporter.exportToPdf(new StringBuffer((String)params.get("pdf")).append("/").append(messages.getString("UI6007")).toString(), printout);
		}
		//notification via email
		if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE") & ((Boolean)params.get("emailnotify")).booleanValue()) {
			// Same scheduling logic as the other summaries, with its own timer entry.
			Calendar now = Calendar.getInstance();
			Calendar timerSet;
			Hashtable timers = (Hashtable)params.get("emailtimer");
			if (!timers.containsKey(messages.getString("UI6007"))) {
				Date scheduledTime = null;
				try {
					scheduledTime = dateTimeFormat.parse(new StringBuffer(dayFormat.format(now.getTime())).append(" ").append((String)params.get("emailsched")).toString());
				} catch (Exception e) {
					logger.error("Error parsing email notify time!");
					return;
				}
				timerSet = Calendar.getInstance();
				timerSet.setTime(scheduledTime);
				if (timerSet.before(now))
					timerSet.add(Calendar.DATE, 1);
				timers.put(messages.getString("UI6007"), timerSet);
			} else
				timerSet = (Calendar)timers.get(messages.getString("UI6007"));
			if (now.after(timerSet)) {
				//create graph which will be sent in email
				File chart = null;
				try {
					// A separate fixed file name for the priority chart.
					chart = new File("img6007.jpg");
					ChartUtilities.saveChartAsJPEG(chart, pieChart, width - 50, 300);
				} catch (Exception e) {
					logger.error("Error creating image file for email notify!");
				}
				//build email message
				StringBuffer html = new StringBuffer();
				html.append(new StringBuffer("<html><body><table>").append("<tr><td><b>").append(messages.getString("UI3033")).append(":</b> ").append(reportPeriod[0]).append(" ~ ").append(reportPeriod[1]).append("<br>").append("<b>").append(messages.getString("UI3034")).append(":</b> ").append((String)params.get("reportNetwork")).append("</td></tr>").append("<tr><td>").append("<img src=\"cid:inline1\">").append("</td></tr>").append("<tr><td>").append("<table border=1 width=100%>").append("<tr><th>").append(messages.getString("UI6008")).append("</th>").append("<th>").append(messages.getString("UI3024")).append("</th>").append("<th>").append(messages.getString("UI3037")).append("</th></tr>").toString());
				for (int i = 0; i < data.size(); i++) {
					Vector row = (Vector)data.get(i);
					// The priority column is left-aligned and the count and percent columns are
					// right-aligned in the email table.
					html.append(new StringBuffer("<tr><td>").append(row.get(0)).append("</td><td align=right>").append(row.get(1)).append("</td>").append("<td align=right>").append(row.get(2)).append("</td></tr>").toString());
				}
				html.append("</table></td></tr></table></body></html>");
				//send mail and remove image file
				Mailer.sendMail((String)params.get("emailsmtp"), (String)params.get("emailrcpt"), messages.getString("UI6007"), html.toString(), chart);
				chart.delete();
				//reset timer
				timerSet.add(Calendar.DATE, 1);
				// Advances the priority timer by one day.
				timers.put(messages.getString("UI6007"), timerSet);
			}
		}
	}

	/**
	 * Lists individual av rows, newest first, for the period and network. Display stops after
	 * reportDetailMax rows, and the panel has no chart, no PDF export and no email step.
	 */
	private
	void updateDetailReport()
	{
		Hashtable reports = (Hashtable)params.get("reports");
		JPanel p = (JPanel)reports.get(messages.getString("UI6009"));
		p.removeAll();
		p.repaint();
		JLabel l = new JLabel(messages.getString("UI3001"));
		// A determinate bar from 0 to 100 with its percentage text, unlike the indeterminate bars
		// of the summaries.
		JProgressBar b = new JProgressBar(0, 100);
		b.setValue(0);
		b.setStringPainted(true);
		p.add(l);
		p.add(b);
		p.validate();

		int counter = 0;
		Statement stmt;
		ResultSet rs;
		// Matches a timestamp that ends in a fractional part and captures everything before the
		// final dot. A value with a trailing ".0" is shown only to the second.
		Pattern p1 = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
		Matcher m1;
		//table data container
		Vector data = new Vector();
		//table header
		Vector headers = new Vector();
		headers.add(messages.getString("UI5006"));
		headers.add(messages.getString("UI6002"));
		headers.add(messages.getString("UI6003"));
		headers.add(messages.getString("UI3045"));
		headers.add(messages.getString("UI3047"));
		headers.add(messages.getString("UI5007"));
		//max detail
		int max = ((Integer)params.get("reportDetailMax")).intValue();
		String s;
		// Same network choice as the summaries, but the SQL selects raw columns and sorts by
		// timestamp descending, so the first rows read are the latest.
		if (((String)params.get("reportNetwork")).equals("ALL")) {
			s = new StringBuffer("select timestamp,virus,status,s_ip,t_ip,message from av where (").append(buildSourceCondition()).append(" or ").append(buildTargetCondition()).append(") and ").append("timestamp > ? and timestamp < ?").append(" order by timestamp desc").toString();
		} else {
			Hashtable subnets = (Hashtable)params.get("subnets");
			String nw = (String)subnets.get((String)params.get("reportNetwork"));
			IpNetmask subnet = new IpNetmask(nw);
			s = new StringBuffer("select timestamp,virus,status,s_ip,t_ip,message from av where ((s_ip > ").append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ").append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast()).append(")) and ").append("timestamp > ? and timestamp < ?").append(" order by timestamp desc").toString();
		}
		try {
			// The statement text is built outside the try, so an error there propagates to update
			// instead of being logged here.
			PreparedStatement ps = dbConnection.prepareStatement(s);
			ps.setString(1, reportPeriod[0]);
			ps.setString(2, reportPeriod[1]);
			stmt = ps;
			rs = ps.executeQuery();
			// The single & evaluates rs.next() on every test, so the cursor also moves once when
			// the row limit is reached. No more than max rows are added in any case.
			while (rs.next() & counter < max) {
				//table row data
				Vector rowData = new Vector();
				// Timestamps that do not match the pattern are shown exactly as the database
				// returned them.
				m1 = p1.matcher(rs.getString(1));
				if (m1.matches())
					rowData.add(m1.group(1));
				else
					rowData.add(rs.getString(1));
				rowData.add(rs.getString(2));
				rowData.add(lookup.lookupKey("av_status", rs.getString(3)));
				// Source and target are read as ints and turned into address text by
				// IpNetmask.intToIp.
				rowData.add(IpNetmask.intToIp(rs.getInt(4)));
				rowData.add(IpNetmask.intToIp(rs.getInt(5)));
				rowData.add(rs.getString(6));
				data.add(rowData);
				counter++;
			}
			stmt.close();
		} catch (Exception ex) {
			logger.error("Error while querying virus detail information!");
		}
		// Has no visible effect, because the panel is cleared below before the report is added.
		b.setValue(50);
		//table, column 1 and 5 should display tooltip
		JTable table = new JTable(new DefaultTableModel(){
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		}){
			// Virus (column 1) and message (column 5) can be wider than their cells, so the
			// tooltip shows their full text. The view column is converted to the model column so
			// this still works if the user reorders columns.
			public String getToolTipText(MouseEvent e) {
				Point point = e.getPoint();
				int row = rowAtPoint(point);
				int col = convertColumnIndexToModel(columnAtPoint(point));
				if (col == 1 | col == 5)
					return (String)getModel().getValueAt(row, col);
				else
					return null;
			}
			public TableCellRenderer getCellRenderer(int row, int col) {
				// set colour for alternate rows
				DefaultTableCellRenderer renderer =  (DefaultTableCellRenderer)super.getCellRenderer(row, col);
				// row < getRowCount() holds for every rendered row, so every odd row is shaded;
				// this table has no footer rows.
				renderer.setBackground(row % 2 == 1 & row < getRowCount() ? new Color(197, 197, 229) : getBackground());
				// right align virus and status columns
				renderer.setHorizontalAlignment(col == 1 | col == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT);
				return renderer;
			}
		};
		//table model
		DefaultTableModel model = (DefaultTableModel)table.getModel();
		model.setDataVector(data, headers);
		//adjust table size
		int height = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(width - 50, height));
		//fix column width
		int [] size = {150, 100, 80, 100, 100, 170};
		// Six widths for the six columns: time, virus, status, source, target and message.
		for (int i = 0; i < size.length; i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(size[i]);
		//put table in scroll pane
		JScrollPane scroll = new JScrollPane(table);
		//summary panel
		//remove existing table
		p.removeAll();
		JLabel summary = new JLabel();
		summary.setText(new StringBuffer("<html><b>").append(messages.getString("UI3033")).append(":</b> ").append(reportPeriod[0]).append(" ~ ").append(reportPeriod[1]).append("<br>").append("<b>").append(messages.getString("UI3034")).append(":</b> ").append((String)params.get("reportNetwork")).append("</html>").toString());
		summary.setPreferredSize(new Dimension(width - 20, 50));
		//panel to hold graph and table
		JPanel printout = new JPanel();
		// The height adds 50 for the summary, 50 more and the table height, since this panel has
		// no chart.
		printout.setPreferredSize(new Dimension(width - 20, 50 + 50 + height));
		printout.add(summary);
		printout.add(scroll);
		JScrollPane viewport = new JScrollPane(printout);
		viewport.setPreferredSize(new Dimension(width, this.height));
		//add to report panel
		p.add(viewport);
		p.validate();
		//for print window
		Hashtable prints = (Hashtable)params.get("prints");
		// The panel is stored for printing, but it is not passed to the PDF export.
		prints.put(messages.getString("UI6009"), printout);
		//no email support
	}

	/**
	 * Called from the virus summary popup with the name from the selected row. It lists every av
	 * row for that virus in the current period and network, newest first and with no row cap, in a
	 * modal dialog.
	 */
	public
	void showVirusDetail(String virus)
	{
		int counter = 0;
		PreparedStatement stmt;
		ResultSet rs;
		Pattern p1 = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
		Matcher m1;
		//table data container
		Vector data = new Vector();
		//table header
		Vector headers = new Vector();
		headers.add(messages.getString("UI5006"));
		headers.add(messages.getString("UI6002"));
		headers.add(messages.getString("UI6003"));
		headers.add(messages.getString("UI3045"));
		headers.add(messages.getString("UI3047"));
		headers.add(messages.getString("UI5007"));
		String s;
		if (((String)params.get("reportNetwork")).equals("ALL")) {
			// Parameter order in the SQL is the virus first, then start and stop, which is why the
			// bindings below use indexes 1, 2 and 3 in that order.
			s = new StringBuffer("select timestamp,virus,status,s_ip,t_ip,message from av where (").append(buildSourceCondition()).append(" or ").append(buildTargetCondition()).append(") and ").append("virus=?").append(" and ").append("timestamp > ? and timestamp < ?").append(" order by timestamp desc").toString();
		} else {
			Hashtable subnets = (Hashtable)params.get("subnets");
			String nw = (String)subnets.get((String)params.get("reportNetwork"));
			IpNetmask subnet = new IpNetmask(nw);
			s = new StringBuffer("select timestamp,virus,status,s_ip,t_ip,message from av where ((s_ip > ").append(subnet.getNetwork()).append(" and s_ip < ").append(subnet.getBroadcast()).append(") or ").append("(t_ip > ").append(subnet.getNetwork()).append(" and t_ip < ").append(subnet.getBroadcast()).append(")) and ").append("virus=?").append(" and ").append("timestamp > ? and timestamp < ?").append(" order by timestamp desc").toString();
		}
		try {
			// It reads the current reportPeriod and reportNetwork, so the drill-down follows
			// whatever the last update left in those fields and in params.
			stmt = dbConnection.prepareStatement(s);
			stmt.setString(1, virus);
			stmt.setString(2, reportPeriod[0]);
			stmt.setString(3, reportPeriod[1]);
			rs = stmt.executeQuery();
			// Unlike updateDetailReport there is no reportDetailMax limit here, so a common virus
			// fills the dialog with every matching row.
			while (rs.next()) {
				//table row data
				Vector rowData = new Vector();
				m1 = p1.matcher(rs.getString(1));
				if (m1.matches())
					rowData.add(m1.group(1));
				else
					rowData.add(rs.getString(1));
				rowData.add(rs.getString(2));
				rowData.add(lookup.lookupKey("av_status", rs.getString(3)));
				rowData.add(IpNetmask.intToIp(rs.getInt(4)));
				rowData.add(IpNetmask.intToIp(rs.getInt(5)));
				rowData.add(rs.getString(6));
				data.add(rowData);
				counter++;
			}
			stmt.close();
		} catch (Exception ex) {
			logger.error("Error while querying virus detail information!");
		}
		//table, column 1 and 5 should display tooltip
		JTable table = new JTable(new DefaultTableModel(){
			// Read-only cells, as in the other tables; the tooltip and shading rules below match
			// the detail report.
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		}){
			public String getToolTipText(MouseEvent e) {
				Point point = e.getPoint();
				int row = rowAtPoint(point);
				int col = convertColumnIndexToModel(columnAtPoint(point));
				if (col == 1 | col == 5)
					return (String)getModel().getValueAt(row, col);
				else
					return null;
			}
			public TableCellRenderer getCellRenderer(int row, int col) {
				// set colour for alternate rows
				DefaultTableCellRenderer renderer =  (DefaultTableCellRenderer)super.getCellRenderer(row, col);
				renderer.setBackground(row % 2 == 1 & row < getRowCount() ? new Color(197, 197, 229) : getBackground());
				// right align virus and status columns
				renderer.setHorizontalAlignment(col == 1 | col == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT);
				return renderer;
			}
		};
		//table model
		DefaultTableModel model = (DefaultTableModel)table.getModel();
		model.setDataVector(data, headers);
		//adjust table size
		int height = table.getRowHeight() * table.getRowCount();
		table.setPreferredScrollableViewportSize(new Dimension(width - 50, height));
		//fix column width
		int [] size = {150, 100, 80, 100, 100, 170};
		// The same six widths as the detail report, because the columns are the same.
		for (int i = 0; i < size.length; i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(size[i]);
		//put table in scroll pane
		JScrollPane scroll = new JScrollPane(table);
		//show detail
		final JDialog d = new JDialog((JFrame)params.get("rootUI"), true);
		// The dialog is owned by the rootUI frame from params and is modal, so the rest of that
		// window is blocked while it is open.
		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(width, this.height));
		// The button's only action disposes the dialog, which ends the modal wait.
		JButton b = new JButton(messages.getString("UI1311"));
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				d.dispose();
			}
		});
		p.add(scroll);
		p.add(b);
		d.getContentPane().add(p);
		// The window is 20 pixels larger than the inner panel in each direction.
		d.setSize(width + 20, this.height + 20);
		// For a modal dialog setVisible blocks until it is closed, so this method, and the popup
		// action that called it, return only after the dialog is disposed.
		d.setVisible(true);
	}
}
