/*
 * Starts the application. It loads the feature configuration and fills one shared session table
 * with the message bundle, root window, catalog, debug level, mail availability and log appender.
 * That table is handed to a monitor started on its own thread, and to a web server thread when the
 * feature is ENTERPRISE.
 */
package com.miredor.fortigate;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

public class Main{
  
    public static void main(String[] args){
        FeatureConfig.load();
        
        ResourceBundle msg =ResourceBundle.getBundle(
		    "com.miredor.fortigate.resource.i18n.languageBundle", Locale.getDefault());
        JFrame rootUI =new JFrame("SA report series for FortiGate");
        // Closing the root window ends the JVM, stopping the monitor and web server threads with
        // it.
        rootUI.addWindowListener(new WindowAdapter(){
            public final void windowClosing(WindowEvent e){System.exit(0);}});
      
        Hashtable session =new Hashtable();
        
        session.put("i18n", msg);
        session.put("rootUI", rootUI);
        session.put("lookup", new PredefinedCatalog());
        session.put("debug", new Integer(0));
    
        // If java mail jar's are present, turn on EMAIL support during startup
        File activationJar =new File("lib/activation.jar");   
        File mailJar =new File("lib/mail.jar");
    
        // Mail support needs both jars, looked up relative to the working directory.
        if (activationJar.exists() & mailJar.exists())
            session.put("javamail", new Boolean(true));
        else session.put("javamail", new Boolean(false));
    
        // If the appender cannot be created, "logger" is left out of the session table.
        try { session.put("logger", new FileAppender(new PatternLayout("%d %c %m%n"), 
		      "fortigate.log")); }
        
        catch (Exception e){ System.out.println("Unable to log to file!"); }
        
        FortigateMonitor monitor =new FortigateMonitor(session);
        (new Thread(monitor)).start();
        
        // The web server gets the same session table as the monitor.
        if ( FeatureConfig.get("feature").equals ( "ENTERPRISE" ) ) {
            WebServer webServer =new WebServer(session);
            (new Thread(webServer)).start();
        }
    }
}
