/*
 * Shows a modal, tabbed preferences dialog over a shared settings Hashtable, and writes the whole
 * table to preference.xml whenever a tab's save button is pressed. The constructor copies values
 * from the table into Swing fields. It registers this object as the item listener for the
 * checkboxes and as the action listener for the buttons, radios and subnet combo, then blocks in
 * setVisible until the dialog closes. Checkbox and radio changes go into the table at once, in
 * itemStateChanged and actionPerformed. Text fields are checked and copied in only when their tab
 * is saved. savePreferences rebuilds the XML from the table each time, so the keys it casts must
 * already be present.
 */
package com.miredor.fortigate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Verifier;
import org.jdom.output.XMLOutputter;

/**
 * One instance serves as its own listener for every control. The handlers tell events apart by
 * comparing the source with the checkbox fields, by the combo's type, or by the action command
 * string. Each command string must therefore stay distinct, except Close, which every tab's cancel
 * button shares on purpose.
 */
final public class PreferencesDialog implements ActionListener, ItemListener {
	/**
	 * Shared with the rest of the program and changed in place. Besides the values shown here it
	 * carries the i18n bundle, the parent frame, the subnets table, the syslog collector and the
	 * javamail flag.
	 */
	Hashtable settings = null;	
	
    ResourceBundle bundle = null;
    
    /**
     * Modal dialog. It is disposed on a window close and on every Close command.
     */
    JDialog dialog = null;
	
    JTextField timeWindowField = null;
    JTextField reportRefreshField = null;
    JTextField reportTopField = null;
    JTextField reportDetailMaxField = null;
    JTextField syslogField = null;
    JTextField subnetNameField = null;
    JTextField subnetCidrField = null;    
    JTextField dbmsIpField = null;
    JTextField dbNameField = null;
    JTextField dbUserField = null;
    JTextField dbPassField = null;
    JTextField wapField = null;
    JTextField emailSmtpField = null;
    JTextField emailRcptField = null;
    JTextField emailSchedField = null;
    
    JComboBox subnetCombo =  null;
    
    /**
     * Kept as a field, unlike the other two radios, so a failed DBMS save can click it to fall
     * back to HSQLDB.
     */
    JRadioButton hsqlRadio = null;
    
    JCheckBox expandTreeCheck = null;
    /**
     * Inverted: this box is ticked while the autoupdate setting is false. itemStateChanged keeps
     * the same inversion when it writes the value back.
     */
    JCheckBox autoUpdateCheck = null;
    JCheckBox emailNotifyCheck = null;
    JCheckBox waitSyslogCheck = null;
    /**
     * The constructor never ticks this box, even when the first listed subnet is the default. It
     * is synced with defaultsubnet only when the combo selection changes.
     */
    JCheckBox defaultSubnetCheck = null;
    JCheckBox removeSubnetCheck = null;
    
    /**
     * Holds only the host, database, user and password rows. The enable and disable helpers act on
     * its direct children, so these fields follow the chosen DBMS type.
     */
    JPanel dbmsPanel = null;
    /**
     * Built only for the ENTERPRISE feature and null otherwise. The checks on it are reached only
     * through controls that exist in that case.
     */
    JPanel emailPanel = null;
    
    /**
     * Requires settings to hold i18n as a ResourceBundle, rootUI as a JFrame, subnets as a
     * Hashtable of name to CIDR text, and the Integer, Boolean and String values cast below. A
     * missing Integer or Boolean key throws before the dialog appears. Because the dialog is
     * modal, setVisible at the end does not return until the dialog is closed, so the constructor
     * itself returns only then.
     */
    public PreferencesDialog( Hashtable settings ){
    	
    	this.settings = settings;	
    	this.bundle = (ResourceBundle)this.settings.get("i18n");
    	
    	this.dialog = new JDialog( (JFrame)this.settings.get("rootUI"), this.bundle.getString("UI1300"), true);
    	this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	
    	JPanel topPanel = new JPanel();
    	topPanel.setPreferredSize(new Dimension(360,210));
    	
    	JTabbedPane tabs = new JTabbedPane();
    	tabs.setPreferredSize(new Dimension(360,210));

    	// General Settings
    	JPanel featurePanel = new JPanel(new GridBagLayout());
    	   	    	    	    	
    	JLabel timeWindowLabel = new JLabel( this.bundle.getString("UI1310") );
    	this.timeWindowField = new JTextField(10);
    	this.timeWindowField.setPreferredSize(new Dimension(120,20));
    	// Integer settings are shown as decimal text and parsed back only on GeneralSave.
    	this.timeWindowField.setText((( Integer )settings.get("timewindow")).toString());
    	    	
    	JLabel reportRefreshLabel = new JLabel( this.bundle.getString("UI1303") );
    	this.reportRefreshField = new JTextField(10);
    	this.reportRefreshField.setPreferredSize(new Dimension(120,20));
    	this.reportRefreshField.setText((( Integer )settings.get("reportRefresh")).toString());
    	    	
    	JLabel reportTopLabel = new JLabel( this.bundle.getString("UI1304") );
    	this.reportTopField = new JTextField(10);
    	this.reportTopField.setPreferredSize(new Dimension(120,20));
    	this.reportTopField.setText((( Integer )settings.get("reportTop")).toString());
    	
    	JLabel reportDetailMaxLabel = new JLabel( this.bundle.getString("UI1324") );
    	this.reportDetailMaxField = new JTextField(10);
    	this.reportDetailMaxField.setPreferredSize(new Dimension(120,20));
    	this.reportDetailMaxField.setText((( Integer )settings.get("reportDetailMax")).toString());
    	
    	this.expandTreeCheck = new JCheckBox( this.bundle.getString("UI1329") );
    	// The listener is attached before the preselection below. Ticking the box therefore fires
    	// itemStateChanged, which writes the same value back to the table.
    	this.expandTreeCheck.addItemListener(this);
    	if((( Boolean )settings.get("expandtree")).booleanValue())
    		this.expandTreeCheck.setSelected(true);
    	
    	this.autoUpdateCheck = new JCheckBox( this.bundle.getString("UI1333") );
    	this.autoUpdateCheck.addItemListener(this);
    	// Ticked when autoupdate is false, matching the inverse mapping in itemStateChanged.
    	if(!(( Boolean )settings.get("autoupdate")).booleanValue())
    		this.autoUpdateCheck.setSelected(true);
    		    	    	
    	JButton saveButton = new JButton( this.bundle.getString("UI1308") );
    	saveButton.setActionCommand("GeneralSave");
    	saveButton.addActionListener(this);
    	
    	JButton cancelButton = new JButton( this.bundle.getString("UI1311") );
    	cancelButton.setActionCommand("Close");
    	cancelButton.addActionListener(this);
    	
    	GridBagConstraints constraints = new GridBagConstraints();    
    	constraints.gridx = 0;
    	constraints.gridy = 0;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.01;
    	constraints.anchor = GridBagConstraints.LINE_END;
    	featurePanel.add(timeWindowLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 0;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.01;
    	featurePanel.add(this.timeWindowField,constraints);
    	
    	constraints.gridx = 0;
    	constraints.gridy = 1;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.01;
    	constraints.anchor = GridBagConstraints.LINE_END;    	
    	featurePanel.add(reportRefreshLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 1;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.01;
    	featurePanel.add(this.reportRefreshField,constraints);
    	
    	constraints.gridx = 0;
    	constraints.gridy = 2;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.01;
    	constraints.anchor = GridBagConstraints.LINE_END;    	
    	featurePanel.add(reportTopLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 2;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.01;
    	featurePanel.add(this.reportTopField,constraints);

    	constraints.gridx = 0;
       	constraints.gridy = 3;
       	constraints.gridwidth = 1;
       	constraints.weighty = 0.01;
       	constraints.anchor = GridBagConstraints.LINE_END;    	
       	featurePanel.add(reportDetailMaxLabel,constraints);
       	constraints.gridx = 1;
       	constraints.gridy = 3;
       	constraints.gridwidth = 1;
       	constraints.weighty = 0.01;
       	featurePanel.add(this.reportDetailMaxField,constraints);

    	constraints.gridx = 0;
    	constraints.gridy = 4;
    	constraints.gridwidth = 2;
    	constraints.weighty = 0.01;
    	constraints.anchor = GridBagConstraints.LINE_START;
    	featurePanel.add(this.expandTreeCheck,constraints);

    	constraints.gridx = 0;
    	constraints.gridy = 5;
    	constraints.gridwidth = 2;
    	constraints.weighty = 0.01;
    	constraints.anchor = GridBagConstraints.LINE_START;
    	featurePanel.add(this.autoUpdateCheck,constraints);

    	constraints.gridx = 0;
    	constraints.gridy = 6;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.1;
    	constraints.anchor = GridBagConstraints.CENTER;
    	featurePanel.add(saveButton,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 6;
    	constraints.gridwidth = 1;
    	constraints.weighty = 0.1;    	
      	constraints.anchor = GridBagConstraints.CENTER;
    	featurePanel.add(cancelButton,constraints);

    	// Network Settings
    	JPanel networkPanel = new JPanel(new GridBagLayout());
    	    	
    	JLabel syslogLabel = new JLabel( this.bundle.getString("UI1305") );
    	this.syslogField = new JTextField(10);
    	this.syslogField.setPreferredSize(new Dimension(120,20));
    	this.syslogField.setText((( Integer )settings.get("syslog")).toString());
    	
    	this.waitSyslogCheck = new JCheckBox( this.bundle.getString("UI1319") );
    	// Here the preselection happens before the listener is attached, so no event writes back.
    	if((( Boolean )settings.get("waitsyslog")).booleanValue())
    		this.waitSyslogCheck.setSelected(true);
    	this.waitSyslogCheck.addItemListener(this);
    	
    	JPanel subnetPanel = new JPanel(new GridBagLayout());
    	
        JLabel subnetLabel = new JLabel( this.bundle.getString("UI1326") );
        
    	// Combo entries are the subnet names in Hashtable key order, which is unspecified. Which
    	// subnet appears first and is preloaded into the fields can therefore vary between runs.
    	Hashtable subnets = (Hashtable)settings.get("subnets");
    	Vector v = new Vector();
    	Enumeration e = subnets.keys();
    	while(e.hasMoreElements()){
    		v.add((String)e.nextElement());
    	}
    	
    	// The entry for adding a subnet is offered only while fewer than 8 subnets exist. With 8
    	// subnets there is no way to add a ninth from this screen. The rebuild after NetworkSave
    	// applies its own limits.
    	if(subnets.size()<8)
    		v.add( this.bundle.getString("UI1325") );
    	this.subnetCombo = new JComboBox(v);
    	// Selecting before the listener is registered keeps this call from running
    	// actionPerformed.
    	this.subnetCombo.setSelectedIndex(0);
    	this.subnetCombo.addActionListener(this);
    	    	
    	JLabel subnetNameLabel = new JLabel( this.bundle.getString("UI1306") );
    	this.subnetNameField = new JTextField(10);
    	this.subnetNameField.setPreferredSize(new Dimension(120,20));
    	// If the subnets table is empty, index 0 is the add-subnet label itself. The name field
    	// then shows that label, and the CIDR lookup on the next lines finds no entry.
    	this.subnetNameField.setText((String)v.get(0));    	    	
    	
    	JLabel subnetCidrLabel = new JLabel( this.bundle.getString("UI1307") );
    	this.subnetCidrField = new JTextField(10);
    	this.subnetCidrField.setPreferredSize(new Dimension(120,20));
    	this.subnetCidrField.setText((String)subnets.get((String)v.get(0)));
    	    	       
    	this.defaultSubnetCheck = new JCheckBox( this.bundle.getString("UI1327" ));
    	this.defaultSubnetCheck.addItemListener(this);
    	
    	this.removeSubnetCheck = new JCheckBox( this.bundle.getString("UI1328" ));
    	this.removeSubnetCheck.addItemListener(this);
    	
    	// ALL is fixed: its name and CIDR can't be edited and it can't be removed. The combo
    	// handler repeats these same rules for later selections.
    	if(((String)v.get(0)).equals("ALL")){
     		this.subnetNameField.setEnabled(false);
    		this.subnetCidrField.setEnabled(false);
    		this.removeSubnetCheck.setEnabled(false);
    	}
    	// DMZ and INTERNAL keep their names and can't be removed, but their CIDR field stays
    	// editable.
    	if(((String)v.get(0)).equals("DMZ" )|((String)v.get(0)).equals("INTERNAL")){
    		this.subnetNameField.setEnabled(false);
    		this.removeSubnetCheck.setEnabled(false);
    	}
    	    	    	
    	constraints = new GridBagConstraints();    	
    	constraints.gridx = 0;
    	constraints.gridy = 0;
    	constraints.gridwidth = 1;
      	constraints.anchor = GridBagConstraints.LINE_END;
    	subnetPanel.add(subnetLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 0;
    	constraints.gridwidth = 1;
      	constraints.anchor = GridBagConstraints.LINE_START;
    	subnetPanel.add(this.subnetCombo,constraints);
    	
    	constraints.gridx = 0;
    	constraints.gridy = 1;
    	constraints.gridwidth = 1;
    	constraints.anchor = GridBagConstraints.LINE_END;    	
    	subnetPanel.add(subnetNameLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 1;
    	constraints.gridwidth = 1;
    	constraints.anchor = GridBagConstraints.LINE_START;
    	subnetPanel.add(this.subnetNameField,constraints);
    	
    	constraints.gridx = 0;
    	constraints.gridy = 2;
    	constraints.gridwidth = 1;
      	constraints.anchor = GridBagConstraints.LINE_END;
    	subnetPanel.add(subnetCidrLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 2;
    	constraints.gridwidth = 1;
     	constraints.anchor = GridBagConstraints.LINE_START;
    	subnetPanel.add(this.subnetCidrField,constraints);
    	
    	constraints.gridx = 0;
    	constraints.gridy = 3;
    	constraints.gridwidth = 1;
    	constraints.anchor = GridBagConstraints.LINE_END;    	
    	subnetPanel.add(this.defaultSubnetCheck,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 3;
    	constraints.gridwidth = 1;
    	constraints.anchor = GridBagConstraints.LINE_START;
    	subnetPanel.add(this.removeSubnetCheck,constraints);

    	JButton networkSaveButton = new JButton( this.bundle.getString("UI1308") );    	
    	networkSaveButton.setActionCommand("NetworkSave");
    	networkSaveButton.addActionListener(this);
    	
    	JButton networkCancelButton = new JButton( this.bundle.getString("UI1311") );
    	networkCancelButton.setActionCommand("Close");
    	networkCancelButton.addActionListener(this);

    	constraints = new GridBagConstraints();    	
    	constraints.gridx = 0;
    	constraints.gridy = 0;
    	constraints.weighty = 0.01;
    	constraints.gridwidth = 1;
    	constraints.anchor = GridBagConstraints.LINE_END;
    	networkPanel.add(syslogLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 0;
    	constraints.weighty = 0.01;
    	constraints.gridwidth = 1;
    	constraints.anchor = GridBagConstraints.LINE_START;
    	networkPanel.add(this.syslogField,constraints);
    
    	constraints.gridx = 0;
    	constraints.gridy = 1;
    	constraints.weighty = 0.01;
    	constraints.gridwidth = 2;    	
    	constraints.anchor = GridBagConstraints.LINE_START;
    	networkPanel.add(this.waitSyslogCheck,constraints);
    	
      	constraints.gridx = 0;
      	constraints.gridy = 2;
      	constraints.weighty = 0.01;
      	constraints.gridwidth = 2;
      	constraints.anchor = GridBagConstraints.CENTER;
      	
    	networkPanel.add(subnetPanel,constraints);    	    	    	

    	
      	constraints.gridx = 0;
      	constraints.gridy = 3;
      	constraints.weighty = 0.1;    	
      	constraints.gridwidth = 1;
      	constraints.anchor = GridBagConstraints.CENTER;    	
    	networkPanel.add(networkSaveButton,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 3;
    	constraints.weighty = 0.1;
    	constraints.gridwidth = 1;
      	constraints.anchor = GridBagConstraints.CENTER;
      	constraints.gridwidth = 1;      	
    	networkPanel.add(networkCancelButton,constraints);

    	// DBMS Settings
    	JPanel dbmsTabPanel = new JPanel(new GridBagLayout());    	    	
    	
    	hsqlRadio = new JRadioButton( this.bundle.getString("UI1313") );
    	hsqlRadio.setPreferredSize(new Dimension(320,20));
    	hsqlRadio.setActionCommand("hsqlRadio");
    	hsqlRadio.addActionListener(this);
    	// setSelected fires no ActionEvent, so dbmstype is not rewritten here. The ButtonGroup
    	// added below keeps at most one of the three radios selected.
    	hsqlRadio.setSelected(((String)settings.get("dbmstype")).equals("hsql"));
    	hsqlRadio.setEnabled(true);
    	
    	JRadioButton pgsqlRadio = new JRadioButton( this.bundle.getString("UI1314") );
    	pgsqlRadio.setPreferredSize(new Dimension(320,20));
    	pgsqlRadio.setActionCommand("pgsqlRadio");
    	pgsqlRadio.addActionListener(this);    	
    	pgsqlRadio.setSelected(((String)settings.get("dbmstype")).equals("postgresql"));
    	
    	JRadioButton mysqlRadio = new JRadioButton( this.bundle.getString("UI1320") );    	
    	mysqlRadio.setPreferredSize(new Dimension(320,20));
    	mysqlRadio.setActionCommand("mysqlRadio");
    	mysqlRadio.addActionListener(this);
    	mysqlRadio.setSelected(((String)settings.get("dbmstype")).equals("mysql"));
    	
    	// enable auto update, MySQL and PostgreSQL support for standard & enterprise version
    	if(FeatureConfig.get("feature").equals("STANDARD")
    	   |
    	   FeatureConfig.get("feature").equals("ENTERPRISE")){
        	this.autoUpdateCheck.setEnabled(true);
        	mysqlRadio.setEnabled(true);
    		pgsqlRadio.setEnabled(true);
    	}
    	else{
        	// Any other feature value leaves auto update, MySQL and PostgreSQL disabled. The
        	// driver-file checks that follow can only disable further and never re-enable.
        	this.autoUpdateCheck.setEnabled(false);
        	mysqlRadio.setEnabled(false);
    		pgsqlRadio.setEnabled(false);
    	}
    	
    	// disable PostgreSQL support if driver file lack
    	File pgDriver = new File("lib/postgresql.jar");
    	// The driver paths are relative to the process working directory.
    	if(!pgDriver.exists()){
    		pgsqlRadio.setEnabled(false);
    	}
    	
    	// disable MySQL support if driver file lack
    	File mysqlDriver = new File("lib/mysql-connector-j.jar");
    	if(!mysqlDriver.exists()){
    		mysqlRadio.setEnabled(false);
    	}    	    	    	    	    	

    	ButtonGroup group = new ButtonGroup();
    	group.add(hsqlRadio);
    	group.add(pgsqlRadio);
    	group.add(mysqlRadio);    	
    	
    	this.dbmsPanel = new JPanel(new GridBagLayout());
    	this.dbmsPanel.setPreferredSize(new Dimension(320,90));
    	
    	JLabel dbmsIpLabel = new JLabel( this.bundle.getString("UI1318") );
    	this.dbmsIpField = new JTextField(10);
    	this.dbmsIpField.setPreferredSize(new Dimension(120,20));
    	this.dbmsIpField.setText((String)settings.get("dbmsip"));
    	    	
    	JLabel dbNameLabel = new JLabel( this.bundle.getString("UI1315") );
    	this.dbNameField = new JTextField(10);
    	this.dbNameField.setPreferredSize(new Dimension(120,20));
    	this.dbNameField.setText((String)settings.get("dbname"));
    	
    	JLabel dbUserLabel = new JLabel( this.bundle.getString("UI1316") );
    	this.dbUserField = new JTextField(10);
    	this.dbUserField.setPreferredSize(new Dimension(120,20));
    	this.dbUserField.setText((String)settings.get("dbuser"));
    	
    	JLabel dbPassLabel = new JLabel( this.bundle.getString("UI1317") );
    	this.dbPassField = new JTextField(10);
    	this.dbPassField.setPreferredSize(new Dimension(120,20));
    	this.dbPassField.setText((String)settings.get("dbpass"));
    	    	
    	constraints = new GridBagConstraints();
    	constraints.gridx = 0;
    	constraints.gridy = 0;
    	constraints.anchor = GridBagConstraints.LINE_END;
    	this.dbmsPanel.add(dbmsIpLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 0;    	
    	this.dbmsPanel.add(this.dbmsIpField,constraints);

    	constraints.gridx = 0;
    	constraints.gridy = 1;
    	constraints.anchor = GridBagConstraints.LINE_END;    	
    	this.dbmsPanel.add(dbNameLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 1;
    	this.dbmsPanel.add(this.dbNameField,constraints);    	

    	constraints.gridx = 0;
    	constraints.gridy = 2;
    	constraints.anchor = GridBagConstraints.LINE_END;    	
    	this.dbmsPanel.add(dbUserLabel,constraints);
    	constraints.gridx = 1;
    	constraints.gridy = 2;
    	this.dbmsPanel.add(this.dbUserField,constraints);

    	constraints.gridx = 0;
    	constraints.gridy = 3;
     	constraints.anchor = GridBagConstraints.LINE_END;    	
     	this.dbmsPanel.add(dbPassLabel,constraints);
     	constraints.gridx = 1;
     	constraints.gridy = 3;
    	this.dbmsPanel.add(this.dbPassField,constraints);
    	
    	// check if hsql is using if so disable children component
    	if(((String)settings.get("dbmstype")).equals("hsql")){
    		 // DBMSSave reads these fields only for PostgreSQL and MySQL, so they are greyed out
    		 // while HSQLDB is chosen.
    		 disableChildren(this.dbmsPanel);
    	}
    	else{
    		 enableChildren(this.dbmsPanel);
    	}
    	
    	JButton dbmsSaveButton = new JButton( this.bundle.getString("UI1308") );    	
    	dbmsSaveButton.setActionCommand("DBMSSave");
    	dbmsSaveButton.addActionListener(this);
    	
    	JButton dbmsCancelButton = new JButton( this.bundle.getString("UI1311") );
    	dbmsCancelButton.setActionCommand("Close");
    	dbmsCancelButton.addActionListener(this);
    	
    	constraints = new GridBagConstraints();    	    	
    	constraints.gridx = 0;
    	constraints.gridy = 0;
    	constraints.gridwidth = 2;
    	dbmsTabPanel.add(hsqlRadio,constraints);
    	constraints.gridx = 0;
    	constraints.gridy = 1;
    	constraints.gridwidth = 2;
    	dbmsTabPanel.add(mysqlRadio,constraints);
    	constraints.gridx = 0;
    	constraints.gridy = 2;
    	constraints.gridwidth = 2;
    	dbmsTabPanel.add(pgsqlRadio,constraints);
    	constraints.gridx = 0;
    	constraints.gridy = 3;
    	constraints.gridwidth = 2;
    	dbmsTabPanel.add(this.dbmsPanel,constraints);

    	constraints.gridx = 0;
    	constraints.gridy = 4;
    	constraints.gridwidth = 1;
    	dbmsTabPanel.add(dbmsSaveButton,constraints);
    	
    	constraints.gridx = 1;
    	constraints.gridy = 4;
    	constraints.gridwidth = 1;
    	dbmsTabPanel.add(dbmsCancelButton,constraints);
	    	    	    	
    	tabs.add(featurePanel,        this.bundle.getString("UI1301"));
    	tabs.add(networkPanel,        this.bundle.getString("UI1302"));
    	tabs.add(dbmsTabPanel,        this.bundle.getString("UI1312"));
    	
    	// Advance Settings for Enterprise version only
    	if(FeatureConfig.get("feature").equals("ENTERPRISE")){
    		    		    	
	    	// Groups the SMTP, recipient and schedule rows, so one enable or disable call covers
	    	// all three together with the notify checkbox.
	    	this.emailPanel = new JPanel(new GridBagLayout());
	    	this.emailPanel.setPreferredSize(new Dimension(320,80));	    	

	    	GridBagConstraints emailConstraints = new GridBagConstraints();
	    	
	    	JLabel emailSmtpLabel = new JLabel( this.bundle.getString("UI1335") );
	    	this.emailSmtpField = new JTextField(10);
	    	this.emailSmtpField.setPreferredSize(new Dimension(100,20));
	    	this.emailSmtpField.setText((String)settings.get("emailsmtp"));
	    	
	    	JLabel emailRcptLabel = new JLabel( this.bundle.getString("UI1336") );
	    	this.emailRcptField = new JTextField(10);
	    	this.emailRcptField.setPreferredSize(new Dimension(100,20));
	    	this.emailRcptField.setText((String)settings.get("emailrcpt"));

	    	JLabel emailSchedLabel = new JLabel( this.bundle.getString("UI1337") );
	    	this.emailSchedField = new JTextField(10);
	    	this.emailSchedField.setPreferredSize(new Dimension(100,20));
	    	this.emailSchedField.setText((String)settings.get("emailsched"));
	    	    
	    	emailConstraints.gridx = 0;
	    	emailConstraints.gridy = 0;
	    	emailConstraints.gridwidth = 1;
	    	emailConstraints.insets.set(2,2,2,2);
	    	emailConstraints.anchor = GridBagConstraints.LINE_END;
	    	this.emailPanel.add(emailSmtpLabel,emailConstraints);
	    	emailConstraints.gridx = 1;
	    	emailConstraints.gridy = 0;
	    	emailConstraints.gridwidth = 1;
	    	emailConstraints.insets.set(2,2,2,2);
	    	this.emailPanel.add(this.emailSmtpField,emailConstraints);
	    	
	    	emailConstraints.gridx = 0;
	    	emailConstraints.gridy = 1;
	    	emailConstraints.gridwidth = 1;
	    	emailConstraints.insets.set(2,2,2,2);
	    	emailConstraints.anchor = GridBagConstraints.LINE_END;
	    	this.emailPanel.add(emailRcptLabel,emailConstraints);
	    	
	    	emailConstraints.gridx = 1;
	    	emailConstraints.gridy = 1;
	    	emailConstraints.gridwidth = 1;
	    	emailConstraints.insets.set(2,2,2,2);
	    	this.emailPanel.add(this.emailRcptField,emailConstraints);
	    		    	
	    	emailConstraints.gridx = 0;
	    	emailConstraints.gridy = 2;
	    	emailConstraints.gridwidth = 1;
	    	emailConstraints.insets.set(2,2,2,2);
	    	emailConstraints.anchor = GridBagConstraints.LINE_END;
	    	this.emailPanel.add(emailSchedLabel,emailConstraints);

	    	emailConstraints.gridx = 1;
	    	emailConstraints.gridy = 2;
	    	emailConstraints.gridwidth = 1;
	    	emailConstraints.insets.set(2,2,2,2);
	    	this.emailPanel.add(this.emailSchedField,emailConstraints);
	    	
	    	JLabel wapLabel = new JLabel( this.bundle.getString("UI1334") );
	    	this.wapField = new JTextField(15);
	    	this.wapField.setPreferredSize(new Dimension(150,20));
	    	this.wapField.setText((String)this.settings.get("wap"));
	    		    	
	    	this.emailNotifyCheck = new JCheckBox( this.bundle.getString("UI1339") );
	    	this.emailNotifyCheck.addItemListener(this);

	    	// The listener is already attached, so ticking here also runs itemStateChanged, which
	    	// enables the panel before this branch does the same.
	    	if(((Boolean)settings.get("emailnotify")).booleanValue() == true ){
	    		this.emailNotifyCheck.setSelected(true);
	    		enableChildren(this.emailPanel);
	    	}
	    	else{    		
	    		this.emailNotifyCheck.setSelected(false);
	    		disableChildren(this.emailPanel);
	    	}
	    	    		
	    	// disable e-mail notification if JavaMail is not available
	    	if(((Boolean)settings.get("javamail")).booleanValue() == false ){
	    		// This check runs after the block above. Without JavaMail the panel ends disabled
	    		// even when emailnotify is true; the checkbox keeps its state but can no longer be
	    		// changed.
	    		this.emailNotifyCheck.setEnabled(false);
	    		disableChildren(this.emailPanel);
	    	}
	
	    	JButton advSaveButton = new JButton( this.bundle.getString("UI1308") );	    	
	    	advSaveButton.setActionCommand("ADVSave");
	    	advSaveButton.addActionListener(this);
	    	
	    	JButton advCloseButton = new JButton( this.bundle.getString("UI1311") );
	    	advCloseButton.setActionCommand("Close");
	    	advCloseButton.addActionListener(this);

	    	JPanel advancePanel = new JPanel(new GridBagLayout());
	    	GridBagConstraints advanceConstraints = new GridBagConstraints();    
	    	
	    	advanceConstraints.gridx = 0;
	    	advanceConstraints.gridy = 0;
	    	advanceConstraints.gridwidth = 1;
	    	advanceConstraints.insets.set(2,2,2,2);	    	
	    	advanceConstraints.anchor = GridBagConstraints.LINE_END;
	    	advancePanel.add(wapLabel,advanceConstraints);
	    	
	    	advanceConstraints.gridx = 1;
	    	advanceConstraints.gridy = 0;
	    	advanceConstraints.gridwidth = 1;
	    	advanceConstraints.insets.set(2,2,2,2);
	    	advanceConstraints.anchor = GridBagConstraints.LINE_START;
	    	advancePanel.add(this.wapField,advanceConstraints);
	    	
	 	    advanceConstraints.gridx = 0;
	    	advanceConstraints.gridy = 1;
	    	advanceConstraints.gridwidth = 2;
	    	advanceConstraints.insets.set(2,2,2,2);
	    	advanceConstraints.anchor = GridBagConstraints.LINE_START;
	    	advancePanel.add(this.emailNotifyCheck,advanceConstraints);
    	
	    	advanceConstraints.gridx = 0;
	    	advanceConstraints.gridy = 2;
	    	advanceConstraints.gridwidth = 2;
	    	advanceConstraints.insets.set(2,2,2,2);
	    	advancePanel.add(this.emailPanel,advanceConstraints);
	    	    	
	    	advanceConstraints.gridx = 0;
	    	advanceConstraints.gridy = 3;
	    	advanceConstraints.gridwidth = 1;
	    	advanceConstraints.insets.set(10,2,0,2);
	    	advanceConstraints.anchor = GridBagConstraints.CENTER;
	    	advancePanel.add(advSaveButton,advanceConstraints);
	    	    	
	    	advanceConstraints.gridx = 1;
	    	advanceConstraints.gridy = 3;
	    	advanceConstraints.gridwidth = 1;
	    	advanceConstraints.insets.set(10,2,0,2);
	    	advanceConstraints.anchor = GridBagConstraints.CENTER;	    	
	    	advancePanel.add(advCloseButton,advanceConstraints);
	    	
	    	// The fourth tab exists only for ENTERPRISE, and the ADVSave command can come only
	    	// from this tab's button.
	    	tabs.add(advancePanel,this.bundle.getString("UI1338"));    	
    	}

    	topPanel.add(tabs);
    	this.dialog.getContentPane().add(topPanel);
    	
    	// A fixed size is applied rather than a packed one; the tab pane asks for 360x210 of it.
    	this.dialog.setSize(380,250);    	
    	this.dialog.setVisible(true);
    }
	/**
	 * Writes each checkbox to the settings table as soon as it toggles, before any save. Closing
	 * without saving keeps the change in memory. Any later save of any tab then writes it to
	 * preference.xml, because savePreferences always writes the whole table.
	 */
	public void itemStateChanged(ItemEvent e){
		ItemSelectable check = e.getItemSelectable();
					
		if(check == this.expandTreeCheck){
			if(this.expandTreeCheck.isSelected()){
				settings.put("expandtree", new Boolean(true));
			}else{
				settings.put("expandtree", new Boolean(false));
			}
		}
		if(check == this.autoUpdateCheck){
			if(this.autoUpdateCheck.isSelected()){
				// Inverse mapping: ticked stores false, unticked stores true.
				settings.put("autoupdate", new Boolean(false));
			}else{
				settings.put("autoupdate", new Boolean(true));
			}
		}
		if(check == this.waitSyslogCheck){
			if(this.waitSyslogCheck.isSelected()){
				settings.put("waitsyslog", new Boolean(true));
			}else{
				settings.put("waitsyslog", new Boolean(false));
			}
		}
		// emailNotifyCheck is null outside ENTERPRISE. The identity test is then simply false and
		// the panel is never touched.
		if(check == this.emailNotifyCheck){
			if(this.emailNotifyCheck.isSelected()){
				settings.put("emailnotify", new Boolean(true));
				enableChildren(this.emailPanel);				
			}else{
				settings.put("emailnotify", new Boolean(false));
				disableChildren(this.emailPanel);
			}
		}				
	}
	/**
	 * Handles subnet combo events by source type and everything else by action command. The
	 * combo's events carry its own command, which none of the strings below match. Each if is
	 * independent, so an event runs only the branch whose command it carries. A doClick from
	 * inside a branch re-enters this method before that branch finishes.
	 */
	public void actionPerformed(ActionEvent e) {
		
		// Shared by every numeric parse. Each branch reads it only after a parse has succeeded.
		int value = 0;
		
		if((e.getSource() instanceof JComboBox)){
			 			 
			 Hashtable subnets = (Hashtable)settings.get("subnets");

			 JComboBox cb = (JComboBox)e.getSource();
			 // The selection is either a subnet name from the table or the add-subnet label.
			 String newSubnet = (String)cb.getSelectedItem();
			 // Remove applies to the subnet it was checked for, not to the next one chosen.
			 this.removeSubnetCheck.setSelected(false);
			 // Ticks the default box only when the chosen name equals the stored defaultsubnet.
			 if(newSubnet.equals((String)settings.get("defaultsubnet"))){
				 this.defaultSubnetCheck.setSelected(true);
			 }
			 else{
				 this.defaultSubnetCheck.setSelected(false);
			 }
						
			 // Example: choosing DMZ locks the name, leaves the CIDR editable and disables
			 // removal. Choosing a user-added subnet unlocks all three.
			 if(newSubnet.equals("DMZ")|newSubnet.equals("INTERNAL")){
				 this.subnetNameField.setEnabled(false);
				 this.subnetCidrField.setEnabled(true);
				 this.removeSubnetCheck.setEnabled(false);
			 }			
			 else if(newSubnet.equals("ALL")){
				 this.subnetNameField.setEnabled(false);
				 this.subnetCidrField.setEnabled(false);
				 this.removeSubnetCheck.setEnabled(false);
			 }
			 else{
				 this.subnetNameField.setEnabled(true);
				 this.subnetCidrField.setEnabled(true);
				 this.removeSubnetCheck.setEnabled(true);
			 }
			 
			 // A known name refills both fields from the table. The add-subnet label clears them
			 // so a new name and CIDR can be typed.
			 if(subnets.containsKey(newSubnet)){		 			 	
			 	 this.subnetNameField.setText(newSubnet);
			 	 this.subnetCidrField.setText((String)subnets.get(newSubnet));
			 }
			 else if(newSubnet.equals(this.bundle.getString("UI1325"))){
			 	 this.subnetNameField.setText("");
			 	 this.subnetCidrField.setText("");
			 }
		}
		// Radio commands only record the type and toggle the connection fields. Nothing reaches
		// the file until a save button is pressed.
		if(e.getActionCommand().equals("hsqlRadio")){
			settings.put("dbmstype","hsql");
			disableChildren(this.dbmsPanel);
		}
		if(e.getActionCommand().equals("pgsqlRadio")){
			settings.put("dbmstype","postgresql");
			enableChildren(this.dbmsPanel);
		}
		if(e.getActionCommand().equals("mysqlRadio")){
			settings.put("dbmstype","mysql");			
			enableChildren(this.dbmsPanel);
		}
		// For PostgreSQL and MySQL the typed values are kept only if a JDBC connection can be
		// opened with them. For HSQLDB the fields are ignored and only the current dbmstype is
		// written.
		if(e.getActionCommand().equals("DBMSSave")){
			
			// Read once before the branches. The doClick fallback below changes the table but not
			// this local, so the later type tests still see the original choice.
			String dbmsType = (String)settings.get("dbmstype");			
			if(dbmsType.equals("postgresql")){
				boolean jdbcError = false;
				
				try{
					Class.forName("org.postgresql.Driver");
				}
				catch(Exception ex){
					jdbcError = true;
				}				
				try{
					DriverManager.getConnection(
					"jdbc:postgresql://"+this.dbmsIpField.getText()
					+"/"+this.dbNameField.getText()+"?"
					+"user="+this.dbUserField.getText()
					+"&password="+this.dbPassField.getText() );					
				}
				catch(Exception ex){
					jdbcError = true;
				}
				// On success the four values are stored and the file is written. The
				// savePreferences after both branches then writes it again with the same content.
				if(!jdbcError){
					settings.put("dbmsip"  , this.dbmsIpField.getText() );
					settings.put("dbname"  , this.dbNameField.getText() );
					settings.put("dbuser"  , this.dbUserField.getText() );
					settings.put("dbpass"  , this.dbPassField.getText() );
					savePreferences();
				}
				else{
					// On failure the typed host, name, user and password are not stored. A click on
					// the HSQLDB radio sets dbmstype back to hsql and disables the fields.
					this.hsqlRadio.doClick(0);
					JOptionPane.showMessageDialog(PreferencesDialog.this.dialog
					, this.bundle.getString("UI1322")			                  
					, this.bundle.getString("UI1321")
					, JOptionPane.ERROR_MESSAGE
					);
				}
			}
			
			if(dbmsType.equals("mysql")){
				boolean jdbcError = false;
				
				try{
					Class.forName("com.mysql.jdbc.Driver");
				}
				catch(Exception ex){
					jdbcError = true;
				}				
				try{
					DriverManager.getConnection(
					"jdbc:mysql://"+this.dbmsIpField.getText()
					+"/"+this.dbNameField.getText()+"?"
					+"user="+this.dbUserField.getText()
					+"&password="+this.dbPassField.getText() );					
				}
				catch(Exception ex){
					jdbcError = true;
				}
				if(!jdbcError){
					settings.put("dbmsip"  , this.dbmsIpField.getText() );
					settings.put("dbname"  , this.dbNameField.getText() );
					settings.put("dbuser"  , this.dbUserField.getText() );
					settings.put("dbpass"  , this.dbPassField.getText() );
					savePreferences();
				}
				else{
					// Same fallback as for PostgreSQL. The click sets dbmstype to hsql, so the
					// file written next records HSQLDB with the previously stored connection
					// values.
					this.hsqlRadio.doClick(0);
					JOptionPane.showMessageDialog(PreferencesDialog.this.dialog
					, this.bundle.getString("UI1323")			                  
					, this.bundle.getString("UI1321")
					, JOptionPane.ERROR_MESSAGE
					);
				}
			}			
			// Runs for every type, including after a failed attempt, by which time the fallback
			// has already switched dbmstype to hsql.
			savePreferences();
		}
		// Each of the four numbers is parsed on its own. A field that isn't an integer keeps its
		// previous value without any message, while the others are still stored. Example: 30, abc,
		// 10, 100 updates timewindow, reportTop and reportDetailMax but leaves reportRefresh
		// unchanged. Zero and negative values pass parseInt and are stored.
		if(e.getActionCommand().equals("GeneralSave")){
			boolean fieldError = false;

			try{
				// Reset before each parse so one failing field does not block the next.
				fieldError = false;
				value = Integer.parseInt(this.timeWindowField.getText());
			}
			catch(NumberFormatException nfe){
				fieldError = true;
			}
			if(!fieldError)
				settings.put("timewindow",new Integer(value));

			try{
				fieldError = false;
				value = Integer.parseInt(this.reportRefreshField.getText());
			}
			catch(NumberFormatException nfe){
		    	fieldError = true;
			}	    
			if(!fieldError)
				settings.put("reportRefresh",new Integer(value));
					    
			try{
				fieldError = false;
				value = Integer.parseInt(this.reportTopField.getText());
			}
			catch(NumberFormatException nfe){
		    	fieldError = true;
			}	    
			if(!fieldError)
				settings.put("reportTop",new Integer(value));

			try{
				fieldError = false;
				value = Integer.parseInt(this.reportDetailMaxField.getText());
			}
			catch(NumberFormatException nfe){
		    	fieldError = true;
			}	    
			if(!fieldError)
				settings.put("reportDetailMax",new Integer(value));
			
			savePreferences();
		}
		if(e.getActionCommand().equals("NetworkSave")){
			boolean fieldError = false;		
			try{
				fieldError = false;
				value = Integer.parseInt(this.syslogField.getText());
			}
			catch(NumberFormatException nfe){
		    	fieldError = true;
			}
			// The collector is restarted only when the port really changes. A non-numeric or
			// unchanged value leaves it as it is. The table must hold a SyslogListener under
			// collector for this cast.
			if(!fieldError && (value != ((Integer)settings.get("syslog")).intValue() )){
				settings.put("syslog",new Integer(value));
				SyslogListener collector = (SyslogListener)settings.get("collector");			
				collector.restart();
			}
					    
			// Every subnet step hinges on IpNetmask accepting the CIDR text. If it doesn't, the
			// add, update, default and remove steps are all skipped. The combo is still rebuilt
			// and the file still written.
			IpNetmask cidr = new IpNetmask(this.subnetCidrField.getText());
			if(cidr.isValid()){			
				Hashtable subnets = (Hashtable)settings.get("subnets");
				
				// Adding a subnet: the checks run in order and the first one that fails shows its
				// message. Only a new, legal, unreserved name with an unused CIDR reaches the put.
				if(((String)this.subnetCombo.getSelectedItem()).equals(this.bundle.getString("UI1325"))){					
					// reject a CIDR that is already in use
					if(subnets.containsValue(this.subnetCidrField.getText())){
						JOptionPane.showMessageDialog(PreferencesDialog.this.dialog
						, this.bundle.getString("UI1331")
						, this.bundle.getString("UI1330"),JOptionPane.ERROR_MESSAGE);
					}
					// forbid use reserved subnet name
					else if(subnetNameField.getText().equals("ALL")
						  | subnetNameField.getText().equals("DMZ")
						  | subnetNameField.getText().equals("INTERNAL")){
						JOptionPane.showMessageDialog(PreferencesDialog.this.dialog
						, this.bundle.getString("UI1332")
						, this.bundle.getString("UI1330"), JOptionPane.ERROR_MESSAGE);
					}
					// the name becomes an XML element name in preference.xml
					else if(Verifier.checkElementName(subnetNameField.getText()) != null){
						// checkElementName returns null for a legal XML name and an explanation
						// otherwise. Example: a name starting with a digit, such as 10net, is
						// refused here.
						JOptionPane.showMessageDialog(PreferencesDialog.this.dialog
						, this.bundle.getString("UI1340")
						, this.bundle.getString("UI1330"), JOptionPane.ERROR_MESSAGE);
					}
					// an existing subnet is changed by choosing it, not by adding it again
					else if(subnets.containsKey(subnetNameField.getText())){
						JOptionPane.showMessageDialog(PreferencesDialog.this.dialog
						, this.bundle.getString("UI1341")
						, this.bundle.getString("UI1330"), JOptionPane.ERROR_MESSAGE);
					}
					// add subnet object
					else{						
						// Stored as name to CIDR text, exactly as typed.
						subnets.put(this.subnetNameField.getText(),this.subnetCidrField.getText());						
					}
				}
				else if(((String)this.subnetCombo.getSelectedItem()).equals(this.subnetNameField.getText())){
					// Updating requires the name field to still equal the selected name, so an
					// edited name leaves the table unchanged. DMZ and INTERNAL have read-only
					// names, so only their CIDR changes this way.
					subnets.put(this.subnetNameField.getText(),this.subnetCidrField.getText());					
				}
				
				// Default takes precedence over removal: with both boxes ticked only the default
				// is set. The value comes from the name field and is set after the add or update
				// step, whatever that step's outcome.
				if(this.defaultSubnetCheck.isSelected()){
					settings.put("defaultsubnet",this.subnetNameField.getText());
				}
				else if(this.removeSubnetCheck.isSelected()
						&
						subnets.containsKey((String)this.subnetCombo.getSelectedItem())){
					// Removal keys on the combo selection, not the name field. ALL, DMZ and
					// INTERNAL never get here, since their remove box is unticked and disabled on
					// every selection. Removing the default subnet resets the default as shown
					// below.
					subnets.remove((String)this.subnetCombo.getSelectedItem());
					// a removed default subnet gives way to ALL
					if(this.subnetCombo.getSelectedItem().equals(settings.get("defaultsubnet")))
						settings.put("defaultsubnet","ALL");
				}
			}
			
			// Rebuilds the combo from the current table whatever happened above, so added or
			// removed names show up immediately.
			Hashtable subnets = (Hashtable)settings.get("subnets");
			Vector v = new Vector();
			
			Enumeration e2 = subnets.keys();
			while(e2.hasMoreElements()){
				v.add((String)e2.nextElement());
			}
			
			// STANDARD and ENTERPRISE always offer the add-subnet entry here; other editions offer
			// it only below 5 subnets. Example: another edition with 6 subnets shows the entry
			// when the dialog opens (6 < 8), but not after this save (6 ≥ 5).
			if(FeatureConfig.get("feature").equals("STANDARD")|
			   FeatureConfig.get("feature").equals("ENTERPRISE")){
				v.add( this.bundle.getString("UI1325") );
			}
			else if(subnets.size()<5){
				v.add( this.bundle.getString("UI1325") );
			}
			DefaultComboBoxModel model = new DefaultComboBoxModel(v);
			this.subnetCombo.setModel(model);
			this.subnetCombo.setSelectedIndex(0);
			
			// Cleared so a removal applies only to the save it was ticked for.
			this.removeSubnetCheck.setSelected(false);
						
			savePreferences();
		}		
		// Only the enterprise tab has this button, so the email fields are built by the time this
		// runs. WAP, SMTP and recipient are stored as typed, even while disabled, because a
		// disabled text field keeps its text. The schedule is stored only if it parses.
		if(e.getActionCommand().equals("ADVSave")){			
			settings.put("wap",wapField.getText());			
			settings.put("emailsmtp",this.emailSmtpField.getText());
			settings.put("emailrcpt",this.emailRcptField.getText());
			
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			// Non-lenient parsing rejects out-of-range parts. Example: 25:00:00 fails and silently
			// keeps the old schedule, while 08:30:00 is stored.
			df.setLenient(false);                                  
			
			boolean validSched = true;
		    try{                                                 
		    	df.parse(this.emailSchedField.getText());                     
		    } catch (Exception ex) {
		    	validSched = false;
		    }
		              
		    if(validSched)
		    	settings.put("emailsched",this.emailSchedField.getText());
			
			savePreferences();
		}
		if(e.getActionCommand().equals("Close")){
			this.dialog.dispose();
		}
	}	
	/**
	 * Serialises the settings table to preference.xml in the working directory, replacing the file
	 * completely. The root is a preference element with general, network, dbms and advance
	 * sections. A missing Integer or Boolean key makes its toString throw before the file is
	 * opened. Exceptions raised while opening or writing the file are caught below and produce no
	 * message.
	 */
	private void savePreferences(){
		String output = "preference.xml";
		Document d = new Document();
		Element root = new Element("preference");

		Element general = new Element("general");
		Element timeWindow = new Element("timewindow");
		// Some element names differ from their keys: reportRefresh is written as refresh,
		// reportTop as top and reportDetailMax as detailmax.
		timeWindow.setText(((Integer)settings.get("timewindow")).toString());
		Element refresh = new Element("refresh");
		refresh.setText(((Integer)settings.get("reportRefresh")).toString());
		Element top = new Element("top");
		top.setText(((Integer)settings.get("reportTop")).toString());
		Element detailMax = new Element("detailmax");
		detailMax.setText(((Integer)settings.get("reportDetailMax")).toString());
		Element expandTree = new Element("expandtree");
		expandTree.setText(((Boolean)settings.get("expandtree")).toString());
		Element autoUpdate = new Element("autoupdate");
		autoUpdate.setText(((Boolean)settings.get("autoupdate")).toString());
		general.addContent(timeWindow);
		general.addContent(refresh);
		general.addContent(top);
		general.addContent(detailMax);
		general.addContent(expandTree);
		general.addContent(autoUpdate);
		
		Element network = new Element("network");
		Element syslog = new Element("syslog");
		syslog.setText(((Integer)settings.get("syslog")).toString());
		Element waitSyslog = new Element("waitsyslog");
		waitSyslog.setText(((Boolean)settings.get("waitsyslog")).toString());
		Element defaultSubnet = new Element("defaultsubnet");
		defaultSubnet.setText((String)settings.get("defaultsubnet"));		
		Element subnets = new Element("subnets");
		Hashtable subnetList = (Hashtable)settings.get("subnets");
		Enumeration e = subnetList.keys();
		while(e.hasMoreElements()){
			// Subnet elements follow the Hashtable's key order, not the order they were added.
			String subnetName = (String)e.nextElement();
			// Each subnet name becomes an XML element name, so it must be a legal XML name; adding
			// a subnet refuses any other. JDOM would throw IllegalNameException outside the try
			// below, and no file would be written.
			Element subnet = new Element(subnetName);
			// Each subnet becomes an empty element named after it, with its CIDR text in a CIDR
			// attribute.
			subnet.setAttribute("CIDR",(String)subnetList.get(subnetName));		
			subnets.addContent(subnet);
		}
		network.addContent(syslog);
		network.addContent(waitSyslog);
		network.addContent(defaultSubnet);
		network.addContent(subnets);
		
		Element dbms = new Element("dbms");
		Element dbmsType = new Element("dbmstype");
		dbmsType.setText((String)settings.get("dbmstype"));
		Element dbmsIp = new Element("dbmsip");
		dbmsIp.setText((String)settings.get("dbmsip"));
		Element dbName = new Element("dbname");
		dbName.setText((String)settings.get("dbname"));
		Element dbUser = new Element("dbuser");
		dbUser.setText((String)settings.get("dbuser"));
		Element dbPass = new Element("dbpass");
		dbPass.setText((String)settings.get("dbpass"));
		dbms.addContent(dbmsType);
		dbms.addContent(dbmsIp);
		dbms.addContent(dbName);
		dbms.addContent(dbUser);
		dbms.addContent(dbPass);		
		
		// Written for every edition from whatever the table holds. emailnotify must therefore be a
		// Boolean in the table even where the enterprise tab is absent.
		Element advance = new Element("advance");
		Element waps = new Element("wap");
		waps.setText((String)settings.get("wap"));
		Element emailNotify = new Element("emailnotify");
		emailNotify.setText(((Boolean)settings.get("emailnotify")).toString());
		Element emailSmtp = new Element("emailsmtp");
		emailSmtp.setText((String)settings.get("emailsmtp"));
		Element emailRcpt = new Element("emailrcpt");
		emailRcpt.setText((String)settings.get("emailrcpt"));
		Element emailSched = new Element("emailsched");
		emailSched.setText((String)settings.get("emailsched"));		
		advance.addContent(waps);
		advance.addContent(emailNotify);
		advance.addContent(emailSmtp);
		advance.addContent(emailRcpt);
		advance.addContent(emailSched);
		
		root.addContent(general);
		root.addContent(network);
		root.addContent(dbms);
		root.addContent(advance);
		
		d.setRootElement(root);
		XMLOutputter o = new XMLOutputter();
		try{
			FileWriter writer = new FileWriter(output);
			o.output(d,writer);
			writer.close();
		}
		catch(Exception ex){
		}
	}
	/**
	 * Changes only direct children. Components inside nested panels keep their own state, which is
	 * why the DBMS and email rows sit directly in their panels.
	 */
	private static void enableChildren(Container container) {
		Component components[] = container.getComponents();
		for (int index = 0; index < components.length; index++)
			components[index].setEnabled(true);
	}
	/**
	 * Counterpart of enableChildren. Disabled text fields keep their text, so save handlers that
	 * read them still see the last typed values.
	 */
	private static void disableChildren(Container container) {
		Component components[] = container.getComponents();
		for (int index = 0; index < components.length; index++)
			components[index].setEnabled(false);
	}
}
