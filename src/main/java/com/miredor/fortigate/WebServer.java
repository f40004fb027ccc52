package com.miredor.fortigate;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.WebApplicationContext;

/**
 * Implements the HTTP server on the port 8081.<br>
 * <br>
 */
public final class WebServer implements Runnable {
    /**
     * Global registry.<br>
     * All global configurations are stored in this HashTable.<br>
     */
    Hashtable settings;

    /**
     * Logger of this class.<br>
     * The logger is used to trace server startup errors.<br>
     */
    Logger logger;

    /**
     * HTTPServer implementation. Started in the constructor. Mapped URL is /web.
     * 
     * @param settings
     */
    public WebServer(Hashtable settings) {
        this.settings = settings;
        this.logger = Logger.getLogger("WebUI");
        this.logger.addAppender((FileAppender) (this.settings.get("logger")));

        try {
            Server server = new Server();
            // Listens on port 8081 with no host given.
            server.addListener(":8081");
            File checkWar = new File("web.war");
            // The "/web" application is added only when web.war is in the working directory.
            // Otherwise the server starts without it.
            if (checkWar.exists()) {
                WebApplicationContext context = server.addWebApplication("/web", "web.war");
                context.setDefaultsDescriptor(null);
            }
            server.start();
        } catch (Exception ex) {
            // Startup failures are only logged, and the constructor still returns normally.
            this.logger.error("http server startup error!");
        }
    }

    /**
     * Inherited from Runnable; does nothing, the server is started in the
     * constructor.
     */
    public final void run() {
    }
}
