package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request API (entity request on WorkOrderHandler), run as the API calls it. */
class WorkOrderHandlerTest {

    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void readOneRequestMigratesItsAdditionalFields() throws Exception {
        long id = addOldRequest("Old keyboard", "KB-7", "Building A");

        APIRequest get = SDPAPIUtil.invokeGetAPI("request", id, "/requests", ADMIN, false);

        assertEquals(MessageType.SUCCESS, get.er.getFinalStatus());
        assertEquals("Old keyboard", ((JSONObject) get.er.getData()).getString("subject"));
        assertEquals(Boolean.TRUE, value("SELECT IS_MIGRATED FROM RequestUDFMigration WHERE WORKORDERID = ?", id));
        assertEquals("KB-7", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
        assertEquals("1", value("SELECT UDF_CHAR2 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
    }

    /** A request of the old schema: its additional fields in Request_Additional_Fields_1, its migration pending. */
    static long addOldRequest(String subject, String assetTag, String location) throws Exception {
        long id = add("WorkOrder", "TITLE", subject, "REQUESTERID", ADMIN, "CREATEDBYID", ADMIN, "CREATEDTIME", 1L, "TEMPLATEID", 1L, "HELPDESKID", 1L)
                .getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", id, "STATUSID", 1L);
        add("RequestUDFMigration", "WORKORDERID", id, "TEMPLATEID", 1L);
        add("Request_Additional_Fields_1", "WORKORDERID", id, "UDF_CHAR1", assetTag, "UDF_CHAR2", location);
        return id;
    }
}
