package com.calvodex.servicedesk.server;

import com.calvodex.mdh.MDHThreadLocal;
import java.nio.file.Files;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the program's context once per test run, on an in-memory database, and acts as the seeded
 * administrator. start() without the web server, startServer() with it on a free port.
 */
public final class SDPTestContext {

    public static final long ADMIN_USER_ID = 2L;
    public static final String ADMIN_LOGIN = "administrator";
    public static final String ADMIN_PASSWORD = "Helpdesk-Admin1";
    private static Server server;

    private SDPTestContext() {
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty("db.url") == null) {
            System.setProperty("db.url", "jdbc:h2:mem:sdptest;DB_CLOSE_DELAY=-1");
            System.setProperty("server.home", Files.createTempDirectory("sdp-home").toString());
        }
        SDPServer.initialize();
        MDHThreadLocal.setUserId(ADMIN_USER_ID);
    }

    /** The base URL of the running web server, started on first use. */
    public static synchronized String startServer() throws Exception {
        start();
        if (server == null) {
            System.setProperty("server.port", "0");
            server = SDPServer.start();
        }
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
