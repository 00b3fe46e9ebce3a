/*
 * Tests the start-up service by starting it a second time over rows planted to look like an
 * earlier run's leftovers, then checking what that start redid: data fixes, time-zone sync,
 * periodic task schedules, background cleanup and integrations. The @BeforeAll method does all the
 * setup and the single start, so every read-only test depends on that one run. Two tests instead
 * launch the whole server in a child JVM on a fresh temporary home and inspect its files and its
 * H2 database. A local HTTP server serves the instance id that the cloud checks read.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start-up service as the start runs it: the program's context has created and started it once; the
 * rows below are set up as a previous run would have left them, and the service is started again.
 */
class SLAAuditServiceTest {

    /**
     * Holds parameter 0 of each record the telephony logger publishes during the start, so
     * integrationsAtStart can compare the exact list.
     */
    private static final List<String> telephonyLog = new ArrayList<>();
    /**
     * Kept in a static final field so the logger and the handler added to it stay strongly
     * reachable, since java.util.logging holds loggers only weakly.
     */
    private static final Logger telephonyLogger = Logger.getLogger("com.calvodex.servicedesk.telephony.util.TelephonyUtil");
    /**
     * COLUMNALIASESID of the added field; oneTimeDataFixes checks its API name and
     * dropTheAddedField deletes it.
     */
    private static long fieldId;

    @BeforeAll
    static void startAgainOverLeftRows() throws Exception {
        // The context must be running before add and sql, which write through it.
        SDPTestContext.start();
        // A session left ACTIVE; oneTimeDataFixes expects no ACTIVE session after the start.
        add("AaaAccSession", "ACCOUNT_ID", 2L, "STATUS", "ACTIVE");
        // A single-line field with no API name; the start is expected to give it udf_sline_ plus
        // its id, so id 301 becomes udf_sline_301.
        fieldId = (Long) add("ColumnAliases", "TABLENAME", "WorkOrder_Fields", "COLUMNNAME", "UDF_CHAR4", "ALIASNAME", "Room",
                "FIELD_TYPE", "Single Line").get("COLUMNALIASESID");
        // One message that has already expired and, next, one that never does; the background
        // cleanup should remove only the first.
        add("RealTimeMessages", "USERID", 2L, "EXPIRYTIME", 1L);
        add("RealTimeMessages", "USERID", 2L, "EXPIRYTIME", Long.MAX_VALUE);
        // A telephony integration whose configured service name the start is expected to log once.
        add("IntegrationService", "NAME", "Telephony");
        add("GlobalConfig", "CATEGORY", "Telephony", "PARAMETER", "SERVICE_NAME", "PARAMVALUE", "CloudDialer");
        // Undoes what the first start did so the second must redo it: drops the column-handling
        // flag, makes Asia/Kolkata's name stale, removes Europe/Paris, removes the error-log
        // cleanup task input, sets schedule 9119 to status 4, and removes schedule 9109 from all
        // three of its tables.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'Request_UDF_Default_Column_Handling'",
                "UPDATE TimeZoneDefinition SET DISPLAY_NAME = 'Old name', NAME = NULL WHERE TIMEZONE_CODE = 'Asia/Kolkata'",
                "DELETE FROM TimeZoneDefinition WHERE TIMEZONE_CODE = 'Europe/Paris'",
                "DELETE FROM Task_Input WHERE TASK_ID = (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'ErrorlogCleanupTemplate')",
                "UPDATE Task_Input SET ADMIN_STATUS = 4 WHERE SCHEDULE_ID = 9119",
                "DELETE FROM Task_Input WHERE SCHEDULE_ID = 9109", "DELETE FROM Periodic WHERE SCHEDULE_ID = 9109", "DELETE FROM Schedule WHERE SCHEDULE_ID = 9109");
        // Added before the start so records logged during it are captured; it reads parameter 0,
        // so a record without parameters would throw here.
        telephonyLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                telephonyLog.add(String.valueOf(record.getParameters()[0]));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // The second start; every test below except the two child-process ones reads what this
        // call left.
        new SLAAuditService().start();
    }

    @AfterAll
    static void dropTheAddedField() throws Exception {
        // Removed by id, then the table is marked modified, as sql() does for the tables it
        // writes.
        RelationalAPI.getInstance().executeUpdate("DELETE FROM ColumnAliases WHERE COLUMNALIASESID = ?", List.of(fieldId));
        DataAccess.tableModified("ColumnAliases");
    }

    @Test
    void licenceAndInstanceCheckAtCreate() throws Exception {
        // A fresh home, so the child server builds its own database and writes its logs there.
        File home = Files.createTempDirectory("sla-payg").toFile();
        Process process = startServer(home, "-Dcloud.aws.payg=true");
        // Fails if the child is still running after 120 seconds; exit value 1 is the refused
        // start.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertEquals("SERVER SHUTDOWN - AWS Pay-as-you-go license is required, hence server cannot be started.",
                Files.readString(new File(home, "logs/startupfailure.txt").toPath()).trim());
        // Opens the child's H2 database file directly; DATABASE_TO_UPPER=FALSE keeps the
        // mixed-case table names, and a count of 0 shows time-zone sync never ran.
        try (Connection con = DriverManager.getConnection("jdbc:h2:" + home + "/db/servicedesk;DATABASE_TO_UPPER=FALSE", "sa", "");
                ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM TimeZoneDefinition")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1), "a refused service is not started");
        }
    }

    @Test
    void passwordResetMarkUnderTheServerRoot() throws Exception {
        // Listens on a free port whose URL is passed to the child as a system property.
        HttpServer metadata = metadataServer();
        File home = Files.createTempDirectory("sla-aws").toFile();
        Process process = startServer(home, "-Dcloud.aws.instance=true",
                "-Dcloud.metadata.url=http://127.0.0.1:" + metadata.getAddress().getPort() + "/latest/meta-data/instance-id");
        File serverInfo = new File(home, "conf/ServerInfo.properties");
        try {
            // Polls every 200 ms for up to 120 s, since the child writes the mark some time after
            // starting and the file may not exist yet.
            long deadline = System.currentTimeMillis() + 120000;
            while (!(serverInfo.exists() && Files.readString(serverInfo.toPath()).contains("Password.Reset=true")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            // Read again after the loop so a timeout fails here.
            assertTrue(Files.readString(serverInfo.toPath()).contains("Password.Reset=true"));
        } finally {
            // In finally so the child and the local server stop even when the assertion fails;
            // waits up to 30 s for the child to exit.
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
            metadata.stop(0);
        }
    }

    /** SDPServer's main in a new Java process, from the tests' working folder, on the server root home. */
    private static Process startServer(File home, String... settings) throws Exception {
        // Uses the test JVM's own java binary and classpath; server.port=0 lets the child pick a
        // free port.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + home, "-Dserver.port=0"));
        // Appended before the main class name so they become system properties, not program
        // arguments.
        command.addAll(List.of(settings));
        command.add("com.calvodex.servicedesk.server.SDPServer");
        // Standard output and error are merged into out.txt under the home.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    }

    /** A cloud instance metadata service on this machine whose instance id is i-0abc123. */
    private static HttpServer metadataServer() throws Exception {
        // Port 0 binds a free port, read back later through getAddress.
        HttpServer metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metadata.createContext("/latest/meta-data/instance-id", exchange -> {
            // The body ends in a newline, while defaultPasswordChangeOnStartupNotification checks
            // for the password without it.
            byte[] body = "i-0abc123\n".getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, so the response uses a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metadata.start();
        return metadata;
    }

    @Test
    void oneTimeDataFixes() throws Exception {
        assertEquals(0L, value("SELECT COUNT(*) FROM AaaAccSession WHERE STATUS = 'ACTIVE'"));
        assertEquals("udf_sline_" + fieldId, value("SELECT API_NAME FROM ColumnAliases WHERE COLUMNALIASESID = ?", fieldId));
        // Cast to VARCHAR so value returns a String to compare with "true".
        assertEquals("true", value("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'Request_UDF_Default_Column_Handling'"));
    }

    @Test
    void timeZoneSync() throws Exception {
        // The name is rebuilt from the offset, display name and zone code.
        assertEquals("(GMT+05:30) India Standard Time (Asia/Kolkata)", value("SELECT NAME FROM TimeZoneDefinition WHERE TIMEZONE_CODE = 'Asia/Kolkata'"));
        // 3600000 ms is one hour, so the deleted Paris row was created again.
        assertEquals(3600000L, value("SELECT GMT_OFFSET FROM TimeZoneDefinition WHERE TIMEZONE_CODE = 'Europe/Paris'"));
        // A negative half-hour offset must be formatted as -03:30.
        assertEquals(1L, value("SELECT COUNT(*) FROM TimeZoneDefinition WHERE TIMEZONE_CODE = 'America/St_Johns' AND NAME LIKE '(GMT-03:30) %'"));
    }

    @Test
    void periodicTaskRegistration() throws Exception {
        // The deleted input is registered again with schedule 9108 in the CommonActivities pool.
        assertEquals("CommonActivities", value("SELECT i.POOL_NAME FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID"
                + " WHERE t.TASK_NAME = 'ErrorlogCleanupTemplate' AND i.SCHEDULE_ID = 9108"));
        // Exactly one input shows the second start did not add a duplicate.
        assertEquals(1L, value("SELECT COUNT(*) FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = 'SLAEscalationTemplate'"));
        assertEquals(3600, value("SELECT TRANSACTION_TIME FROM Scheduled_Task WHERE SCHEDULE_ID = 9101"));
        assertNotNull(value("SELECT SCHEDULE_TIME FROM Task_Input WHERE SCHEDULE_ID = 9105"));
        // A scheduling failure leaves one ErrorLog row rather than stopping the start.
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE ERRORMODULE = 'Helpdesk' AND MESSAGE = ?",
                "Exception while trying to schedule Site24x7CleanUpSchedule. Site24x7CleanUpScheduleTemplate will not happen in the system."));
    }

    @Test
    void migrationSchedules() throws Exception {
        // The status 4 set before the start is back to 3, still in a single row.
        assertEquals(3, value("SELECT ADMIN_STATUS FROM Task_Input WHERE SCHEDULE_ID = 9119"));
        assertEquals(1L, value("SELECT COUNT(*) FROM Task_Input WHERE SCHEDULE_ID = 9119"));
    }

    @Test
    void backgroundJobsAndThreads() throws Exception {
        // The cleanup runs in the background, so this polls every 100 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (value("SELECT COUNT(*) FROM RealTimeMessages WHERE EXPIRYTIME = 1").equals(1L) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(0L, value("SELECT COUNT(*) FROM RealTimeMessages WHERE EXPIRYTIME = 1"));
        assertEquals(1L, value("SELECT COUNT(*) FROM RealTimeMessages WHERE EXPIRYTIME = ?", Long.MAX_VALUE));
    }

    @Test
    void integrationsAtStart() {
        // Exactly one entry: the configured service name logged once.
        assertEquals(List.of("CloudDialer"), telephonyLog);
    }

    @Test
    void defaultPasswordChangeOnStartupNotification() throws Exception {
        HttpServer metadata = metadataServer();
        // The server root is the parent of the tests' working folder, as in startServer; the file
        // is written with another key to check it is kept.
        File serverInfo = new File(System.getProperty("user.dir"), "../conf/ServerInfo.properties");
        serverInfo.getParentFile().mkdirs();
        Files.writeString(serverInfo.toPath(), "Password.Reset=false\nServer.Name=desk-1\n");
        // Read by the startup listener in this JVM; cleared in finally so later tests run without
        // them.
        System.setProperty("cloud.aws.instance", "true");
        System.setProperty("cloud.metadata.url", "http://127.0.0.1:" + metadata.getAddress().getPort() + "/latest/meta-data/instance-id");
        try {
            // The first notification should set the admin password to the instance id and flip the
            // mark to true.
            Messenger.publish("startupNotification", new Properties());
            assertNotNull(AuthUtil.validateCredentials(SDPTestContext.ADMIN_LOGIN, "i-0abc123"));
            assertTrue(Files.readString(serverInfo.toPath()).contains("Password.Reset=true"));
            assertTrue(Files.readString(serverInfo.toPath()).contains("Server.Name=desk-1"));
            // With the password changed, a second notification must leave it alone.
            AuthUtil.changePasswordForUser(SDPTestContext.ADMIN_LOGIN, "-", null, "Helpdesk-Admin1", "-");
            Messenger.publish("startupNotification", new Properties());
            assertNull(AuthUtil.validateCredentials(SDPTestContext.ADMIN_LOGIN, "i-0abc123"));
        } finally {
            System.clearProperty("cloud.aws.instance");
            System.clearProperty("cloud.metadata.url");
            // Restores the context's admin password so later tests can log in.
            AuthUtil.changePasswordForUser(SDPTestContext.ADMIN_LOGIN, "-", null, SDPTestContext.ADMIN_PASSWORD, "-");
            metadata.stop(0);
        }
    }

    @Test
    void stopFlushesTemplateCounters() throws Exception {
        // Two counts for template 9999, held by the shared counter until a stop flushes them.
        TemplateUsageCounter.getInstance().count(9999L);
        TemplateUsageCounter.getInstance().count(9999L);
        // A fresh instance's stop flushes the shared singleton's counts.
        new SLAAuditService().stop();
        assertEquals(2L, value("SELECT USAGE_COUNT FROM TemplateUsageStatistics WHERE TEMPLATEID = 9999"));
        // No row yet reads as null, taken as 0: null expects 1, 4 expects 5.
        Object before = value("SELECT USAGE_COUNT FROM TemplateUsageStatistics WHERE TEMPLATEID = 1");
        SDPAPIUtil.invokeAddAPI("request", "/requests", new JSONObject().put("subject", "Chair").put("template", new JSONObject().put("id", 1)),
                SDPTestContext.ADMIN_USER_ID, false);
        new SLAAuditService().stop();
        assertEquals((before == null ? 0L : (Long) before) + 1, value("SELECT USAGE_COUNT FROM TemplateUsageStatistics WHERE TEMPLATEID = 1"), "a request added with the template");
    }

    /**
     * Runs all statements on one connection, then marks each of the listed tables modified whether
     * or not a statement touched it.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            for (String statement : statements) {
                st.executeUpdate(statement);
            }
        }
        for (String table : new String[] {"GlobalConfig", "TimeZoneDefinition", "Task_Input", "ColumnAliases", "Schedule", "Periodic"}) {
            DataAccess.tableModified(table);
        }
    }
}
