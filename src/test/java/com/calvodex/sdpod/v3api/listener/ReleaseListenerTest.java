package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReleaseListenerTest {

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void smoke() throws Exception {
        APIRequest add = SDPAPIUtil.invokeAddAPI("release", "/releases", new JSONObject().put("title", "Smoke"), null, false);
        System.out.println("ADD " + add.er.getResultJSON(add.operation));
        assertEquals(1, 2);
    }
}
