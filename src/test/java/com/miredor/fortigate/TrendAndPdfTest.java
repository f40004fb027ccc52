/*
 * Checks the trend analysis, the dialog that starts it, the scheduler's PDF export and the paging
 * of a printed panel. The data is the rows ReportBuildersTest stores, and results are compared as
 * the pipe-separated text from TestSession.tables. The session and bundle are borrowed from
 * ReportBuildersTest once per class, so all tests here share one database and one frame. analyze
 * runs one ReportThread to completion. The dialog and scheduler tests run on their own threads and
 * are polled for up to five seconds; both leave PDFs in a folder named for the current day.
 */
package com.miredor.fortigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.toedter.calendar.JDateChooser;

/** Trend analysis through ReportThread and its dialog, the scheduler's PDF run, and paged printing. */
public class TrendAndPdfTest {

    /**
     * Day-only patterns parse to midnight in the default time zone, so the default range in
     * analyze spans two whole days and the per-day tables get two rows.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    static Hashtable session;
    static ResourceBundle messages;

    @BeforeClass
    public static void storeRows() throws Exception {
        // The static session and messages are only assigned here, after ReportBuildersTest has
        // stored its rows.
        ReportBuildersTest.storeRows();
        session = ReportBuildersTest.session;
        messages = ReportBuildersTest.messages;
    }

    /** Runs one analysis with the state StandardGui puts and returns the tables on its panel. */
    static String analyze(int selected) throws Exception {
        return analyze(selected, DAY.parse("2026-12-16"), DAY.parse("2026-12-18"));
    }

    /**
     * join makes the call synchronous, so the panel is complete when its tables are read; the
     * assertion fails if the analysis put no print entry into state.
     */
    static String analyze(int selected, Date begin, Date end) throws Exception {
        Hashtable state = new Hashtable();
        state.put("selected", new Integer(selected));
        state.put("begin", begin);
        state.put("end", end);
        JPanel panel = new JPanel();
        state.put("panel", panel);
        state.put("ip", "192.168.2.10");
        ReportThread analysis = new ReportThread(session, state);
        analysis.start();
        analysis.join();
        assertTrue(state.containsKey("print"));
        return TestSession.tables(panel);
    }

    @Test
    public void hourlyTraffic() throws Exception {
        // All counted rows fall in one hour: the hour before shows 0 at 0%, and the total equals
        // that hour's 26.
        String table = analyze(0);
        assertTrue(table, table.contains("09:00:00 ~  09:59:59|0|0%\n10:00:00 ~  10:59:59|26|100%\n"));
        assertTrue(table, table.endsWith("Total|26|100%\n"));
    }

    /** A range shorter than a day, such as one working day, still gives its hourly and daily figures. */
    @Test
    public void rangeShorterThanADay() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date begin = time.parse("2026-12-17 08:00");
        Date end = time.parse("2026-12-17 18:00");
        String hourly = analyze(0, begin, end);
        assertTrue(hourly, hourly.contains("10:00:00 ~  10:59:59|26|100%\n"));
        // The per-day query that gives two rows over the default range gives one row here, since
        // only one day lies between begin and end.
        assertEquals("2026-12-17|1\n", analyze(2, begin, end));
    }

    @Test
    public void topOutgoingServicesPerDay() throws Exception {
        assertEquals("2026-12-16|0|0|0\n2026-12-17|20|4|2\n", analyze(1));
    }

    @Test
    public void topIncomingServicesCountsThreatsPerDay() throws Exception {
        assertEquals("2026-12-16|0\n2026-12-17|1\n", analyze(2));
    }

    @Test
    public void eventStatusPerDay() throws Exception {
        assertEquals("2026-12-16|0\n2026-12-17|3\n", analyze(3));
    }

    @Test
    public void signatures() throws Exception {
        assertEquals("web_server: IIS.Unicode|2\nudp_flood|1\n", analyze(4));
    }

    @Test
    public void ipReportOfOneAddress() throws Exception {
        String table = analyze(5);
        assertTrue(table, table.startsWith("1|80/tcp|1|4|100%\nOthers||0|0|n/a\nTotal||1|4|100%\n1|EICAR_TEST_FILE|blocked|1|100%\n"));
    }

    /**
     * Depth-first and pre-order, descending into every container including the matches themselves,
     * so nested components are found and list order follows getComponents order.
     */
    static void collect(Container root, Class type, List found) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(c);
            }
            if (c instanceof Container) {
                collect((Container) c, type, found);
            }
        }
    }

    static JButton button(Container root, String command) {
        List<JButton> buttons = new ArrayList<JButton>();
        collect(root, JButton.class, buttons);
        for (JButton b : buttons) {
            if (command.equals(b.getActionCommand())) {
                return b;
            }
        }
        // If no button has that action command, the test fails with the command as the message; if
        // several do, the first in collect's order wins.
        throw new AssertionError(command);
    }

    @Test
    public void dialogAnalyzesTheIpReportAndSavesItAsPdf() throws Exception {
        new Thread() {
            public void run() {
                // StandardGui runs on its own thread so this thread stays free to wait for the
                // dialog and press its buttons.
                new StandardGui(session).start();
            }
        }.start();
        JDialog dialog = ReportBuildersTest.waitForDialog();
        Container content = dialog.getContentPane();
        // The GUI object is reached as the first listener on ANALYZE, which lets the test read its
        // IP field and state directly.
        StandardGui gui = (StandardGui) button(content, "ANALYZE").getActionListeners()[0];
        JTextField ip = gui.ipField;
        List<JDateChooser> dates = new ArrayList<JDateChooser>();
        collect(content, JDateChooser.class, dates);
        JComboBox types = FortigateMonitorTest.find(content, JComboBox.class);
        assertTrue(ip.isEnabled());
        // Index 3, the per-day event status, disables the IP field; index 5, the IP report,
        // enables it again, matching the indices analyze uses.
        types.setSelectedIndex(3);
        assertFalse(ip.isEnabled());
        types.setSelectedIndex(5);
        assertTrue(ip.isEnabled());
        ip.setText("192.168.2.10");
        // Before any dates are set, pressing ANALYZE must be refused with the UI1104 message.
        assertEquals(messages.getString("UI1104"), PreferencesTest.refusal(button(content, "ANALYZE"), messages.getString("UI1105")));
        dates.get(0).setDate(DAY.parse("2026-12-16"));
        dates.get(1).setDate(DAY.parse("2026-12-18"));
        button(content, "ANALYZE").doClick();
        // Up to 100 polls of 50 ms, five seconds in all, for the analysis to put its print entry.
        for (int i = 0; i < 100 && !gui.state.containsKey("print"); i++) {
            Thread.sleep(50);
        }
        button(content, "SAVE").doClick();
        button(content, "CLOSE").doClick();
        // The PDF is expected under a folder named yyyyMMdd for today, relative to the working
        // directory, and named after the UI1212 label.
        File pdf = new File(new SimpleDateFormat("yyyyMMdd").format(new Date()), messages.getString("UI1212") + ".pdf");
        assertEquals(1, new PdfReader(pdf.getPath()).getNumberOfPages());
    }

    @Test
    public void pdfRunWritesEveryReportOfTheRange() throws Exception {
        // A separate ENTERPRISE session over the same connection, so it reads the stored rows,
        // with autoupdate off and the range narrowed to one day.
        Hashtable pdfSession = TestSession.reportSession("ENTERPRISE", (java.sql.Connection) session.get("dbc"));
        pdfSession.put("autoupdate", Boolean.FALSE);
        pdfSession.put("reportStart", "2026-12-17 00:00:00");
        pdfSession.put("reportStop", "2026-12-17 23:59:59");
        UpdateScheduler scheduler = new UpdateScheduler(pdfSession);
        new Thread(scheduler).start();
        scheduler.requestPdf();
        assertTrue(FortigateMonitorTest.closeMessage().startsWith(messages.getString("UI1110") + ": "));
        // Waits up to five seconds for the pdf entry to disappear; the assertion after it requires
        // that it did.
        for (int i = 0; i < 100 && pdfSession.containsKey("pdf"); i++) {
            Thread.sleep(50);
        }
        scheduler.running = false;
        assertFalse(pdfSession.containsKey("pdf"));
        File folder = new File(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        // Every report with a chart; the detail lists and the web filter reports write none.
        String[] exported = {"UI3000", "UI3021", "UI3026", "UI3030", "UI3035", "UI3040", "UI4001", "UI4004",
            "UI4006", "UI4008", "UI4010", "UI6001", "UI6004", "UI6007", "UI7001", "UI7006", "UI5001", "UI5003"};
        // 18 of the 28 leaves must each have produced a file named after their translated label.
        for (String leaf : exported) {
            assertTrue(leaf, new File(folder, messages.getString(leaf) + ".pdf").exists());
        }
        PdfReader summary = new PdfReader(new File(folder, messages.getString("UI3000") + ".pdf").getPath());
        assertEquals(1, summary.getNumberOfPages());
        // More than 10000 bytes of content on the summary's single page shows that drawing was
        // written, not a blank page.
        assertTrue(summary.getPageContent(1).length > 10000);
    }

    @Test
    public void printerPagesThePanelInPageHighSlices() throws Exception {
        JPanel panel = new JPanel();
        panel.setSize(400, 1500);
        ComponentPrinter printer = new ComponentPrinter(panel);
        PageFormat page = new PageFormat();
        Graphics g = new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB).getGraphics();
        // The default PageFormat is Letter with one-inch margins, 792 − 144 = 648 points of
        // imageable height, so 1500 / 648 ≈ 2.31 rounds up to 3 pages.
        int pages = (int) Math.ceil(1500 / page.getImageableHeight());
        for (int i = 0; i < pages; i++) {
            // Each page gets its own copy of the graphics context, so state one call leaves on it
            // cannot reach the next.
            assertEquals(Printable.PAGE_EXISTS, printer.print(g.create(), page, i));
        }
        // Index 3, just past the last page, must report that no such page exists.
        assertEquals(Printable.NO_SUCH_PAGE, printer.print(g.create(), page, pages));
        assertEquals(3, pages);
    }
}
