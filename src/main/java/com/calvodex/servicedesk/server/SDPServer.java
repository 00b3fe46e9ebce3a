package com.calvodex.servicedesk.server;

import com.calvodex.servicedesk.mailutils.MailFetchTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.security.SecurityFilter;
import com.calvodex.servicedesk.mvc.ActionServlet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The program's start: reads the settings, opens the database (creating its tables and rows when it
 * is new), registers what the program serves, and runs the web server on this machine.
 */
public class SDPServer {

    private static Logger logger = Logger.getLogger(SDPServer.class.getName());
    private static final String DB_OPTIONS = ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER";
    private static Properties settings;
    private static boolean initialized = false;

    public static void main(String[] args) throws Exception {
        start().join();
    }

    /** Initializes the program and starts the web server on 127.0.0.1 at the port setting (0 for any free port). */
    public static Server start() throws Exception {
        initialize();
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(getSetting("server.port")));
        server.addConnector(connector);
        server.setHandler(createContext());
        server.start();
        long pollSeconds = Long.parseLong(getSetting("mail.poll.seconds"));
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(SDPServer::fetchMail, pollSeconds, pollSeconds, TimeUnit.SECONDS);
        logger.log(Level.INFO, "Service desk server started on http://127.0.0.1:{0}/", String.valueOf(connector.getLocalPort()));
        return server;
    }

    /** The program's context without the web server: settings, database, registrations. Runs once. */
    public static synchronized void initialize() throws Exception {
        if (initialized) {
            return;
        }
        File home = new File(getSetting("server.home")).getAbsoluteFile();
        home.mkdirs();
        String url = getSetting("db.url");
        if (url == null || url.isEmpty()) {
            url = "jdbc:h2:" + new File(home, "db" + File.separator + "servicedesk").getPath();
        }
        if (!url.contains("DATABASE_TO_UPPER")) {
            url += DB_OPTIONS;
        }
        RelationalAPI.initialize(url);
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            boolean isNew;
            try (ResultSet tables = con.getMetaData().getTables(null, con.getSchema(), null, new String[] {"TABLE"})) {
                isNew = !tables.next();
            }
            if (isNew) {
                logger.log(Level.INFO, "New database: creating the tables and the start-up rows");
                st.execute("RUNSCRIPT FROM 'classpath:/schema.sql' CHARSET 'UTF-8'");
                st.execute("RUNSCRIPT FROM 'classpath:/data.sql' CHARSET 'UTF-8'");
                MetaDataUtil.clear();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("The database " + url + " cannot be opened", e);
        }
        ActionServlet.loadMappings();
        com.calvodex.sdpod.v3api.entity.Entity.loadDefinitions("entities.json");
        initialized = true;
    }

    /** The web application: the sign-in on every path and the servlets by path. */
    private static ServletContextHandler createContext() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(SecurityFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(ActionServlet.class, "*.do");
        context.addServlet(com.calvodex.sdpod.v3api.V3APIServlet.class, "/api/v3/*");
        return context;
    }

    /** The mail fetch: the inbox folder's mails are handled and leave it. */
    private static void fetchMail() {
        try {
            new MailFetchTask().executeTask(null);
        } catch (Exception e) {
            logger.log(Level.WARNING, "The mail fetch failed", e);
        }
    }

    /** A setting: the system property of that name, else servicedesk.properties. */
    public static String getSetting(String key) {
        String value = System.getProperty(key);
        return value != null ? value : loadSettings().getProperty(key);
    }

    private static synchronized Properties loadSettings() {
        if (settings == null) {
            Properties read = new Properties();
            try (InputStream in = SDPServer.class.getResourceAsStream("/servicedesk.properties")) {
                read.load(in);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("servicedesk.properties cannot be read", e);
            }
            settings = read;
        }
        return settings;
    }
}
