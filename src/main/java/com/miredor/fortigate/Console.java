/*
 * Shows a live table of events polled from an in-memory SQL table, beside a news pane and an alert
 * image read from a jar URL picked by locale. The constructor opens the database, publishing the
 * connection in the shared params table, and builds the window. run must then be started on its
 * own thread. It loops forever: fetch new rows, queue their insertion on the event thread, prune
 * old rows in the database and the table, refresh the news when due and visible, then sleep. The
 * pause button and module checkboxes set flags that the loop reads on each pass.
 */
package com.miredor.fortigate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public final class Console implements Runnable, ActionListener, ItemListener{   
  /**
   * Caps both the table's row count and the span of ids kept in the database.
   */
  int 			     maxRows =1000;
  int			     refreshSeconds =1;
  int			     alertIntervalMinutes =60;
  /**
   * Written from the Swing event thread and the show/hide callers, read by the polling loop.
   */
  boolean		     paused, visible;
  String		     newsUrl; 

  /**
   * Next time the news is due; it starts at construction time, so the first visible pass refreshes
   * at once.
   */
  Calendar	    	     alertTime;
  Hashtable		     params;
  ResourceBundle	     messages;
  Logger		     logger;
  JFrame		     frame;      
  JTable		     eventTable;
  JLabel		     alertLabel;
  JEditorPane		     newsPane;  
  JButton		     pauseButton;  
  JCheckBox		     moduleFilter1, moduleFilter2, moduleFilter3,
                             moduleFilter4, moduleFilter5, moduleFilter6;
  /**
   * Indexed by an event's module column: index 0 has no checkbox and stays false, so module-0
   * events are never shown; indexes 1 to 6 follow moduleFilter1 to moduleFilter6.
   */
  boolean		     moduleEnabled[] ={false, false, true, true,
				       true , true , true};  
  /**
   * Left null when the driver or connection fails; every poll then fails and only logs.
   */
  Connection		     database;

  public Console(Hashtable params){
    this.params =params;
    // params must already hold a ResourceBundle under "i18n" and a FileAppender under "logger".
    this.messages =(ResourceBundle)this.params.get("i18n");
    logger =Logger.getLogger("Console");
    logger.addAppender((FileAppender)this.params.get("logger"));
    paused =false;
    visible =false;
    alertTime =Calendar.getInstance();

    String locale =Locale.getDefault().getLanguage() +"_" +
			Locale.getDefault().getCountry() ;

    // Only these three locales set newsUrl; for any other, it stays null, the URLs built in
    // refreshAlert fail, and only errors are logged.
    if (locale.equals("en_US"))
      newsUrl ="jar:http://news.example/newsfeed/en/today.zip";
    if (locale.equals("zh_TW"))
      newsUrl="jar:http://news.example/newsfeed/cht/today.zip";
    if (locale.equals("zh_CN"))
      newsUrl="jar:http://news.example/newsfeed/chs/today.zip";      

    // Runs after the logger is set up, because initDatabase logs its failures.
    initDatabase();
    buildUi();
  }
  public final void run(){
    // Only grows; rows with a lower or equal id are never fetched again, even after their module
    // is re-enabled. The identity column starts at 0, so the first row has id 0.
    int highestEventId =-1;
    // Positions 5 and 6 use UI0006 then UI0005, the same order as moduleFilter5 and moduleFilter6,
    // so names match their checkboxes.
    String modules[] ={"unknown", this.messages.getString("UI0001"),
			this.messages.getString("UI0002"),
			this.messages.getString("UI0003"),
			this.messages.getString("UI0004"),
			this.messages.getString("UI0006"),
			this.messages.getString("UI0005")};
    // Drops the fractional seconds, so a value ending in 12:30:05.0 is shown ending in 12:30:05;
    // values that do not match are shown as stored.
    Pattern pattern =Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");
    Matcher matcher =null;
    while (true){
      if (!paused)
	try{
	  ResultSet evt;
	  Statement select;
          // Returns only rows newer than the last batch, newest first.
          String query ="select * from event where evt_id > " +highestEventId +" " +
			"order by timestamp desc";
          select =database.createStatement();
		        
          // rows of this batch are inserted below each other, keeping the newest on top
          int insertAt =0;
          for (evt =select.executeQuery(query), matcher =null; evt.next();){
	    // The maximum is taken row by row because the rows come ordered by timestamp, not by id.
	    if (evt.getInt("evt_id") > highestEventId)
	      highestEventId =evt.getInt("evt_id");
	    
	    Vector row =new Vector();

            if ((matcher =pattern.matcher(evt.getString("timestamp"))).matches())
	      row.add(matcher.group(1));
	    else row.add(evt.getString("timestamp"));
	    row.add(modules[evt.getInt("module")]);
	    row.add(IpNetmask.intToIp(evt.getInt("s_ip")));
	    row.add(new Integer(evt.getInt("s_port")));
	    row.add(IpNetmask.intToIp(evt.getInt("t_ip")));
	    row.add(new Integer(evt.getInt("t_port")));
	    row.add(evt.getString("message"));
	    
	    if (moduleEnabled[evt.getInt("module")]){
	      // Copies made final so the anonymous Runnable can capture them. Each visible row takes
	      // the next slot, so the batch stacks at positions 0, 1, 2 above older rows.
	      final Vector shown =row; final int at =insertAt++;
	      // The table model is changed on the event thread, which paints the table.
	      SwingUtilities.invokeLater(new Runnable(){ public void run(){
		((DefaultTableModel)eventTable.getModel()).insertRow(at, shown);}});
	    }
          }
	  select.close();
	  
	  // With maxRows 1000 and highestEventId 1500, ids below 500 are deleted, keeping ids 500 to
	  // 1500.
	  if (highestEventId > maxRows){
            String delete ="delete from event where evt_id < " +
			    (highestEventId -maxRows);
            (select =database.createStatement()).executeUpdate(delete);
            select.close();
          }
	  // Removes from the bottom, where the oldest rows sit, until at most maxRows remain; queued
	  // after this batch's inserts.
	  SwingUtilities.invokeLater(new Runnable(){ public void run(){
	  for (int rowCount =((DefaultTableModel)eventTable.getModel()).getRowCount(); 
	       rowCount > maxRows; rowCount--)
	     ((DefaultTableModel)eventTable.getModel()).removeRow(rowCount -1);}});
        } catch (Exception e){ logger.info("Console events update failed!"); }

      // The news is refreshed only while the window is shown and the due time has passed.
      if (isVisible() & alertTime.before(Calendar.getInstance()))
	refreshAlert();
 
      // The sleep also runs while paused, so the pause flag is rechecked once every
      // refreshSeconds.
      try{ Thread.sleep(refreshSeconds *1000);} catch (Exception e){
	logger.info("Thread sleep error!"); }
    }
  }
  public final boolean isVisible(){return visible;}
  /**
   * Setting visible lets the polling loop refresh the news again.
   */
  public final void show(){
    visible =true;
    frame.pack();
    frame.setVisible(true);
  }
  public final void hide(){
    visible =false;
    frame.pack();
    frame.setVisible(false);    
  }
  /**
   * Reads two entries from the jar at newsUrl, each in its own try block, so one that fails to
   * load does not stop the other. The next refresh falls due alertIntervalMinutes after the
   * previous due time, not after now.
   */
  private void refreshAlert(){
    try{ alertLabel.setIcon(new ImageIcon(new URL(newsUrl +"!/alert.png"))); }
    catch (Exception e){logger.error("Unable to load alert level image!");}
    try{ newsPane.setPage(new URL(newsUrl +"!/news.txt"));}
    catch (Exception e){logger.error("Unable to load news!");}

    alertTime.add(Calendar.MINUTE, alertIntervalMinutes);		  
  }
  private void buildUi(){
    frame =new JFrame("Console");
    frame.setLocation(30, 30);
    // The window's close button does nothing; only hide removes the window.
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    JPanel p =new JPanel();
    p.setPreferredSize(new Dimension(1000, 700));
    alertLabel =new JLabel();
    alertLabel.setPreferredSize(new Dimension(100, 100));
    newsPane =new JEditorPane();
    newsPane.setPreferredSize(new Dimension(850, 100));
    JScrollPane scroll =new JScrollPane(newsPane);
    JToolBar toolbar =new JToolBar();
    toolbar.setPreferredSize(new Dimension(950, 35));
    pauseButton =new JButton();
    pauseButton.setBorderPainted(false);
    pauseButton.setFocusPainted(false);
    pauseButton.addActionListener(this);
    // The button starts with the Play icon and the PAUSE command; actionPerformed swaps the icon
    // and command on each click.
    pauseButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                        "toolbarButtonGraphics/media/Play24.gif")));
    pauseButton.setActionCommand("PAUSE");
    moduleFilter1 =new JCheckBox(messages.getString("UI0001"));
    moduleFilter1.setFocusPainted(false);
    moduleFilter1.addItemListener(this);
    // The listener is already attached, so selecting the box fires itemStateChanged, which writes
    // the same value back.
    moduleFilter1.setSelected(moduleEnabled[1] ?true :false);
    moduleFilter2 =new JCheckBox(messages.getString("UI0002"));
    moduleFilter2.setFocusPainted(false);
    moduleFilter2.addItemListener(this);
    moduleFilter2.setSelected(moduleEnabled[2] ?true :false);
    moduleFilter3 =new JCheckBox(messages.getString("UI0003"));
    moduleFilter3.setFocusPainted(false);
    moduleFilter3.addItemListener(this);
    moduleFilter3.setSelected(moduleEnabled[3] ?true :false);
    moduleFilter4 =new JCheckBox(messages.getString("UI0004"));
    moduleFilter4.setFocusPainted(false);
    moduleFilter4.addItemListener(this);
    moduleFilter4.setSelected(moduleEnabled[4] ?true :false);
    moduleFilter5 =new JCheckBox(messages.getString("UI0006"));
    moduleFilter5.setFocusPainted(false);
    moduleFilter5.addItemListener(this);
    moduleFilter5.setSelected(moduleEnabled[5] ?true :false);
    moduleFilter6 =new JCheckBox(messages.getString("UI0005"));
    moduleFilter6.setFocusPainted(false);
    moduleFilter6.addItemListener(this);
    moduleFilter6.setSelected(moduleEnabled[6] ?true :false);
    // Model cells are read-only, so the table cannot be edited.
    eventTable =new JTable (new DefaultTableModel(){ public final boolean
      isCellEditable(int x, int y){return false;}}){
      public final String getToolTipText (MouseEvent e){
        Point p =e.getPoint();
        // Converted to the model index, and read from the model, so the message tooltip stays on
        // column 6 after columns are dragged.
        int row =rowAtPoint(p), col =columnAtPoint(p); col =convertColumnIndexToModel(col);
	if (col ==6) return (String)getModel().getValueAt(row, col); else return null;
      }
      public final TableCellRenderer getCellRenderer(int row, int column){
        DefaultTableCellRenderer cell =(DefaultTableCellRenderer)super.getCellRenderer(row, column);
	// The renderer is shared across cells, so the background is set on every call: odd rows
	// tinted, even rows in the table's colour.
	cell.setBackground(row % 2 ==1 ?new Color(197, 197, 229) :getBackground());
	boolean alignLeft =false;
	// Time, module, the two addresses and the message align left; the two ports, columns 3 and 5,
	// align right.
	alignLeft |=column ==0;
	alignLeft |=column ==1;
	alignLeft |=column ==2;
	alignLeft |=column ==4;
	alignLeft |=column ==6;
	cell.setHorizontalAlignment(alignLeft ?SwingConstants.LEFT
					      :SwingConstants.RIGHT);
	return cell;
      }
    };

    eventTable.setPreferredScrollableViewportSize(new Dimension(950, 530));
    Vector columns =new Vector();

    columns.add(messages.getString("UI3044"));
    columns.add(messages.getString("UI0016"));
    columns.add(messages.getString("UI3045"));
    columns.add(messages.getString("UI3046"));
    columns.add(messages.getString("UI3047"));
    columns.add(messages.getString("UI3048"));
    columns.add(messages.getString("UI3018"));
    
    ((DefaultTableModel)eventTable.getModel()).setColumnIdentifiers(columns);
    // Widths follow the seven columns in order and sum to 940.
    int colWidth[] ={150, 70, 115, 75, 115, 75, 340};
    for (int i =0; i < colWidth.length; i++)
      eventTable.getColumnModel().getColumn(i).setPreferredWidth(colWidth[i]);
    
    JScrollPane sp =new JScrollPane(eventTable);
    p.add(alertLabel);
    p.add(scroll);
    toolbar.add(pauseButton);
    toolbar.add(moduleFilter1);
    toolbar.add(moduleFilter2);
    toolbar.add(moduleFilter3);
    toolbar.add(moduleFilter4);
    toolbar.add(moduleFilter5);
    toolbar.add(moduleFilter6);
    p.add(toolbar);
    p.add(sp);

    frame.getContentPane().add(p);
    frame.setSize(1010 , 710);
    frame.pack();
  }
  /**
   * Returns 0 when the connection works and the event table is usable, and 1 otherwise.
   */
  private int initDatabase(){
    boolean createDatabase =true;
    try{ Class.forName("org.hsqldb.jdbcDriver");
      // A named in-memory database, so further connections to this URL in the same JVM share its
      // tables.
      database =DriverManager.getConnection("jdbc:hsqldb:mem:console", "sa", "");}
    catch (Exception e){ createDatabase =false; database =null;
      logger.error("Unable to initialize console database!");}
    // The identity column numbers rows automatically; run relies on these ids rising with each
    // insert.
    String event="create table event ("+
	           "   evt_id\t\tidentity,"+
	           "  module\t\tint,"+
		   "  timestamp\tdatetime,"+
		   "  priority\tint,"+
	           "  s_ip\t\tint,"+
	           "  s_port\t\tint,"+
	           "  t_ip\t\tint,"+
	           "  t_port\t\tint,"+
	           "  message\tvarchar(256));";
    try{ 
      Statement sql;
      (sql =database.createStatement()).executeUpdate(event);
    } catch (Exception e){createDatabase =database !=null; 
	// The table may already exist, made by an earlier console in this JVM; the connection
	// still serves then.
	logger.error("Unable to create console table!");
    }
    // Only a usable connection is stored under "condbc" in the shared params table.
    if (createDatabase){
      params.put("condbc", database);
      return (0);
    }
    else return (1);    
  }
  public final void actionPerformed(ActionEvent e){
    // Both checks read the event's command, not the button's, so changing the command to PLAY here
    // does not trigger the second branch in the same click.
    if (e.getActionCommand().equals("PAUSE")){ paused =true;
      pauseButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
			  "toolbarButtonGraphics/media/Pause24.gif")));
      pauseButton.setActionCommand("PLAY");
    }
    if (e.getActionCommand().equals("PLAY")){ paused =false;
      pauseButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
			  "toolbarButtonGraphics/media/Play24.gif")));
      pauseButton.setActionCommand("PAUSE");
    }
  }
  /**
   * Changes apply only to rows fetched after the change.
   */
  public final void itemStateChanged(ItemEvent e){
    ItemSelectable s =e.getItemSelectable();
    if (s ==moduleFilter1)
      moduleEnabled[1] =moduleFilter1.isSelected() ?true :false;
    if (s ==moduleFilter2)
      moduleEnabled[2] =moduleFilter2.isSelected() ?true :false;
    if (s ==moduleFilter3)
      moduleEnabled[3] =moduleFilter3.isSelected() ?true :false;
    if (s ==moduleFilter4)
      moduleEnabled[4] =moduleFilter4.isSelected() ?true :false;
    if (s ==moduleFilter5)
      moduleEnabled[5] =moduleFilter5.isSelected() ?true :false;
    if (s ==moduleFilter6)
      moduleEnabled[6] =moduleFilter6.isSelected() ?true :false;
  }
}
