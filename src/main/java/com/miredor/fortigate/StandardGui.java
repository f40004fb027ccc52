/*
 * Builds a modal report dialog with a toolbar, a date range, a report-type list and an IP field,
 * but only for the STANDARD or ENTERPRISE license feature, and handles its events as the action
 * listener. ANALYZE copies the current choices into the shared state table and starts a
 * ReportThread with it. SAVE and PRINT then work on the component stored under the "print" key of
 * that same table, which this class never puts itself. Because the dialog is modal, the
 * constructor returns only after the dialog is closed; for any other feature no widgets are built
 * and their fields stay null.
 */
package com.miredor.fortigate;

import com.toedter.calendar.JDateChooser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public final class StandardGui extends Thread implements ActionListener{
	boolean running;
	JDialog dialog;
	Hashtable settings;
	/**
	 * Shared with every ReportThread started here. Keys are overwritten on each analysis and never
	 * removed, so a "print" entry from an earlier report stays available to SAVE and PRINT.
	 */
	Hashtable state;
	ResourceBundle messages;
	Logger logger;
	JPanel panel;
	JTextField ipField;
	JDateChooser beginDate;
	JDateChooser endDate;
	/**
	 * Index into reportTypes. It starts at 5 so the combo box opens on the type that uses the IP
	 * field.
	 */
	int selectedIndex;
	int width = 800;
	int height = 600;
	Vector reportTypes;
	public StandardGui(Hashtable settings){
		super();
		this.settings = settings;
		this.logger = Logger.getLogger("StandardGUI");
		// The settings table must already hold a FileAppender under "logger", a ResourceBundle
		// under "i18n" and the owner JFrame under "rootUI".
		this.logger.addAppender((FileAppender)this.settings.get("logger"));
		this.messages = (ResourceBundle)this.settings.get("i18n");
		this.selectedIndex = 5;
		this.state = new Hashtable();
		this.reportTypes = new Vector();
		// List order is significant. Index 5 (UI1212) is the only type that enables the IP field,
		// and SAVE names the file by index.
		this.reportTypes.add(this.messages.getString("UI1209"));
		this.reportTypes.add(this.messages.getString("UI1210"));
		this.reportTypes.add(this.messages.getString("UI1211"));
		this.reportTypes.add(this.messages.getString("UI1217"));
		this.reportTypes.add(this.messages.getString("UI1218"));
		this.reportTypes.add(this.messages.getString("UI1212"));
		// Any other license feature skips the whole dialog, so the constructor returns with
		// nothing shown.
		if((LicenseVerifier.getCertificateField("feature").equals("STANDARD") | LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE"))){
			JToolBar toolbar = new JToolBar();
			toolbar.setPreferredSize(new Dimension(250, 30));
			JButton toolbarButtonAnalyze = new JButton();
			toolbarButtonAnalyze.setBorderPainted(false);
			toolbarButtonAnalyze.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Information24.gif")));
			toolbarButtonAnalyze.setToolTipText(this.messages.getString("UI1214"));
			// actionPerformed compares against these command strings to tell the buttons apart.
			toolbarButtonAnalyze.setActionCommand("ANALYZE");
			toolbarButtonAnalyze.addActionListener(this);
			JButton toolbarButtonSave = new JButton();
			toolbarButtonSave.setBorderPainted(false);
			toolbarButtonSave.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Save24.gif")));
			toolbarButtonSave.setToolTipText(this.messages.getString("UI1220"));
			toolbarButtonSave.setActionCommand("SAVE");
			toolbarButtonSave.addActionListener(this);
			JButton toolbarButtonPrint = new JButton();
			toolbarButtonPrint.setBorderPainted(false);
			toolbarButtonPrint.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Print24.gif")));
			toolbarButtonPrint.setToolTipText(this.messages.getString("UI1205"));
			toolbarButtonPrint.setActionCommand("PRINT");
			toolbarButtonPrint.addActionListener(this);
			JButton toolbarButtonClose = new JButton();
			toolbarButtonClose.setBorderPainted(false);
			toolbarButtonClose.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Stop24.gif")));
			toolbarButtonClose.setToolTipText(this.messages.getString("UI1311"));
			toolbarButtonClose.setActionCommand("CLOSE");
			toolbarButtonClose.addActionListener(this);
			toolbar.add(toolbarButtonAnalyze);
			toolbar.add(toolbarButtonSave);
			toolbar.add(toolbarButtonPrint);
			toolbar.add(toolbarButtonClose);
			JLabel beginLabel = new JLabel(this.messages.getString("UI1215"));
			JLabel endLabel = new JLabel(this.messages.getString("UI1216"));
			this.beginDate = new JDateChooser();
			this.endDate = new JDateChooser();
			JComboBox reportTypeComboBox = new JComboBox(this.reportTypes);
			reportTypeComboBox.setPreferredSize(new Dimension(250, 20));
			reportTypeComboBox.setSelectedIndex(this.selectedIndex);
			// The combo box also reports to this listener. Its events carry the command Swing sets
			// for combo boxes, so they match none of the button branches.
			reportTypeComboBox.addActionListener(this);
			this.ipField = new JTextField(15);
			this.ipField.setPreferredSize(new Dimension(200,20));
			// Row 0 holds the toolbar and both dates with their labels. Row 1 holds the report
			// type and the IP field, which spans two columns.
			JPanel toplayerPanel = new JPanel(new GridBagLayout());
			toplayerPanel.setPreferredSize(new Dimension(this.width - 20, 70));
			GridBagConstraints gbcT = new GridBagConstraints();
			gbcT.gridx = 0;
			gbcT.gridy = 0;
			gbcT.gridwidth = 1;		
			gbcT.insets.set(2, 2, 2, 2);
			gbcT.anchor = GridBagConstraints.LINE_START;
			toplayerPanel.add(toolbar, gbcT);
			gbcT.gridx = 1;
			gbcT.gridy = 0;
			gbcT.gridwidth = 1;		
			gbcT.insets.set(2, 2, 2, 2);
			gbcT.anchor = GridBagConstraints.LINE_END;
			toplayerPanel.add(beginLabel, gbcT);
			gbcT.gridx = 2;
			gbcT.gridy = 0;
			gbcT.gridwidth = 1;		
			gbcT.insets.set(2, 2, 2, 2);
			gbcT.anchor = GridBagConstraints.LINE_START;
			toplayerPanel.add(this.beginDate, gbcT);
			gbcT.gridx = 3;
			gbcT.gridy = 0;
			gbcT.gridwidth = 1;		
			gbcT.insets.set(2, 2, 2, 2);
			gbcT.anchor = GridBagConstraints.LINE_END;
			toplayerPanel.add(endLabel, gbcT);
			gbcT.gridx = 4;
			gbcT.gridy = 0;
			gbcT.gridwidth = 1;		
			gbcT.insets.set(2, 2, 2, 2);
			gbcT.anchor = GridBagConstraints.LINE_START;
			toplayerPanel.add(this.endDate, gbcT);
			gbcT.gridx = 0;
			gbcT.gridy = 1;
			gbcT.gridwidth = 1;		
			gbcT.insets.set(2, 2, 2, 2);
			gbcT.anchor = GridBagConstraints.LINE_END;
			toplayerPanel.add(reportTypeComboBox, gbcT);
			gbcT.gridx = 1;
			gbcT.gridy = 1;
			gbcT.gridwidth = 2;		
			gbcT.insets.set(2, 2, 2, 2);
			gbcT.anchor = GridBagConstraints.CENTER;
			toplayerPanel.add(this.ipField, gbcT);
			// This is the area handed to ReportThread under "panel", where the report is shown.
			this.panel = new JPanel();
			this.panel.setPreferredSize(new Dimension(this.width - 20, this.height - 90));
			JPanel bodyPanel = new JPanel();
			bodyPanel.setPreferredSize(new Dimension(this.width, this.height));
			bodyPanel.add(toplayerPanel);
			bodyPanel.add(this.panel);
			this.dialog = new JDialog((JFrame)this.settings.get("rootUI"), this.messages.getString("UI1213"),true);
			this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.dialog.getContentPane().add(bodyPanel);
			// pack() right after this resizes the dialog from the preferred sizes, so those sizes
			// decide the final dialog size.
			this.dialog.setSize(this.width + 20, this.height + 20);
			this.dialog.pack();
			// Blocks here until the modal dialog is disposed, for example by CLOSE.
			this.dialog.setVisible(true);	
		}
	}
	public final void run(){
		this.running = true;
	}
	public final void actionPerformed(ActionEvent e){
		if(e.getSource() instanceof JComboBox){
			JComboBox source = (JComboBox)e.getSource();
			this.selectedIndex = source.getSelectedIndex();
			// Every index other than 5 disables the IP field, because only that report type uses
			// it.
			if(this.selectedIndex != 5){
				this.ipField.setEnabled(false);
			}
			else{
				this.ipField.setEnabled(true);
			}
		}
		/* Analyze.
		 * 
		 */
		if(e.getActionCommand().equals("ANALYZE")){
			// Both dates are needed, as for the main window's date ranges.
			if(this.beginDate.getDate() == null || this.endDate.getDate() == null){
				JOptionPane.showMessageDialog(this.dialog, this.messages.getString("UI1104"), this.messages.getString("UI1105"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The snapshot and the ReportThread start run off the event thread. Each click starts
			// another ReportThread that works on the same state table.
			Thread reportCreator = new Thread(){
				public final void run(){
					StandardGui.this.state.put("selected", new Integer(StandardGui.this.selectedIndex));
					StandardGui.this.state.put("begin", StandardGui.this.beginDate.getDate());
					StandardGui.this.state.put("end", StandardGui.this.endDate.getDate());
					StandardGui.this.state.put("panel", StandardGui.this.panel);
					StandardGui.this.state.put("ip", StandardGui.this.ipField.getText());
					ReportThread rt = new ReportThread(StandardGui.this.settings, StandardGui.this.state);
					rt.start();
				}
			};
			reportCreator.start();
		}
		/* Save.
		 * 
		 */
		if(e.getActionCommand().equals("SAVE")){
			// Output goes to a folder named with today's date as yyyyMMdd, relative to the working
			// directory, and the folder is created if it is missing. The PDF is named after the
			// localized label of the report type stored under "selected", so saving the same type
			// twice on one day reuses that name.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			String dirName = formatter.format(cal.getTime());
			File dir = new File(dirName);
			if(!dir.exists()){
				dir.mkdir();
			}
			// With no "print" entry the button does nothing and shows no message.
			if(this.state.containsKey("print")){
				PdfExporter.exportToPdf(dirName + "/" + (String)this.reportTypes.get(((Integer)this.state.get("selected")).intValue()), (JPanel)this.state.get("print"));
			}
		}
		/* Print.
		 * 
		 */
		if(e.getActionCommand().equals("PRINT")){
			if(this.state.containsKey("print")){
				// A failure to create or start the printer thread is only logged, and the dialog
				// stays open.
				try{
					ComponentPrinter printer = new ComponentPrinter((JComponent)this.state.get("print"));
					printer.start();
				}
				catch(Exception te){
					this.logger.error("Starting print thread error!");
				}
			}
		}
		/* Close.
		 * 
		 */
		if(e.getActionCommand().equals("CLOSE")){
			// Disposing the dialog ends the modal block in the constructor.
			this.running = false;
			this.dialog.dispose();
		}
	}
}
