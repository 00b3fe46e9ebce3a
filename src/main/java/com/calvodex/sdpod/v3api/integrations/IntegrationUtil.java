package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The integration services that the service desk works with (IntegrationService), by display name.
 */
public class IntegrationUtil {

    private static IntegrationUtil integrationUtil = null;

    public static synchronized IntegrationUtil getInstance() {
        if (integrationUtil == null) {
            integrationUtil = new IntegrationUtil();
        }
        return integrationUtil;
    }

    /** The id of the service with that display name, or null when there is none. */
    public Long getIntegrationServiceID(String serviceName) throws DataAccessException {
        Row service = DataAccessUtil.getInstance().get("IntegrationService",
                new Criteria(Column.getColumn("IntegrationService", "NAME"), serviceName, QueryConstants.EQUAL)).getFirstRow("IntegrationService");
        return service == null ? null : service.getLong("SERVICEID");
    }
}
