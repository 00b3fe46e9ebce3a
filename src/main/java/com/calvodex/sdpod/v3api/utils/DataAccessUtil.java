/*
 * Offers one shared instance of the helpdesk DataAccessUtil's behaviour under the v3 API package.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The v3 API's access to the database: the same reads and writes as the helpdesk's DataAccessUtil.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

    private static DataAccessUtil dataAccessUtil;

    /**
     * Synchronized so that first calls from two threads get the same instance.
     */
    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }
}
