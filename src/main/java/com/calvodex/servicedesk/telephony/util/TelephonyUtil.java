/*
 * Provides a telephony registration step that makes no network call; it only logs the service name
 * it gets from IntegrationUtil.
 */
package com.calvodex.servicedesk.telephony.util;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The telephony integration. No telephony server can be reached from this program, so registering
 * with it only records the service that would be registered.
 */
public class TelephonyUtil {

    private static Logger logger = Logger.getLogger(TelephonyUtil.class.getName());
    private static TelephonyUtil instance;

    public static synchronized TelephonyUtil getInstance() {
        if (instance == null) {
            instance = new TelephonyUtil();
        }
        return instance;
    }

    public void registerService() throws Exception {
        // Nothing is stored or contacted, so repeated calls only add log lines; an exception can
        // come only from looking up the name.
        logger.log(Level.INFO, "Telephony service {0} enabled; no telephony server to register with",
                IntegrationUtil.getInstance().getTelephonyServiceName());
    }
}
