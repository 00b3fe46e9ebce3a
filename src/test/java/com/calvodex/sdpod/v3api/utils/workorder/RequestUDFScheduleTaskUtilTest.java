package com.calvodex.sdpod.v3api.utils.workorder;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.servicedesk.helpdesk.task.RequestConversationMigrationTask;
import com.calvodex.servicedesk.server.SDPServer;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The additional-field migration: a request at a time, in batches as the migration task runs it, and its clean-up. */
class RequestUDFScheduleTaskUtilTest {

    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void batchMigrationMovesEveryPendingRequest() throws Exception {
        long first = addOldRequest("B-1", "Building A");
        long second = addOldRequest("B-2", null);

        RequestUDFScheduleTaskUtil.getInstance().migrateRequestUDF(new RequestConversationMigrationTask());

        assertEquals(0L, value("SELECT COUNT(*) FROM RequestUDFMigration WHERE IS_MIGRATED = FALSE"));
        assertEquals("B-1", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", first));
        assertEquals("B-2", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", second));
        assertNull(value("SELECT UDF_CHAR2 FROM WorkOrder_Fields WHERE WORKORDERID = ?", second));
    }

    @Test
    void migrateOneRequestRecordsAFailure() throws Exception {
        long id = addOldRequest("M-1", "Building B");
        add("WorkOrder_Fields", "WORKORDERID", id, "UDF_CHAR1", "already there");

        RequestUDFScheduleTaskUtil.getInstance().migrateRequest(id);

        assertEquals(Boolean.TRUE, value("SELECT IS_MIGRATED FROM RequestUDFMigration WHERE WORKORDERID = ?", id));
        assertEquals(Boolean.TRUE, value("SELECT IS_ERROR_OCCURRED FROM RequestUDFMigration WHERE WORKORDERID = ?", id));
        assertEquals("already there", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
    }

    @Test
    void pickListValuesGetIdsIgnoringCase() throws Exception {
        RequestUDFScheduleTaskUtil util = RequestUDFScheduleTaskUtil.getInstance();
        String option = SDPTestContext.unique("Annex");

        util.checkAndAddPickListCache(2L, new JSONArray().put("Building A").put(option));

        assertEquals(1L, util.getPickListKeyValue(2L, "BUILDING A"));
        Long added = util.getPickListKeyValue(2L, option.toUpperCase());
        assertEquals(Boolean.TRUE, value("SELECT IS_DELETED FROM Request_UDF_PickListValues WHERE PickListID = ?", added));
        assertNull(util.getPickListKeyValue(3L, option));
    }

    @Test
    void cleanUpDropsTheOldTablesOnceNothingFailed() throws Exception {
        RequestUDFScheduleTaskUtil util = RequestUDFScheduleTaskUtil.getInstance();
        SDQueryExecutor.execUpdate("CREATE TABLE WorkOrder_Multi_Fields_77 (WORKORDERID BIGINT)");
        add("DynamicTables", "TABLENAME", "WorkOrder_Multi_Fields_77", "HELPDESKID", 77L);
        add("TableDetails", "TABLE_NAME", "WorkOrder_Multi_Fields_77");

        assertEquals(new ArrayList<>(), util.dropOldUDFTables(77L, new ArrayList<>()));
        assertNull(MetaDataUtil.getTableDefinitionByName("WorkOrder_Multi_Fields_77"));
        long failed = addOldRequest("C-1", null);
        SDQueryExecutor.execUpdate("UPDATE RequestUDFMigration SET IS_ERROR_OCCURRED = TRUE WHERE WORKORDERID = " + failed);
        try {
            assertNull(util.dropOldUDFTables(1L, new ArrayList<>()));
        } finally {
            SDQueryExecutor.execUpdate("UPDATE RequestUDFMigration SET IS_MIGRATED = TRUE, IS_ERROR_OCCURRED = FALSE WHERE WORKORDERID = " + failed);
        }
    }

    @Test
    void statusQueriesSeePendingAndFailedRequests() throws Exception {
        RequestUDFScheduleTaskUtil util = RequestUDFScheduleTaskUtil.getInstance();
        long pending = addOldRequest("S-1", null);

        assertTrue(util.isAnyErrorOccurred(1L));
        assertFalse(util.isAnyErrorOccurred(4242L));
        assertFalse(util.isMigrationCompletedForAllportals());
        assertFalse(util.getGlobalConfigParam("SystemErrorNotification", "EmailSystemError", 1L));
        util.migrateRequest(pending);
    }

    @Test
    void failureMailNamesTheFailedRequests() throws Exception {
        File outbox = new File(SDPServer.getSetting("server.home"), "mail" + File.separator + "outbox");
        int before = outbox.exists() ? outbox.list().length : 0;

        RequestUDFScheduleTaskUtil.getInstance().notifySystemErrorIfPresent(null, "Default Helpdesk", 1L);

        File[] mails = outbox.listFiles();
        assertEquals(before + 1, mails.length);
        Arrays.sort(mails);
        String mail = Files.readString(mails[mails.length - 1].toPath());
        assertTrue(mail.contains("To: administrator@localhost"));
        assertTrue(mail.contains("Failed Requests count : "));
        assertTrue(mail.contains("Subject: SDP Notification: Alert!, Request UDF & Resource data migration failed"));
    }

    private static long addOldRequest(String assetTag, String location) throws Exception {
        long id = add("WorkOrder", "TITLE", "Old request", "REQUESTERID", ADMIN, "CREATEDBYID", ADMIN, "CREATEDTIME", 1L, "TEMPLATEID", 1L, "HELPDESKID", 1L)
                .getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", id, "STATUSID", 1L);
        add("RequestUDFMigration", "WORKORDERID", id, "TEMPLATEID", 1L);
        add("Request_Additional_Fields_1", "WORKORDERID", id, "UDF_CHAR1", assetTag, "UDF_CHAR2", location);
        return id;
    }
}
