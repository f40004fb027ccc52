/*
 * Builds the main monitoring window and starts the background workers that feed it, all sharing
 * one property Hashtable passed in by the caller. The constructor runs in a fixed order: it reads
 * preference.xml into the table, fills in defaults for any missing keys, opens a JDBC connection,
 * builds the toolbars, subnet combo and report tree, then starts the console, syslog collector and
 * update scheduler before showing the frame. Later components find their inputs through keys
 * placed here, such as "dbc", "reports", "prints", "collector" and "console". Button and combo
 * clicks go to actionPerformed, which dispatches on action command strings. Tree clicks go to
 * valueChanged, which shows one report panel, and run() repeats the license check every eight
 * hours once the constructor has finished.
 */
package com.miredor.fortigate;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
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
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * One object is the listener for every toolbar button, the subnet combo and the report tree, so
 * actionPerformed and valueChanged must tell their sources apart by action command or by event
 * source.
 */
public final class FortigateMonitor implements Runnable, ActionListener, TreeSelectionListener
{
   //Defaults
   int    width           = 1000;
   /**
    * The window size from which every other size is derived; for example, the split pane is width
    * - 20 by height - 135, which is 980x565 for 1000x700.
    */
   int    height          = 700;
   /**
    * The fields from here to emailSchedDefault only reach the property table through
    * applyDefaults, and only for keys that are still absent after preferences are loaded.
    */
   int    timeWindowDefault      = 24;//default time window
   int    reportTopDefault       = 20;//top N for summary reports
   int    reportRefreshDefault   = 5;//default report refresh
   int    reportDetailMaxDefault = 500;//max report detail
   boolean autoUpdateDefault     = true;//auto update on startup
   boolean expandTreeDefault     = true;//expand tree on startup
   boolean waitSyslogDefault     = false;//default wait-for-syslog flag
   int    syslogPortDefault      = 9999;//default syslog port
   /**
    * Used twice by applyDefaults: as the DMZ entry of the default subnet table and as the separate
    * "dmz" property.
    */
   String dmzSubnet           = "192.168.1.0/24";//dmz subnet
   String internalSubnet      = "192.168.2.0/24";//internal subnet default
   String wapDefault          = "CHANGE_ME";//default wap
   boolean emailNotifyDefault    = false;//disable email notification
   String emailSmtpDefault    = "localhost";//default SMTP server
   String emailRecipientDefault = "root@localhost";//default email rcpt
   String emailSchedDefault   = "00:00:00";//default email schedule

   //Attributes
   boolean running;//controlling loop to keep verifying license
   /**
    * Because run() tests this flag, a run() that starts before the constructor returns exits its
    * loop at once.
    */
   boolean ready;//set once the constructor has finished
   /**
    * The caller's own table, changed in place, so every component holding the same reference sees
    * the keys added here.
    */
   Hashtable properties;//table for various properties
   /**
    * Key of the report panel that is currently visible; PRINT uses it to look up a component in
    * the "prints" table.
    */
   String selectedReport;//selected report panel key

   ResourceBundle messages;//message catalog
   Logger logger;//log4j logger

   JFrame frame;//the UI
   JPanel contentPanel;//main panel
   JPanel treePanel;//tree recipient
   JPanel reportPanel;//report recipient
   JTree  reportTree;//tree of reportables
   JButton autoUpdateButton;//push button for scheduler action
   /**
    * Receives the refresh, update and PDF requests that actionPerformed turns button clicks into.
    */
   UpdateScheduler scheduler;//periodic update controller

   /**
    * The props table must already hold "i18n" (a ResourceBundle), "logger" (a FileAppender) and
    * "rootUI" (a JFrame); the casts below fail if any of them is missing or has another type.
    */
   public FortigateMonitor(Hashtable props)
   {
      //Before anything else
      LicenseVerifier.verifyCertificate();

      //Not ready yet
      ready = false;

      //Receive global properties
      properties = props;

      //Save the message catalog
      messages   = (ResourceBundle)props.get("i18n");

      //And the appender
      logger = Logger.getLogger("GUI");
      // The appender is attached before loadPreferences runs, so a parse failure there can already
      // be written to the log file.
      logger.addAppender((FileAppender)props.get("logger"));

      //Check if user has previously saved pref data
      loadPreferences();

      //Check if any property is missing, use default values
      applyDefaults();

      //Check if database is available, or create embedded one
      connectDatabase();

      //Logo
      JLabel banner = new JLabel();
      // The banner is 10 pixels narrower than the frame, 990 wide for the default 1000.
      banner.setPreferredSize(new Dimension(width - 10,50));
      banner.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/miredor/fortigate/resource/images/logo.png")));

      //Automatic update/pause button
      autoUpdateButton = new JButton();
      autoUpdateButton.setBorderPainted(false);
      autoUpdateButton.setFocusPainted(false);
      autoUpdateButton.addActionListener(this);
      // The icon shows the current mode and the action command names what the next click will do:
      // with auto update on, the button shows Play and a click takes the PAUSE branch.
      if(((Boolean)properties.get("autoupdate")).booleanValue())
      {
         autoUpdateButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/media/Play24.gif")));
         autoUpdateButton.setToolTipText(messages.getString("UI1203"));
         autoUpdateButton.setActionCommand("PAUSE");
      }
      else
      {
         autoUpdateButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/media/Pause24.gif")));
         autoUpdateButton.setToolTipText(messages.getString("UI1204"));
         autoUpdateButton.setActionCommand("PLAY");
      }

      //Preference button
      JButton prefButton = new JButton();
      prefButton.setBorderPainted(false);
      prefButton.setFocusPainted(false);
      prefButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Preferences24.gif")));
      prefButton.setToolTipText(messages.getString("UI1200"));
      prefButton.setActionCommand("PREFERENCE");
      prefButton.addActionListener(this);

      //Print button
      JButton printButton = new JButton();
      printButton.setBorderPainted(false);
      printButton.setFocusPainted(false);
      printButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Print24.gif")));
      printButton.setToolTipText(messages.getString("UI1205"));
      printButton.setActionCommand("PRINT");
      printButton.addActionListener(this);

      //Purge database button
      JButton purgeButton = new JButton();
      purgeButton.setBorderPainted(false);
      purgeButton.setFocusPainted(false);
      purgeButton.setToolTipText(messages.getString("UI1201"));
      purgeButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Delete24.gif")));
      purgeButton.setActionCommand("PURGE");
      purgeButton.addActionListener(this);

      //About button
      JButton aboutButton = new JButton();
      aboutButton.setBorderPainted(false);
      aboutButton.setFocusPainted(false);
      aboutButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/About24.gif")));
      aboutButton.setToolTipText(messages.getString("UI1202"));
      aboutButton.setActionCommand("ABOUT");
      aboutButton.addActionListener(this);

      JToolBar topToolBar = new JToolBar();
        topToolBar.setPreferredSize(new Dimension(200,35));
        topToolBar.add(autoUpdateButton);
        topToolBar.add(prefButton);
        topToolBar.add(printButton);
        topToolBar.add(purgeButton);
        topToolBar.add(aboutButton);

      //Network label
      JLabel netLabel = new JLabel(messages.getString("UI1206"));
      netLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      netLabel.setPreferredSize(new Dimension(80,30));

      //Network combo
      Hashtable subnets = (Hashtable)properties.get("subnets");
      // The loop finds where the current "reportNetwork" sits in the Hashtable's enumeration
      // order. For example, if the keys enumerate as INTERNAL, DMZ, ALL and reportNetwork is
      // "ALL", j ends at 2. If no key matches, j stays 0 and the first entry is selected.
      Vector netList = new Vector();
      int i = 0;
      int j = 0;
      String netKey;
      Enumeration e = subnets.keys();
      while(e.hasMoreElements())
      {
         netKey = (String)e.nextElement();
         if(netKey.equals((String)properties.get("reportNetwork")))
            j = i;
         netList.add(netKey);
         i++;
      }

      //Combo
      JComboBox netCombo = new JComboBox(netList);
      // The initial index is set before the listener is added, so this selection does not trigger
      // actionPerformed. The subnet table needs at least one entry, because index 0 on an empty
      // combo throws IllegalArgumentException.
      netCombo.setSelectedIndex(j);
      netCombo.setPreferredSize(new Dimension(150,30));
      netCombo.addActionListener(this);

      //Tree of reporting choice
      buildReportTree();

      //Report button bar
      JToolBar reportBar = new JToolBar();
      reportBar.setPreferredSize(new Dimension(550,35));

        //Console button
        JButton consButton = new JButton();
        consButton.setBorderPainted(false);
        consButton.setFocusPainted(false);
        consButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/miredor/fortigate/resource/images/console.png")));
        consButton.setToolTipText(messages.getString("UI1219"));
        consButton.setActionCommand("CONSOLE");
        consButton.addActionListener(this);

        //PDF button
        JButton pdfButton = new JButton();
        pdfButton.setBorderPainted(false);
        pdfButton.setFocusPainted(false);
        pdfButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/New24.gif")));
        pdfButton.setToolTipText(messages.getString("UI1207"));
        pdfButton.setActionCommand("REPORT");
        pdfButton.addActionListener(this);

        //Trending button
        JButton trendButton = new JButton();
        trendButton.setFocusPainted(false);
        trendButton.setBorderPainted(false);
        trendButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/general/Properties24.gif")));
        trendButton.setToolTipText(messages.getString("UI1208"));
        trendButton.setActionCommand("TREND");
        trendButton.addActionListener(this);

        //Add
        reportBar.add(pdfButton);
        reportBar.add(trendButton);
        reportBar.add(consButton);

      //Tree + report split
      JSplitPane reportSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, reportPanel);
      // The tree is on the left and the stack of report panels is on the right; the pane is sized
      // 20 pixels narrower and 135 pixels shorter than the frame.
      reportSplit.setPreferredSize(new Dimension(width - 20 ,height - 135));

      //And put components on panel
      contentPanel = new JPanel();
      contentPanel.setPreferredSize(new Dimension(width,height));
      contentPanel.add(banner);
      contentPanel.add(topToolBar);
      contentPanel.add(reportBar);
      contentPanel.add(netLabel);
      contentPanel.add(netCombo);
      contentPanel.add(reportSplit);

      //Get parent JFrame, set size, visible
      frame = (JFrame)props.get("rootUI");
      frame.getContentPane().add(contentPanel);
      frame.setSize(width, height);
      frame.pack();

      //At the last moment add a table for print panel
      props.put("prints", new Hashtable());

      //Another for email notification timer
      props.put("emailtimer", new Hashtable());

      //Launch console if EE
      if((LicenseVerifier.getCertificateField("feature")).equals("ENTERPRISE"))
      {
         startConsole();
      }

      //Start the collector
      startCollector();

      //Run a controller for periodic update
      scheduler = new UpdateScheduler(properties);
      new Thread(scheduler).start();

      //UI is ready
      frame.setResizable(false);//fixed size
      frame.setVisible(true);//visible

      //Java mail
      if(((Boolean)properties.get("emailnotify")).booleanValue())
      {
         if(!((Boolean)properties.get("javamail")).booleanValue())
         {
            JOptionPane.showMessageDialog
            (
               frame
              ,messages.getString("UI1117")
              ,messages.getString("UI1113")
              ,JOptionPane.ERROR_MESSAGE
            );

            //Disable this option
            properties.put("emailnotify",new Boolean(false));
         }
      }

      //Ok!
      ready = true;
   }

   /**
    * Compares every report key with the selected node's label, showing the matching panel and
    * hiding all the others. Selecting a category node such as the root matches no key, so every
    * panel is hidden and selectedReport keeps its previous value. A null selection changes
    * nothing.
    */
   public final void valueChanged(TreeSelectionEvent e)
   {
      Hashtable reports = (Hashtable)properties.get("reports");
      DefaultMutableTreeNode selNode =
         (DefaultMutableTreeNode)reportTree.getLastSelectedPathComponent();
      if(selNode != null)
      {
         String reportKey;
         Enumeration keys = reports.keys();
         while(keys.hasMoreElements())
         {
            reportKey = (String)keys.nextElement();
            if(reportKey.equals((String)selNode.getUserObject()))
            {
               ((JPanel)reports.get(reportKey)).setVisible(true);
               selectedReport = reportKey;
            }
            else
            {
               ((JPanel)reports.get(reportKey)).setVisible(false);
            }
         }
      }
   }

   /**
    * Each branch is a separate if and is tested against the event's fixed action command. A combo
    * event carries the default command "comboBoxChanged", so only the first branch applies to it.
    */
   public final void actionPerformed(ActionEvent e)
   {
      //Variables
      String edition = "";

      //Change of sub-network
      if(e.getSource() instanceof JComboBox)
      {
         Hashtable netTable = (Hashtable)properties.get("subnets");
         JComboBox netCombo = (JComboBox)e.getSource();
         // Only names present in the subnet table are stored as "reportNetwork"; anything else
         // leaves the previous network in place.
         if(netTable.containsKey((String)netCombo.getSelectedItem()))
         {
            properties.put("reportNetwork",(String)netCombo.getSelectedItem());
         }
         // A network change makes the same two scheduler calls as the PAUSE and PLAY branches, in
         // that order, even when the selected name was not stored.
         scheduler.requestUpdate();
         scheduler.requestRefresh();
      }

      //Pause update button
      if(e.getActionCommand().equals("PAUSE"))
      {
         scheduler.requestUpdate();
         autoUpdateButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/media/Pause24.gif")));
         autoUpdateButton.setToolTipText(this.messages.getString("UI1204"));
         autoUpdateButton.setActionCommand("PLAY");
      }

      //Start update button
      if(e.getActionCommand().equals("PLAY"))
      {
         scheduler.requestRefresh();
         autoUpdateButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("toolbarButtonGraphics/media/Play24.gif")));
         autoUpdateButton.setToolTipText(this.messages.getString("UI1203"));
         autoUpdateButton.setActionCommand("PAUSE");
      }

      //Print
      if(e.getActionCommand().equals("PRINT"))
      {
         //Print the selected report
         try
         {
            // The printer runs on its own thread, and any exception raised while setting it up is
            // only logged, so the click has no visible effect.
            Hashtable prints = (Hashtable)properties.get("prints");
            // Before any tree selection selectedReport names the summary, which is shown first.
            if(prints.containsKey(selectedReport))
            {
               ComponentPrinter printer =
                  new ComponentPrinter((JComponent)((Hashtable)properties.get("prints")).get(selectedReport));
               printer.start();
            }
         }
         catch(Exception ex)
         {
            logger.error("Starting print thread error!");
         }
      }

      //Top menu preference
      if(e.getActionCommand().equals("PREFERENCE"))
      {
         // The dialog gets the shared table itself, so any changes it writes are seen by every
         // other component holding it.
         new PreferencesDialog(properties);
      }

      //Purge
      if(e.getActionCommand().equals("PURGE"))
      {
         // Both dates must be chosen; if either is null, only the error dialog below is shown and
         // nothing is deleted.
         DateRangeDialog dateDialog = new DateRangeDialog(frame,messages);
         if(dateDialog.getStartDate() != null && dateDialog.getEndDate() != null)
         {
            JDialog warnDialog = new JDialog(frame,messages.getString("UI1102"),true);

            //A delete thread
            PurgeThread purger = new PurgeThread(warnDialog,dateDialog.getStartDate(),dateDialog.getEndDate());
            // The purge thread is started before setVisible because the modal dialog blocks this
            // handler until the dialog is closed.
            purger.start();

            //Busy automatic dialog
            JPanel busyPanel = new JPanel();
            busyPanel.setPreferredSize(new Dimension(300,150));

            JLabel  busyLabel = new JLabel(messages.getString("UI1103"));
            busyLabel.setPreferredSize(new Dimension(260,50));
            busyLabel.setHorizontalAlignment(SwingConstants.CENTER);

            JProgressBar  busyBar = new JProgressBar();
            busyBar.setPreferredSize(new Dimension(260,30));
            busyBar.setIndeterminate(true);

            busyPanel.add(busyLabel);
            busyPanel.add(busyBar);
            warnDialog.getContentPane().add(busyPanel);
            warnDialog.setSize(300,200);
            warnDialog.setVisible(true);
         }
         else
         {
            JOptionPane.showMessageDialog(frame,messages.getString("UI1104"),messages.getString("UI1105"),JOptionPane.ERROR_MESSAGE);
         }
      }

      //Report button
      if(e.getActionCommand().equals("REPORT"))
      {
         //Standard or enterprise only
         if((LicenseVerifier.getCertificateField("feature")).equals("STANDARD")|(LicenseVerifier.getCertificateField("feature")).equals("ENTERPRISE"))
         {
            //Only in manual mode
            if(scheduler.getManualMode())
            {
               DateRangeDialog dateDialog = new DateRangeDialog(frame,messages);
               if(dateDialog.getStartDate() != null && dateDialog.getEndDate() != null)
               {
                  // The range covers whole days: the start gets " 00:00:00" and the end gets "
                  // 23:59:59" appended to the dates' string forms, so picking the same day twice
                  // covers that full day.
                  properties.put("reportStart",new StringBuffer(String.valueOf(dateDialog.getStartDate())).append(" 00:00:00").toString());
                  properties.put("reportStop" ,new StringBuffer(String.valueOf(dateDialog.getEndDate())).append(" 23:59:59").toString());
                  // The report period is stored in the shared table before the request is made,
                  // since the request itself carries no dates.
                  scheduler.requestPdf();
               }
               else
               {
                  JOptionPane.showMessageDialog(frame,messages.getString("UI1104"),messages.getString("UI1105"),JOptionPane.ERROR_MESSAGE);
               }
            }
            else
            {
               JOptionPane.showMessageDialog(frame,messages.getString("UI1114"),messages.getString("UI1113"),JOptionPane.ERROR_MESSAGE);
            }
         }
         else
         {
            JOptionPane.showMessageDialog(frame,messages.getString("UI1116"),messages.getString("UI1115"),JOptionPane.ERROR_MESSAGE);
         }
      }

      //Trend report
      if(e.getActionCommand().equals("TREND"))
      {
         //Standard or enterprise only
         if((LicenseVerifier.getCertificateField("feature")).equals("STANDARD")|(LicenseVerifier.getCertificateField("feature")).equals("ENTERPRISE"))
         {
            //Only in manual mode
            if(scheduler.getManualMode())
            {
               // The trend window also gets the shared table and is started as its own thread.
               new StandardGui(properties).start();
            }
            else
            {
               JOptionPane.showMessageDialog(frame,messages.getString("UI1114"),messages.getString("UI1113"),JOptionPane.ERROR_MESSAGE);
            }
         }
         else
         {
            //Not licensed for that feature
            JOptionPane.showMessageDialog(frame,messages.getString("UI1116"),messages.getString("UI1115"),JOptionPane.ERROR_MESSAGE);
         }
      }

      //Console
      if(e.getActionCommand().equals("CONSOLE"))
      {
         //Enterprise only
         if((LicenseVerifier.getCertificateField("feature")).equals("ENTERPRISE"))
         {
            // Clicking toggles the console: it is hidden when showing and shown when hidden.
            Console console = (Console)properties.get("console");
            if(console.isVisible())
            {
               console.hide();
            }
            else
            {
               console.show();
            }
         }
         else
         {
            JOptionPane.showMessageDialog(frame,messages.getString("UI1116"),messages.getString("UI1115"),JOptionPane.ERROR_MESSAGE);
         }
      }

      //About
      if(e.getActionCommand().equals("ABOUT"))
      {
         // The three checks are independent; if the feature is none of the three values, edition
         // stays empty and the dialog shows only the other lines.
         if((LicenseVerifier.getCertificateField("feature")).equals("BUNDLE"))
         {
            edition = messages.getString("UI0008");
         }
         if((LicenseVerifier.getCertificateField("feature")).equals("STANDARD"))
         {
            edition = messages.getString("UI0009");
         }
         if((LicenseVerifier.getCertificateField("feature")).equals("ENTERPRISE"))
         {
            edition = messages.getString("UI0010");
         }
         // The message is built as HTML so that the label centres it and breaks it across lines.
         JOptionPane.showMessageDialog
         (
            frame,
            new StringBuffer("<html><center>").
                append(messages.getString("UI0000")).append("<br>").
                append(edition).append(" ").
                append(messages.getString("UI0007")).append("<br><br>").
                append(messages.getString("UI0011")).append("<br><br>").
                append(messages.getString("UI0012")).append("<br>").
                append((String)LicenseVerifier.getCertificateField("licensee")).append("<br><br>").
                append("</center></html>").
                toString()
         );
      }
   }

   /**
    * After the constructor has set ready, this repeats the license check and then sleeps, until
    * running or ready becomes false.
    */
   public final void run()
   {
      running = true;

      while(running && ready)
      {
         //Check validity of license
         LicenseVerifier.verifyCertificate();

         //Sleep 28800×1000ms = 8 hr
         try
         {
            // 28800 * 1000 is 28,800,000 milliseconds, well inside int range. If the sleep is
            // interrupted, the error is logged and the loop checks again at once.
            Thread.sleep(28800*1000);
         }
         catch(Exception ex)
         {
            logger.info("Thread sleep error!");
         }
      }
   }

   private void startConsole()
   {
      //Console
      Console console = new Console((Hashtable)properties);
      // The console runs on its own thread; the same object is then stored under "console" so the
      // CONSOLE button can toggle it.
      Thread consoleRunner = new Thread(console);
      consoleRunner.start();

      //Finally add the console pointer
      properties.put("console", console);
   }

   private void startCollector()
   {
      SyslogListener collector = new SyslogListener(properties);
      Thread collectorRunner = new Thread(collector);
      collectorRunner.start();
      // The process ends with status 1 when the listener reports it is not bound. Otherwise a
      // database writer is registered as its observer, and the listener is published under
      // "collector".
      if(!collector.bound) System.exit(1);
      collector.addObserver(new FirewallEventDbWriter(properties));
      properties.put("collector",collector);
   }

   /**
    * Builds six categories with 7, 6, 4, 3, 5 and 3 leaves, 28 in all. Each leaf label is also a
    * key in "reports" for one empty panel. If two message keys resolve to the same text, the
    * Hashtable keeps a single panel and both leaves select it.
    */
   private void buildReportTree()
   {
      //Initialize table of report panels
      Hashtable reports = new Hashtable();
      properties.put("reports",reports);

      //Panel
      treePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      // The tree column is 210 pixels wide and height - 140 tall, 560 for the default size.
      treePanel.setPreferredSize(new Dimension(210,height - 140));

      //Now define a set of tree nodes here
      DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("FortiGate");//root

      //Real-time array
      String splashArray[] =
      {
          messages.getString("UI3000"),
          messages.getString("UI3021"),
          messages.getString("UI3026"),
          messages.getString("UI3030"),
          messages.getString("UI3035"),
          messages.getString("UI3040"),
          messages.getString("UI3043")
      };

      //Real-time choices
      DefaultMutableTreeNode rtNode = new DefaultMutableTreeNode(messages.getString("UI0001"));
         // The same pattern repeats for each category: one panel per label in "reports", and one
         // child node with the same label, so valueChanged can match a node to its panel by
         // string.
         for(int i = 0 ; i < splashArray.length; i++)
         {
            JPanel reportCanvas = new JPanel();
            reports.put(splashArray[i],reportCanvas);
            rtNode.add(new DefaultMutableTreeNode(splashArray[i]));
         }

      //Log viewer array
      String logArray[] =
      {
          messages.getString("UI4001"),
          messages.getString("UI4004"),
          messages.getString("UI4006"),
          messages.getString("UI4008"),
          messages.getString("UI4010"),
          messages.getString("UI4012")
      };

      //Log viewer choices
      DefaultMutableTreeNode logNode = new DefaultMutableTreeNode(messages.getString("UI0002"));
         for(int i = 0 ; i < logArray.length; i++)
         {
            JPanel reportCanvas = new JPanel();
            reports.put(logArray[i],reportCanvas);
            logNode.add(new DefaultMutableTreeNode(logArray[i]));
         }

      //Trend array
      String trndArray[] =
      {
          messages.getString("UI6001"),
          messages.getString("UI6004"),
          messages.getString("UI6007"),
          messages.getString("UI6009")
      };

      //Trend choices
      DefaultMutableTreeNode trendNode = new DefaultMutableTreeNode(messages.getString("UI0003"));
         for(int i = 0 ; i < trndArray.length; i++)
         {
            JPanel reportCanvas = new JPanel();
            reports.put(trndArray[i],reportCanvas);
            trendNode.add(new DefaultMutableTreeNode(trndArray[i]));
         }

      //Audit array
      String auditArray[] =
      {
          messages.getString("UI7001"),
          messages.getString("UI7006"),
          messages.getString("UI7003")
      };

      //Audit choices
      DefaultMutableTreeNode auditNode = new DefaultMutableTreeNode(messages.getString("UI0004"));
         for(int i = 0 ; i < auditArray.length; i++)
         {
            JPanel reportCanvas = new JPanel();
            reports.put(auditArray[i],reportCanvas);
            auditNode.add(new DefaultMutableTreeNode(auditArray[i]));
         }

      //Network array
      String netArray[] =
      {
          messages.getString("UI8001"),
          messages.getString("UI8006"),
          messages.getString("UI8017"),
          messages.getString("UI8019"),
          messages.getString("UI8008")
      };

      //Network choices
      DefaultMutableTreeNode netNode = new DefaultMutableTreeNode(messages.getString("UI0006"));
         for(int i = 0 ; i < netArray.length; i++)
         {
            JPanel reportCanvas = new JPanel();
            reports.put(netArray[i],reportCanvas);
            netNode.add(new DefaultMutableTreeNode(netArray[i]));
         }

      //Archive array
      String arcArray[] =
      {
          messages.getString("UI5001"),
          messages.getString("UI5003"),
          messages.getString("UI5005")
      };

      //Archive choices
      DefaultMutableTreeNode arcNode = new DefaultMutableTreeNode(messages.getString("UI0005"));
         for(int i = 0 ; i < arcArray.length; i++)
         {
            JPanel reportCanvas = new JPanel();
            reports.put(arcArray[i],reportCanvas);
            arcNode.add(new DefaultMutableTreeNode(arcArray[i]));
         }

      //Top level as root, first level second
      rootNode.add(rtNode);
      rootNode.add(logNode);
      rootNode.add(trendNode);
      rootNode.add(auditNode);
      rootNode.add(netNode);
      rootNode.add(arcNode);

      //Real tree model
      reportTree = new JTree(rootNode);
      reportTree.addTreeSelectionListener(this);

      //Expand tree on startup
      if(((Boolean)properties.get("expandtree")).booleanValue())
      {
         // getRowCount is read again on every pass, so rows revealed by expanding a category are
         // visited too. Leaves add no rows, so the loop ends once every category is open.
         for(int i = 0; i < reportTree.getRowCount(); i++)
         {
            reportTree.expandRow(i);
         }
      }

      //Validate
      reportTree.validate();

      //Scrollpane
      JScrollPane scrollPane = new JScrollPane(reportTree);
      scrollPane.setPreferredSize(new Dimension(200,height - 145));
      treePanel.add(scrollPane);
      treePanel.validate();

      //Panel
      reportPanel = new JPanel();
      reportPanel.setPreferredSize(new Dimension(width - 250, height - 140));

      //Add report to parent
      JPanel reportCanvas;
      // Panels are added in Hashtable order, all hidden and sized width - 260 by height - 145
      // (740x555 by default), so they stack inside reportPanel.
      Enumeration e = reports.keys();
      while(e.hasMoreElements())
      {
         reportCanvas = (JPanel)reports.get((String)e.nextElement());
         reportCanvas.setPreferredSize(new Dimension(width - 260, height - 145));
         reportCanvas.setVisible(false);
         reportPanel.add(reportCanvas);
      }
      ((JPanel)reports.get(messages.getString("UI3000"))).setVisible(true);
      selectedReport = messages.getString("UI3000");
   }

   /**
    * Reads preference.xml from the working directory. A missing file changes nothing; a file that
    * cannot be parsed is logged and also changes nothing, leaving every key to applyDefaults.
    */
   private void loadPreferences()
   {
      //See if any property persistence file is available
      File prefXml = new File("preference.xml");
      if(prefXml.exists())
      {
         //Document
         Document prefDoc    = null;
         SAXBuilder  prefParser = new SAXBuilder();

         //Do not resolve external entities
         prefParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
         prefParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

         //Try to parse
         try
         {
            prefDoc = prefParser.build(prefXml);
         }
         catch(Exception e)
         {
            logger.error("Unable to load preference!");
         }

         //Unreadable file, defaults will be used
         if(prefDoc == null) return;

         //General
         Element prefRoot    = prefDoc.getRootElement();
         Element general     = prefRoot.getChild("general");
         if(general != null)
         {
            // Each setting is optional and is stored only when its element exists. Numbers go
            // through new Integer, which throws NumberFormatException on non-numeric text. new
            // Boolean is true only for "true" in any letter case, so any other text stores false.
            if(general.getChildText("timewindow") != null)
               properties.put("timewindow"   ,new Integer(general.getChildText("timewindow")));
            if(general.getChildText("refresh") != null)
               properties.put("reportRefresh",new Integer(general.getChildText("refresh")));
            if(general.getChildText("top") != null)
               properties.put("reportTop"    ,new Integer(general.getChildText("top")));
            if(general.getChildText("detailmax") != null)
               properties.put("reportDetailMax",new Integer(general.getChildText("detailmax")));
            if(general.getChildText("expandtree") != null)
               properties.put("expandtree",new Boolean(general.getChildText("expandtree")));
            if(general.getChildText("autoupdate") != null)
               properties.put("autoupdate",new Boolean(general.getChildText("autoupdate")));
         }

         //Network
         Element network = prefRoot.getChild("network");
         if(network != null)
         {
            if(network.getChildText("syslog") != null)
               properties.put("syslog",new Integer(network.getChildText("syslog")));
            if(network.getChildText("waitsyslog") != null)
               properties.put("waitsyslog",new Boolean(network.getChildText("waitsyslog")));
            if(network.getChildText("defaultsubnet") != null)
               properties.put("defaultsubnet",network.getChildText("defaultsubnet"));

            //Subnets
            Hashtable subnetTable = new Hashtable();
            Element subnets = network.getChild("subnets");
            Element host;
            List children = subnets.getChildren();
            Iterator i = children.iterator();
            while(i.hasNext())
            {
               host = (Element)i.next();
               subnetTable.put(host.getName(),host.getAttributeValue("CIDR"));
            }
            // Once subnets come from the file, applyDefaults skips its subnet block, so
            // "defaultsubnet" must be set by this point; otherwise the reportNetwork put receives
            // null and throws NullPointerException.
            properties.put("subnets",subnetTable);
            properties.put("reportNetwork", (String)properties.get("defaultsubnet"));
         }

         //DBMS
         Element dbms = prefRoot.getChild("dbms");
         // Connection settings are stored as plain text strings and read back by connectDatabase.
         if(dbms != null)
         {
            if(dbms.getChildText("dbmstype") != null)
               properties.put("dbmstype", dbms.getChildText("dbmstype"));
            if(dbms.getChildText("dbmsip") != null)
               properties.put("dbmsip"  , dbms.getChildText("dbmsip"));
            if(dbms.getChildText("dbname") != null)
               properties.put("dbname"  , dbms.getChildText("dbname"));
            if(dbms.getChildText("dbuser") != null)
               properties.put("dbuser"  , dbms.getChildText("dbuser"));
            if(dbms.getChildText("dbpass") != null)
               properties.put("dbpass"  , dbms.getChildText("dbpass"));
         }

         //Advance
         Element advance = prefRoot.getChild("advance");
         if(advance != null)
         {
            if(advance.getChildText("wap") != null)
               properties.put("wap", advance.getChildText("wap"));
            if(advance.getChildText("emailnotify") != null)
               properties.put("emailnotify", new Boolean(advance.getChildText("emailnotify")));
            if(advance.getChildText("emailsmtp") != null)
               properties.put("emailsmtp", advance.getChildText("emailsmtp"));
            if(advance.getChildText("emailrcpt") != null)
               properties.put("emailrcpt", advance.getChildText("emailrcpt"));
            if(advance.getChildText("emailsched") != null)
               properties.put("emailsched", advance.getChildText("emailsched"));
         }
      }
   }

   /**
    * Fills only keys that are still absent, so values from preference.xml or from the caller's
    * table always win.
    */
   private void applyDefaults()
   {
      //Defaults
      if(!properties.containsKey("dbmstype"))
         properties.put("dbmstype", "hsql");
      if(!properties.containsKey("timewindow"))
         properties.put("timewindow",new Integer(timeWindowDefault));
      if(!properties.containsKey("expandtree"))
         properties.put("expandtree", new Boolean(expandTreeDefault));
      if(!properties.containsKey("autoupdate"))
         properties.put("autoupdate",new Boolean(autoUpdateDefault));
      if(!properties.containsKey("reportTop"))
         properties.put("reportTop",new Integer(reportTopDefault));
      if(!properties.containsKey("reportRefresh"))
         properties.put("reportRefresh",new Integer(reportRefreshDefault));
      if(!properties.containsKey("reportDetailMax"))
         properties.put("reportDetailMax",new Integer(reportDetailMaxDefault));
      if(!properties.containsKey("syslog"))
         properties.put("syslog",new Integer(syslogPortDefault));
      if(!properties.containsKey("waitsyslog"))
         properties.put("waitsyslog",new Boolean(waitSyslogDefault));

      //Subnets
      if(!properties.containsKey("subnets"))
      {
         Hashtable subnetTable = new Hashtable();
         subnetTable.put("ALL"     ,"0.0.0.0/0");
         subnetTable.put("DMZ"     ,dmzSubnet);
         subnetTable.put("INTERNAL",internalSubnet);
         properties.put("subnets",subnetTable);
         properties.put("defaultsubnet", "ALL");
         properties.put("reportNetwork", (String)properties.get("defaultsubnet"));
      }
      // loadPreferences never sets "dmz" or "internal", so these come from the caller's table or
      // from these defaults.
      if(!properties.containsKey("dmz"))
         properties.put("dmz",dmzSubnet);
      if(!properties.containsKey("internal"))
         properties.put("internal",internalSubnet);
      if(!properties.containsKey("wap"))
         properties.put("wap",wapDefault);
      if(!properties.containsKey("emailnotify"))
         properties.put("emailnotify", new Boolean(emailNotifyDefault));
      if(!properties.containsKey("emailsmtp"))
         properties.put("emailsmtp", emailSmtpDefault);
      if(!properties.containsKey("emailrcpt"))
         properties.put("emailrcpt", emailRecipientDefault);
      if(!properties.containsKey("emailsched"))
         properties.put("emailsched", emailSchedDefault);
   }

   /**
    * Tries the configured server database first. Any failure leaves "dbc" unset, and that makes
    * the embedded block at the end run as a fallback, which also rewrites "dbmstype" to "hsql".
    */
   private void connectDatabase()
   {
      //Variables
      String dbmsType = (String)properties.get("dbmstype");
      String host     = (String)properties.get("dbmsip"  );
      String database = (String)properties.get("dbname"  );
      String user     = (String)properties.get("dbuser"  );
      String password = (String)properties.get("dbpass"  );

      //PostgreSQL
      if(dbmsType.equals("postgresql"))
      {
         boolean noError = true;
         Connection dbc = null;

         //Loading driver
         try
         {
            Class.forName("org.postgresql.Driver");
         }
         catch(Exception e)
         {
            logger.error("Load PostgreSQL driver error!");
            noError = false;
         }

         //Connect
         try
         {
            dbc = DriverManager.getConnection
            (
                new StringBuffer("jdbc:postgresql://")
               .append(host).append("/").append(database).append("?")
               .append("user=").append(user).append("&")
               .append("password=").append(password)
               .toString()
            );
         }
         catch(Exception e)
         {
            logger.error("Connect to PostgreSQL error!");
            noError = false;
         }

         //Create a pointer for other thread
         if(noError) properties.put("dbc", dbc);
      }

      //MySQL
      if(dbmsType.equals("mysql"))
      {
         boolean noError = true;
         Connection dbc = null;

         //Loading driver
         try
         {
            Class.forName("com.mysql.jdbc.Driver");
         }
         catch(Exception e)
         {
            logger.error("Load MySQL driver error!");
            noError = false;
         }

         //Connect
         try
         {
            dbc = DriverManager.getConnection
            (
                new StringBuffer("jdbc:mysql://")
               .append(host).append("/").append(database).append("?")
               .append("user=").append(user).append("&")
               .append("password=").append(password)
               .toString()
            );
         }
         catch(Exception e)
         {
            logger.error("Connect to MySQL error!");
            noError = false;
         }

         //Create a pointer for other thread
         if(noError) properties.put("dbc", dbc);
      }

      //HSQL (embedded), also the fallback when no connection was made
      if(dbmsType.equals("hsql")|(!properties.containsKey("dbc")))
      {
         boolean noError = true;
         Connection dbc = null;
         String    duser   = "sa";
         String    dpassword = "CHANGE_ME";
         try
         {
            Class.forName("org.hsqldb.jdbcDriver");
         }
         catch(Exception e)
         {
            logger.error("Load HSQL driver error!");
            noError = false;
         }

         //Connect
         try
         {
            // An embedded file database under db/ relative to the working directory, created on
            // first use.
            dbc = DriverManager.getConnection("jdbc:hsqldb:file:db/safortigate",duser,dpassword);
         }
         catch(Exception e)
         {
            logger.error("Connect to HSQL error!");
            noError = false;
         }

         //Done?
         if(noError)
         {
            // The type is rewritten so that later readers of "dbmstype" see the database actually
            // in use; if the embedded database also fails, the process exits with status 1.
            properties.put("dbmstype", "hsql");
            properties.put("dbc", dbc);
         }
         else
         {
            System.exit(1);
         }
      }
   }
}
