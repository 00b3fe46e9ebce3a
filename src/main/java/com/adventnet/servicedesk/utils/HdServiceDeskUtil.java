package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHThreadLocal;
import javax.servlet.http.HttpServletRequest;

/**
 * The helpdesk's view of the common answers: the current user (null when none), their type and roles,
 * the system user, the licence and the error log.
 */
public class HdServiceDeskUtil {

    private static HdServiceDeskUtil hdServiceDeskUtil = null;
    private final ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();

    public static synchronized HdServiceDeskUtil getInstance() {
        if (hdServiceDeskUtil == null) {
            hdServiceDeskUtil = new HdServiceDeskUtil();
        }
        return hdServiceDeskUtil;
    }

    /** The user of the current call, or null when no user is set. */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /** The signed-in user of the request: the user the sign-in set for this call. */
    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    public String getUserType() {
        return sdUtil.getUserType();
    }

    public String getUserType(Long userId) {
        return sdUtil.getUserType(userId);
    }

    public String getUserTypeFromCache() {
        return sdUtil.getUserType();
    }

    public boolean isTechnician() {
        return sdUtil.isTechnician();
    }

    public boolean isTechnicianCheck(Long userId) {
        return sdUtil.isTechnicianCheck(userId);
    }

    public boolean isUserContainsRole(String roleName, Long userId) {
        return sdUtil.isUserContainsRole(roleName, userId);
    }

    /** With all true, the user must hold every role; else any one of them. */
    public boolean isUserContainsRole(String[] roleNames, Long userId, boolean all) {
        for (String roleName : roleNames) {
            if (sdUtil.isUserContainsRole(roleName, userId) != all) {
                return !all;
            }
        }
        return all;
    }

    public Long getSystemUser() {
        return sdUtil.getSystemUser();
    }

    /** False for every module: no licence is held. */
    public boolean isModuleEnabled(String module) {
        return sdUtil.isModuleEnabled(module);
    }

    /** Adds an error entry of the module to the system log (ErrorLog). */
    public void populateErrorLog(String module, String message, String cause) throws DataAccessException {
        sdUtil.addLog(module, "", message, cause, "Error", "");
    }

    /** The id of the request status of that name (StatusDefinition), or null when there is none. */
    public Long getStatusID(String statusName) {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        try {
            return (Long) DataAccessUtil.getInstance().get("StatusDefinition", criteria).getFirstValue("StatusDefinition", "STATUSID");
        } catch (DataAccessException e) {
            throw new IllegalStateException("The status " + statusName + " cannot be read", e);
        }
    }

    /** True when the request status (StatusDefinition) counts as pending; false for an unknown one. */
    public boolean getIsPending(Long statusId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL);
        return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("StatusDefinition", criteria).getFirstValue("StatusDefinition", "ISPENDING"));
    }

    /** The user's e-mail address (AaaContactInfo), or null when there is none. */
    public String getUserEMailID(Long userId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
        Object contactId = DataAccessUtil.getInstance().get("AaaUserContactInfo", criteria).getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
        if (contactId == null) {
            return null;
        }
        criteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL);
        return (String) DataAccessUtil.getInstance().get("AaaContactInfo", criteria).getFirstValue("AaaContactInfo", "EMAILID");
    }
}
