/*
 * Runs a background loop that drives six report modules by notifying them as observers and then
 * waiting for them to finish. Other threads steer the loop through volatile flags set by
 * requestUpdate, requestRefresh and requestPdf. In auto mode each iteration writes the report time
 * range into the shared config table, runs a pass, then sleeps up to the refresh interval; in
 * manual mode a pass runs only when a PDF is requested. Every module is built from the same config
 * table, into which the loop writes reportStart, reportStop and, for enterprise PDF runs, pdf.
 */
package com.miredor.fortigate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Observable;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public final class UpdateScheduler extends Observable implements Runnable {
    /**
     * The request flags are set from other threads by the request methods and read by run, hence
     * volatile.
     */
    volatile boolean updateRequested   = false;
    volatile boolean refreshRequested  = false;
    /**
     * Set by every request method to cut the between-pass sleep short.
     */
    volatile boolean wakeRequested;
    volatile boolean pdfRequested      = false;
    /**
     * When true, the next auto pass ends with a dialog showing how long it took.
     */
    boolean showDurationMessage= false;
    volatile boolean running;
    volatile boolean manualMode;

    Hashtable config;
    Hashtable modules;

    Logger logger;
    ResourceBundle messages;

    /**
     * conf must hold i18n, logger, autoupdate and the settings read by run; an autoupdate of true
     * starts in auto mode (manualMode false), false starts in manual mode.
     */
    public UpdateScheduler(Hashtable conf) {
        updateRequested  = false;
        refreshRequested = false;
        showDurationMessage= false;

        // get config data
        config        = conf;
        messages      = (ResourceBundle) config.get("i18n");
        // create logger
        logger = Logger.getLogger("Updater");
        logger.addAppender((FileAppender) config.get("logger"));
        // set the current manual mode
        manualMode  = (Boolean) config.get("autoupdate")? false:true;
        // register update modules
        modules     = new Hashtable();
        modules.put("firewall", new ReportGenerator(config));
        modules.put("ids", new IdsReportBuilder(config));
        modules.put("antivirus", new AntivirusReportBuilder(config));
        modules.put("spam", new SpamReportBuilder(config));
        modules.put("webfilter", new ReportUpdater(config));
        modules.put("system",new SystemReportBuilder(config));

        // Stores the module table in the shared config so it is reachable through config as well.
        config.put("modules",modules);
        // Each module is registered as an observer, so every notifyObservers call reaches all six.
        this.addObserver((ReportGenerator) modules.get("firewall"));
        this.addObserver((IdsReportBuilder) modules.get("ids"));
        this.addObserver((AntivirusReportBuilder) modules.get("antivirus"));
        this.addObserver((SpamReportBuilder) modules.get("spam"));
        this.addObserver((ReportUpdater) modules.get("webfilter"));
        this.addObserver((SystemReportBuilder) modules.get("system"));
    }
    public final void run() {
        running=true;
        long timepoints[]    = new long[2];                // used for controlling starting and ending time stamp
        int topItems;

        // Get parameter values
        topItems=((Integer) config.get("reportTop")).intValue();  // retreive "the top numbers" for report items

        while (running) {
            // switch to manual mode on request
            if (updateRequested) {
                // An update request only switches to manual mode and waits for the pass in
                // progress to finish; it does not start a new pass itself.
                manualMode = true;
                // wait until all observers finish job
                waitForObservers();
                // dump a message box to inform the work is finished
                JOptionPane.showMessageDialog((JFrame) config.get("rootUI"), messages.getString("UI1109"), messages.getString("UI1108"), JOptionPane.INFORMATION_MESSAGE);

                // Cleared only after the dialog, which blocks this thread until the user closes
                // it.
                updateRequested = false;
            }

            // switch back to auto reload mode on request
            if (refreshRequested) {
                manualMode  = false;
                // Makes the first pass after switching back to auto mode report its duration.
                showDurationMessage= true;

                refreshRequested= false;
            }

            // auto reload mode
            if (!manualMode) {
                // compute the report time range from the time window
                int timewindow = ((Integer) config.get("timewindow")).intValue();
                Calendar calendar  = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // start to produce report
                config.put("reportStop", formatter.format(calendar.getTime()));
                // Example: with a timewindow of 24, reportStart is exactly one day before
                // reportStop.
                calendar.add(Calendar.HOUR, -timewindow);
                config.put("reportStart",formatter.format(calendar.getTime()));

                timepoints[0]    = System.currentTimeMillis();
                // setChanged is required first, or notifyObservers calls no observer; the
                // observers' update methods run on this thread.
                this.setChanged();
                this.notifyObservers();
                waitForObservers();
                timepoints[1]    = System.currentTimeMillis();

                // The duration is shown in whole seconds by integer division, so 2500 ms shows as
                // 2.
                if (showDurationMessage) {
                    // dump a message box to inform the update is finished
                    JOptionPane.showMessageDialog((JFrame) config.get("rootUI"),
                        new StringBuffer(String.valueOf(messages.getString("UI1111"))).append(" ").append((long) (timepoints[1] - timepoints[0]) / 1000).append(" ").append(messages.getString("UI1112")).toString(), messages.getString("UI1110"), JOptionPane.INFORMATION_MESSAGE);
                    showDurationMessage = false;
                }

                // A request that arrived during the pass skips the sleep, so the next iteration
                // handles it at once.
                if (updateRequested | refreshRequested | pdfRequested) continue;

                // Clears a wake left over from requests already handled, so it does not end the
                // coming sleep at once.
                wakeRequested = false;
                // Sleeps in one-second steps so wake requests are noticed. For example, a
                // reportRefresh of 5 gives 300 steps, about five minutes, and a request ends the
                // wait within about a second.
                for (int i = 0, refreshInterval=((Integer) config.get("reportRefresh")).intValue()*60; i<refreshInterval; i++ )
                    if (!wakeRequested) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ie) {
                            logger.info("sleep between updating error!");
                        }
                    } else {
                        wakeRequested = false;
                        break;
                    }

                continue;
            }

            // generate PDF files in manual mode
            if (pdfRequested && LicenseVerifier.getCertificateField("feature").equals("STANDARD")|LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE")) {

                // Reached only when pdfRequested is set and the feature is STANDARD or ENTERPRISE,
                // since | binds tighter than && in the condition; only ENTERPRISE gets the dated
                // output folder.
                if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE")) {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");

                    // The folder name is the current date as yyyyMMdd, relative to the working
                    // directory, and mkdir runs only when it does not exist yet.
                    String pdfPath = formatter.format(calendar.getTime());

                    File pdf = new File(pdfPath);
                    if (!pdf.exists()) pdf.mkdir();

                    config.put("pdf",pdfPath);
                }

                timepoints[0]    = System.currentTimeMillis();
                this.setChanged();
                this.notifyObservers();
                waitForObservers();
                timepoints[1]    = System.currentTimeMillis();

                                // dump a message box to inform the update is finished
                JOptionPane.showMessageDialog((JFrame) config.get("rootUI"),
                    new StringBuffer(String.valueOf(messages.getString("UI1111"))).append(" ").append((long) (timepoints[1] - timepoints[0]) / 1000).append(" ").append(
                          messages.getString("UI1112")).toString(), messages.getString("UI1110"), JOptionPane.INFORMATION_MESSAGE);

                // Removing pdf again keeps later passes from seeing it.
                if (LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE")) config.remove("pdf");
                pdfRequested = false;
            }
        }
    }
    public final boolean getManualMode() { return manualMode; }
    public final void requestUpdate() {
        // Switch to manual mode and wake the scheduler
        updateRequested = true;
        // Setting wake as well makes a sleeping loop notice the request within a second.
        wakeRequested=true;
    }
    public final void requestRefresh() {
        // Switch to auto reload mode and wake the scheduler
        refreshRequested= true;
        wakeRequested   = true;
    }
    public final void requestPdf() {
        pdfRequested    = true;
        wakeRequested   = true;
    }
    private void waitForObservers() {
        boolean finish   = false;

        // The check comes before the sleep, so even an idle system module costs one full second
        // before this method returns.
        while (!finish) {
            modules.get("firewall");
            modules.get("ids");
            modules.get("antivirus");
            modules.get("spam");
            modules.get("webfilter");

            // only the system module is polled for completion
            finish = ((SystemReportBuilder) modules.get("system")).isUpdating()?false:true;

            try {
                Thread.sleep(1000);
            } catch (Exception ie) {
                logger.info("sleep error while waiting observers!");
            }
        }
    }
}
