/*
 * Launches and runs the service desk server. main relaunches itself inside <home>/bin unless that
 * is already the working folder, then blocks on the web server. start first runs initialize:
 * settings, conf files, database creation on first use, registrations, then the scheduler, the job
 * queue and the start-up service. Only after that is the localhost connector opened and
 * startupNotification published. A life-cycle listener stops the services and closes the database
 * while the web server stops. Settings come from system properties first, then from the cached
 * servicedesk.properties.
 */
package com.calvodex.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.helpdesk.sla.internal.SLAAuditService;
import com.adventnet.servicedesk.helpdesk.sla.internal.SLAAuditServiceMBean;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.mvc.ActionServlet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * The program's start: reads the settings, opens the database (creating its tables and rows when it
 * is new), registers what the program serves, starts the scheduler, the job queue and the start-up
 * service, and runs the web server on this machine; once it is up, the startupNotification topic is
 * published. When the web server stops, so do the start-up service, the scheduler and the job queue.
 */
public class SDPServer {

    private static Logger logger = Logger.getLogger(SDPServer.class.getName());
    // The database stays open at JVM exit until the stopping services (the template counter flush) are through.
    private static final String DB_OPTIONS = ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER"
            + ";DB_CLOSE_ON_EXIT=FALSE";
    /**
     * Read once from the classpath and cached; filled only by loadSettings.
     */
    private static Properties settings;
    /**
     * Set before startServices runs, so a failure while starting the services is not retried by a
     * later initialize call.
     */
    private static boolean initialized = false;
    private static SLAAuditServiceMBean startupService;
    private static Server webServer;
    /**
     * Once true it stays true. start then refuses to run, and startServices skips starting the
     * start-up service.
     */
    private static boolean shutDown = false;

    public static void main(String[] args) throws Exception {
        // Relative home paths resolve against the current working folder.
        File bin = new File(new File(getSetting("server.home")).getAbsoluteFile(), "bin");
        bin.mkdirs();
        // The child process starts with bin as its working folder, so this check passes there and
        // the child runs the server itself.
        if (!bin.getCanonicalFile().equals(new File("").getCanonicalFile())) {
            System.exit(runIn(bin));
        }
        try {
            // join blocks until the web server stops; only IllegalStateException maps to exit code
            // 1, and other exceptions propagate.
            start().join();
        } catch (IllegalStateException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Runs the program in a new Java process whose working folder is bin, so that the paths the program
     * takes from its working folder (../conf, ../custom) lie under the server root; the settings are
     * handed on. Returns its exit code; when this process stops, so does that one.
     */
    private static int runIn(File bin) throws Exception {
        String classPath = System.getProperty("java.class.path");
        // When the context loader is not a URLClassLoader, the plain java.class.path property is
        // used.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            List<String> paths = new ArrayList<>();
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                paths.add(new File(url.toURI()).getPath());
            }
            classPath = String.join(File.pathSeparator, paths);
        }
        // Set before the loop so that getSetting returns this absolute root if server.home is
        // among the file's keys.
        System.setProperty("server.home", bin.getParent());
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", classPath));
        for (String key : loadSettings().stringPropertyNames()) {
            // Each value comes from getSetting, so system properties given to this process
            // override the file in the child too.
            command.add("-D" + key + "=" + getSetting(key));
        }
        command.add(SDPServer.class.getName());
        Process process = new ProcessBuilder(command).directory(bin).inheritIO().start();
        // The hook ends the child if this process is stopped first.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process.waitFor();
    }

    /** Initializes the program and starts the web server on 127.0.0.1 at the port setting (0 for any free port). */
    public static Server start() throws Exception {
        initialize();
        // Refuses to start once shutDown has been called, including a shutdown triggered while the
        // start-up service was being created.
        if (shutDown) {
            throw new IllegalStateException("The server was shut down at start; see logs/startupfailure.txt under the server root");
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; a missing or non-numeric setting throws
        // NumberFormatException.
        connector.setPort(Integer.parseInt(getSetting("server.port")));
        server.addConnector(connector);
        server.setHandler(createContext());
        server.setStopAtShutdown(true);
        // Stopping the web server, whether through shutDown or JVM exit via setStopAtShutdown,
        // runs stopServices before the server has fully stopped.
        server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStopping(LifeCycle event) {
                stopServices();
            }
        });
        server.start();
        // Assigned only after a successful start, so shutDown called earlier does not stop this
        // server.
        webServer = server;
        Messenger.publish("startupNotification", new Properties());
        // getLocalPort reports the port actually bound, which matters when the setting is 0.
        logger.log(Level.INFO, "Service desk server started on http://127.0.0.1:{0}/", String.valueOf(connector.getLocalPort()));
        return server;
    }

    /** The program's context without the web server: settings, database, registrations. Runs once. */
    public static synchronized void initialize() throws Exception {
        // Later calls return at once, so start can call this even if initialize has already run.
        if (initialized) {
            return;
        }
        File home = new File(getSetting("server.home")).getAbsoluteFile();
        home.mkdirs();
        // The archive run reads its tables from <server root>/conf/SDPArchive.xml, the start-up service its
        // password reset mark from conf/ServerInfo.properties; a new root gets the shipped ones.
        for (String name : new String[] {"SDPArchive.xml", "ServerInfo.properties"}) {
            File conf = new File(home, "conf" + File.separator + name);
            // Only missing files are copied; existing ones are kept. A resource absent from the
            // classpath makes the copy fail.
            if (!conf.exists()) {
                org.apache.commons.io.FileUtils.copyURLToFile(SDPServer.class.getResource("/conf/" + name), conf);
            }
        }
        String url = getSetting("db.url");
        if (url == null || url.isEmpty()) {
            // For a home of /opt/sd this gives jdbc:h2:/opt/sd/db/servicedesk.
            url = "jdbc:h2:" + new File(home, "db" + File.separator + "servicedesk").getPath();
        }
        // A URL that already sets DATABASE_TO_UPPER is used as given, without any of the
        // DB_OPTIONS, including DB_CLOSE_ON_EXIT.
        if (!url.contains("DATABASE_TO_UPPER")) {
            url += DB_OPTIONS;
        }
        RelationalAPI.initialize(url);
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            boolean isNew;
            try (ResultSet tables = con.getMetaData().getTables(null, con.getSchema(), null, new String[] {"TABLE"})) {
                // The database counts as new when the current schema has no tables; a schema with
                // any table skips both scripts.
                isNew = !tables.next();
            }
            if (isNew) {
                logger.log(Level.INFO, "New database: creating the tables and the start-up rows");
                // The schema runs before the data, since the start-up rows need their tables.
                st.execute("RUNSCRIPT FROM 'classpath:/schema.sql' CHARSET 'UTF-8'");
                st.execute("RUNSCRIPT FROM 'classpath:/data.sql' CHARSET 'UTF-8'");
                MetaDataUtil.clear();
            }
        } catch (SQLException e) {
            // Wrapped as IllegalStateException so main logs it and exits with code 1.
            throw new IllegalStateException("The database " + url + " cannot be opened", e);
        }
        ActionServlet.loadMappings();
        com.calvodex.sdpod.v3api.entity.Entity.loadDefinitions("entities.json");
        initialized = true;
        startServices();
    }

    /** The mail folders (mail can be put into the inbox at once), the scheduler, the job queue, then the start-up service (create, then start unless create shut the server down). */
    private static void startServices() throws Exception {
        NotificationFactory.getMailFolder("inbox");
        NotificationFactory.getMailFolder("outbox");
        // The scheduler must be started before the start-up service is created; a missing poll
        // setting throws here.
        Scheduler.getInstance().start(Long.parseLong(getSetting("scheduler.poll.seconds")));
        JobQueue.start();
        startupService = new SLAAuditService();
        startupService.create(DataAccess.constructDataObject());
        // create may set shutDown, in which case the service is created but not started.
        if (!shutDown) {
            startupService.start();
        }
    }

    private static void stopServices() {
        // Stops in order: start-up service, scheduler, job queue, and only then the database, so
        // the services can still write while they stop.
        startupService.stop();
        startupService.destroy();
        Scheduler.getInstance().shutdown();
        JobQueue.stop();
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // Closes the database explicitly, because DB_CLOSE_ON_EXIT=FALSE keeps it open at JVM
            // exit.
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            logger.log(Level.WARNING, "The database could not be closed", e);
        }
    }

    /** Shuts the server down: a running web server stops, and a later start() refuses to start one. */
    public static synchronized void shutDown() throws Exception {
        // The flag is set first, so even with no running web server, a later start() throws.
        shutDown = true;
        if (webServer != null) {
            webServer.stop();
        }
    }

    /** The web application: the servlets by path, with the sign-in on the pages and the API (the webhooks check their calls themselves). */
    private static ServletContextHandler createContext() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // The security filter covers the pages, the API and the notification socket; /integrations
        // has no filter here.
        context.addFilter(SecurityFilter.class, "*.do", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(SecurityFilter.class, "/api/v3/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(SecurityFilter.class, "/notifications", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(ActionServlet.class, "*.do");
        context.addServlet(com.calvodex.sdpod.v3api.V3APIServlet.class, "/api/v3/*");
        context.addServlet(com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet.class, "/notifications");
        context.addServlet(com.calvodex.servicedesk.integrations.AppIntegrationServlet.class, "/integrations/*");
        return context;
    }

    /** A setting: the system property of that name, else servicedesk.properties. */
    public static String getSetting(String key) {
        // A system property wins even when it is empty, since only null falls through to the file.
        String value = System.getProperty(key);
        return value != null ? value : loadSettings().getProperty(key);
    }

    private static synchronized Properties loadSettings() {
        if (settings == null) {
            Properties read = new Properties();
            try (InputStream in = SDPServer.class.getResourceAsStream("/servicedesk.properties")) {
                // A missing resource makes load receive null and throw NullPointerException, which
                // is reported as the file being unreadable.
                read.load(in);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("servicedesk.properties cannot be read", e);
            }
            settings = read;
        }
        return settings;
    }
}
