package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The integration services that the service desk works with (IntegrationService), by display name.
 */
public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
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

    /** Whether the integration service of that name is set up (has an IntegrationService row). */
    public boolean isServiceEnabled(String serviceName) throws DataAccessException {
        return getIntegrationServiceID(serviceName) != null;
    }

    /** The telephony vendor (GlobalConfig Telephony/SERVICE_NAME), or null. */
    public String getTelephonyServiceName() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVICE_NAME", "Telephony");
    }

    /** Whether the telephony vendor's library is in the server root's lib folder (lib/avaya.jar). */
    public Boolean isAvayaJarPresent() {
        return new File(SDDataManager.getInstance().getRootDir() + "lib" + File.separator + "avaya.jar").exists();
    }

    /** The directory-management server cannot be reached from this program, so its build number is not read. */
    public void updateADMPBuildNumber() {
        logger.log(Level.INFO, "No directory-management server to read the build number from");
    }
}
