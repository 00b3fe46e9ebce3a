/*
 * Sets up the program for the AI tests and offers them small helpers. start() picks an in-memory
 * H2 database and a temporary server home unless db.url is already set, initialises SDPServer and
 * makes the calling thread act as the administrator. startServer() calls start() first and keeps
 * one Jetty server in a static field. The helpers add rows through DataAccess, read one value by
 * JDBC and fake servlet requests with a dynamic proxy.
 */
package com.calvodex.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the program's context once per test run, on an in-memory database, and acts as the seeded
 * administrator. start() without the web server, startServer() with it on a free port. The rows the
 * tests add are written as the program writes them, so cached reads drop.
 */
public final class SDPTestContext {

    /**
     * The seeded administrator's id, which the tests use as requester, verifier and notification
     * recipient.
     */
    public static final long ADMIN_USER_ID = 2L;
    public static final String ADMIN_LOGIN = "administrator";
    public static final String ADMIN_PASSWORD = "Helpdesk-Admin1";
    /**
     * Set once under the class lock by startServer and reused by later calls.
     */
    private static Server server;

    private SDPTestContext() {
    }

    public static synchronized void start() throws Exception {
        // Both properties are set only when db.url is absent, so a db.url given from outside also
        // means server.home must be given; DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive
        // when no connection is open.
        if (System.getProperty("db.url") == null) {
            System.setProperty("db.url", "jdbc:h2:mem:sdptest;DB_CLOSE_DELAY=-1");
            System.setProperty("server.home", Files.createTempDirectory("sdp-home").toString());
        }
        SDPServer.initialize();
        // The user id is thread-local, so it applies only to the thread that called start().
        MDHThreadLocal.setUserId(ADMIN_USER_ID);
    }

    /** The base URL of the running web server, started on first use. */
    public static synchronized String startServer() throws Exception {
        start();
        if (server == null) {
            // Port 0 makes the system pick a free port; the port actually bound is read back from
            // the first connector.
            System.setProperty("server.port", "0");
            server = SDPServer.start();
        }
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Adds a row: column, value, column, value, ... (a null value keeps the column's default); returns it with its generated id. */
    public static Row add(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        // Arguments come in column/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at i + 1, and a null value skips the column.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            if (columnsAndValues[i + 1] != null) {
                row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
        }
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        // The row object added is the one returned, so generated ids such as WORKORDERID can be
        // read from it.
        DataAccess.add(dataObject);
        return row;
    }

    public static String unique(String name) {
        // The nanoTime suffix gives repeated names distinct values within one run.
        return name + " " + System.nanoTime();
    }

    /** The first column of the first row the SQL selects, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** A request with the given parameters, keeping its attributes in the map. */
    public static HttpServletRequest request(Map<String, String> parameters, Map<String, Object> attributes) {
        // The proxy answers only getParameter, setAttribute and getAttribute; any other servlet
        // call throws UnsupportedOperationException. Attributes are written into the caller's map,
        // so the caller can read them afterwards.
        return (HttpServletRequest) Proxy.newProxyInstance(SDPTestContext.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return parameters.get(args[0]);
                        case "setAttribute": return attributes.put((String) args[0], args[1]);
                        case "getAttribute": return attributes.get(args[0]);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
