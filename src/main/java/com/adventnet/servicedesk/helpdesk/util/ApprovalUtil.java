/*
 * Supports approvals on requests, changes and releases. It builds approval beans from servlet
 * input and decides whether an approval action may go ahead, returning error codes otherwise. It
 * builds the queries behind pending-approval lists and maps approval status names to ids through a
 * cached ApprovalStatusDefinition map, which most checks rely on. It also handles mail content,
 * approve/reject button markup, deletion of unresolved org-role approvals and a pending-count
 * cache entry. Many methods build a SelectQueryImpl with joins and criteria, fetch a DataObject
 * and read the first matching values from it. Callers reach the instance methods through
 * getInstance, which keeps one shared static instance.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.CustomMap;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status lookups are static and go through the shared cached map. Everything else is an instance
 * method reached via getInstance, so a subclass returned by getInstance can override them.
 */
public class ApprovalUtil {

    /**
     * Set on the first getInstance call. After that it is returned as is, and ServiceDeskUtil is
     * not asked again for a replacement class.
     */
    private static ApprovalUtil apprUtil                = null;
    private static final Logger LOGGER                   = Logger
            .getLogger(ApprovalUtil.class.getName());
    public static final String  RT_NO_RESTRICTIONS      = "anyone";
    public static final String  RT_SYSUSERS_ONLY        = "sysusers";
    public static final String  RT_SRAPPROVERS_ONLY     = "srapprovers";
    /**
     * APPROVED and DENIED serve two purposes: they are the names passed to getApprStatusId and the
     * names matched in getApprovalStatusDisplayName. They must equal STATUSNAME values exactly,
     * because the reverse lookup compares strings exactly.
     */
    public static final String APPROVED = "Approved";
    public static final String DENIED = "Denied";
    private static final String USER_ID = "user_id";
    private static final String EMAIL_ID = "email_id";
    private static final String ROLE_ID = "role_id";
    private static final String UNRESOLVED_ORG_ROLE = "unresolved_org_role";
    /**
     * Protected so a subclass supplied through ServiceDeskUtil can be built. Other code obtains
     * the object through getInstance.
     */
    protected ApprovalUtil() throws Exception {
        LOGGER.log(Level.FINE, "ApprovalUtil contructor is called");
    }

    /**
     * Prefers whatever ServiceDeskUtil returns for the key "APPROVALUTIL" and casts it to
     * ApprovalUtil. Only when that is null does it build a plain ApprovalUtil, and the result is
     * cached in the static field for all later calls.
     */
    public static ApprovalUtil getInstance() throws Exception {
        if (apprUtil == null) {
            apprUtil = (ApprovalUtil) ServiceDeskUtil
                    .getUtilClassInstance("APPROVALUTIL", null);
            if (apprUtil == null) {
                apprUtil = new ApprovalUtil();
            }
        }
        return apprUtil;
    }

    /**
     * Collects the action, key, approval id, item id, comments and approver from the request, then
     * reads the stored approval row to get the canonical approval id and its level id. The module
     * argument plays no part in building the bean.
     */
    public ApprovalBean getApprovalBeanForUpdateAction(
            HttpServletRequest request, String module) throws Exception {
        ApprovalBean approvalForm = new ApprovalBean();
        String status = request.getParameter("Action");
        String key = request.getParameter("KEY");
        String approvalId = request.getParameter("APPROVALID");
        String itemId = request.getParameter("ITEMID");
        String comments = request.getParameter("COMMENTS");
        String by = request.getParameter("BY");

        // The lowercase approval_id parameter is read only when the uppercase APPROVALID parameter
        // is missing. A request carrying both uses APPROVALID.
        if (approvalId == null
                && request.getParameter("approval_id") != null) {
            approvalId = request.getParameter("approval_id");
        }

        // Request attributes are the last fallback for the id, action, item id and comments.
        // Values set by a forward or include are picked up only when no parameter of that name was
        // sent.
        if (approvalId == null) {
            approvalId = (String) request.getAttribute("APPROVALID");
        }
        if (status == null) {
            status = (String) request.getAttribute("Action");
        }
        if (itemId == null) {
            itemId = (String) request.getAttribute("ITEMID");
        }
        if (comments == null) {
            comments = (String) request.getAttribute("COMMENTS");
        }
        // Only the id and level columns are needed here, so the query stays on ApprovalDetails
        // alone, with no joins.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));

        Criteria crit ;
        // With no approval id found anywhere, the KEY parameter alone identifies the row. A link
        // that carries only a key can therefore still be turned into a bean.
        if(approvalId==null){
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), key,
                QueryConstants.EQUAL);
        } else {
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId,
                QueryConstants.EQUAL);
        }
        sql.setCriteria(crit);
        DataObject approvalDO = DataAccessUtil.getInstance().get(sql);
        // The id put into the bean always comes from the fetched row, converted to a string. A
        // key-only lookup therefore still ends with a numeric id string, for example "1234",
        // rather than null.
        approvalId = approvalDO.getFirstValue("ApprovalDetails", "APPROVALID").toString();

        // The level id is read from the same first row as the approval id, so both values describe
        // the same approval.
        Long approvalLevelId = (Long) approvalDO.getFirstValue("ApprovalDetails", "approval_level_id");
        approvalForm.setApprovalAction(status);
        approvalForm.setApprovalKey(key);
        approvalForm.setApprovalId(approvalId);
        approvalForm.setEntityId(itemId);
        approvalForm.setComment(comments);
        // The key and BY values come only from parameters; unlike the other fields, they have no
        // attribute fallback.
        approvalForm.setApprovedBy(by);
        approvalForm.setApprovalLevelId(approvalLevelId);
        return approvalForm;
    }

    /**
     * Passes isFromAPI=false and null comments, so the login-required check in the full version
     * applies to these callers.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId,
            Long approverId, String approvalKey) throws Exception {
        return validateRequestApproval(approvalId, associatedEntityId, approverId, approvalKey, false,
                null);
    }

    /**
     * Returns an empty map when the approval may be acted on. Otherwise it returns an "errorcode"
     * entry, plus sometimes "status" and "associatedentity". The checks run in a fixed order, and
     * the first one that fails decides the result. The order is: the row exists, the approver
     * matches, the approval has been sent, the login rule (skipped for API calls), the request is
     * a parent, the request is not finished, the level is still pending, the approval is not
     * already decided, and the request is not cancelled or otherwise non-pending.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId,
            Long approverId, String approvalKey, boolean isFromAPI, String comments) throws Exception {
        final String STATUS = "status";
        String ERROR_CODE = "errorcode";

        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        // Every join is an inner join. If the level, work order or its states row is missing, no
        // ApprovalDetails table comes back and the result is error 60001.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        sql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" },
                new String[] { "approval_level_id" }, Join.INNER_JOIN));
        sql.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[] { "EntityID" },
                new String[] { "WORKORDERID" }, Join.INNER_JOIN));
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
                new String[] { "WORKORDERID" }, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));//Request status
        Criteria cr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), associatedEntityId,
                QueryConstants.EQUAL);
        // Deleted approval rows never match, so validating a deleted approval also ends in 60001.
        cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false,
                QueryConstants.EQUAL));
        // When an approval id is given it takes precedence and the key is ignored. The key
        // criterion is added only when the id is null.
        if(approvalId != null){
            cr = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId,
                QueryConstants.EQUAL).and(cr);
        } else {
            /** If its non login approval then using approval keys **/
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"),
                    approvalKey, QueryConstants.EQUAL));
        }
        sql.setCriteria(cr);

        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
        if (apprDetDO.containsTable("ApprovalDetails")) {
            Long approvalStatusId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
            Long actualApprover = (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");
            // Holds either the single stored approver id or, when none is stored, every user id
            // that ServiceDeskUtil maps to the approval's email. It can end up empty when the
            // email resolves to nobody.
            ArrayList actualApproversList = new ArrayList();
            String email = (String) apprDetDO.getFirstValue("ApprovalDetails", "EMAIL");

            //If approver id is null then User has not registered yet or not exists in directory
            if (actualApprover == null) {
                Set emailset = new HashSet();
                emailset.add(email);
                // The keys of the returned map are what get added as candidate approver ids, so
                // the lookup is expected to be keyed by user id.
                HashMap useridMap = ServiceDeskUtil.getInstance().getUserIDforEmailIDList(emailset);
                if (useridMap != null && !useridMap.isEmpty()) {
                    actualApproversList.addAll(useridMap.keySet());
                }
            } else {
                actualApproversList.add(actualApprover);
            }

            // A null approverId skips the approver comparison entirely. validateApprovalDetails
            // relies on this when it passes null for request approvals.
            if (approverId != null && !actualApproversList.contains(approverId)) {
                //Current approver is not wated approver for the approval
                validationResult.put(ERROR_CODE, 60002);//NO i18N
            } else if (getApprStatusId("To Be Sent").equals(approvalStatusId)) {
                //Approval request is not yet sent to user
                validationResult.put(ERROR_CODE, 60000);//NO i18N
            } else if(!isFromAPI) {
                // Boolean.valueOf treats any value other than "true" (case-insensitive) as false,
                // including a missing config value. In that case no login restriction applies.
                boolean login_required = Boolean
                        .valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue(
                                                                                     "RequiresLogin",
                                                                                     "ApprovalAction"));

                // Under the login rule, an empty approver list always fails with 60012, and a
                // logged-in user outside the list also fails. When no user is logged in (null id),
                // this check passes.
                if (login_required) {
                    Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                    if (actualApproversList.isEmpty()) {
                        //Approver is not registred so its impossible to allow access through login(as permission will not be assigned).
                        validationResult.put(ERROR_CODE, 60012);
                    } else if (loggedInUserId != null && !actualApproversList.contains(loggedInUserId)) {
                        //Allow access through login only if logged in user is the approver.
                        validationResult.put(ERROR_CODE, 60012);
                    }
                }
            }

            // The status checks below run only when nothing has failed so far, and each branch
            // writes at most one error code.
            if(validationResult.isEmpty()) {
                // Non-parent work orders are rejected with 60010 before any status is examined.
                boolean isParent = ((Boolean) apprDetDO.getFirstValue("WorkOrder", "ISPARENT"))
                        .booleanValue();
                if(!isParent){
                    validationResult.put(ERROR_CODE, 60010);
                } else {
                    Long approveStatus = getApprStatusId("Approved");
                    Long rejectStatus = getApprStatusId("Denied");
                    //approval status of the request
                    Long woApprStatusId = (Long) apprDetDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
                    boolean isCatalog = ((Boolean) apprDetDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"))
                            .booleanValue();
                    Long approvalLevelId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "approval_level_id");
                    // The level status comes from RequestMLAUtil rather than from this query. It
                    // describes the whole approval level, not this single approval.
                    Long approvalLevelStatusId = RequestMLAUtil.getInstance().getLevelStatusId(
                                                                                               approvalLevelId);
                    Long requestStatus = (Long) apprDetDO.getFirstValue("WorkOrderStates", "STATUSID");
                    // The request-wide status is checked first, so a finished request reports
                    // 60005 even when this particular approval is still pending. For example, if
                    // APPR_STATUSID equals the Approved id, the result is errorcode 60005,
                    // associatedentity "Request" and status "Approved".
                    if(approveStatus.equals(woApprStatusId)){
                        validationResult.put(ERROR_CODE, 60005);
                        validationResult.put("associatedentity", "Request");
                        validationResult.put(STATUS, "Approved");
                    } else if(rejectStatus.equals(woApprStatusId)){
                        validationResult.put(ERROR_CODE, 60005);
                        validationResult.put("associatedentity", "Request");
                        validationResult.put(STATUS, "Rejected");
                    } else if(!RequestMLAUtil.getInstance().isStatusTypePending(approvalLevelStatusId)){
                        validationResult.put(ERROR_CODE, 60004);
                        validationResult.put(STATUS, "Approved");
                    } else if(approveStatus.equals(approvalStatusId)){
                        validationResult.put(ERROR_CODE, 60003);
                        validationResult.put(STATUS, "Approved");
                    } else if(rejectStatus.equals(approvalStatusId)){
                        validationResult.put(ERROR_CODE, 60003);
                        validationResult.put(STATUS, "Rejected");
                    } else if(requestStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))){
                        validationResult.put(ERROR_CODE, 70003);
                        validationResult.put(STATUS, "RequestCancelled");
                    } else if (!this.showAllPendingApproval() && !HdServiceDeskUtil.getInstance()
                            .getIsPending(requestStatus)) {
                        validationResult.put(ERROR_CODE, 70003);
                        validationResult.put(STATUS, "RequestCancelled");
                    }
                }
            }
        } else {
            //Approval Details: approval id not found
            validationResult.put(ERROR_CODE, 60001);//NO i18N
        }
        // Every failing validation is logged at SEVERE together with the map, so expected
        // rejections also show up in the log.
        if (validationResult.size() > 0) {
            LOGGER.log(Level.SEVERE,
                    "ApprovalUtil :: validateRequestApproval ==> validationResult : {0}",
                    validationResult);
        }
        return validationResult;
    }

    /**
     * Validates a change approval when moduleName is "change"; any other value switches every
     * table to the release side. moduleName must be non-null, since it is compared with equals.
     * The result is an empty map on success, or a single errorcode chosen in this order: entity
     * trashed, not yet sent, already decided, approver mismatch.
     */
    public HashMap<String, Object> validateChangeReleaseApproval(Long approvalId,
            Long associatedEntityId,
            Long approverId,
            String nonLoginKey,
            String moduleName) throws Exception {
        AccessTheChange.getInstance();
        String ERROR_CODE = "errorcode";

        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

        Criteria cri = null;
        // The change and release branches build the same query shape: the approval joins to its
        // level mapping, which joins to the entity on EntityID. The criterion restricts results to
        // the given entity id.
        if(moduleName.equals("change")) {
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "DELETEDTIME"));
            sql.addJoin(new Join("ApprovalDetails", "Change_ApprovalLevel",
                    new String[] {"approval_level_id"}, new String[] {"LevelID"} ,Join.INNER_JOIN));
            sql.addJoin(new Join("Change_ApprovalLevel", "ChangeDetails",
                    new String[] {"EntityID"}, new String[] {"CHANGEID"} ,Join.INNER_JOIN));
            cri =   new Criteria(
                    Column.getColumn("ChangeDetails","CHANGEID"),
                    associatedEntityId,
                    QueryConstants.EQUAL);
        } else {
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "DELETEDTIME"));
            sql.addJoin(new Join("ApprovalDetails", "ReleaseApprovalLevel",
                    new String[] {"approval_level_id"}, new String[] {"LevelID"} ,Join.INNER_JOIN));
            sql.addJoin(new Join("ReleaseApprovalLevel", "ReleaseDetails",
                    new String[] {"EntityID"}, new String[] {"RELEASEID"} ,Join.INNER_JOIN));
            cri =   new Criteria(
                    Column.getColumn("ReleaseDetails","RELEASEID"),
                    associatedEntityId,
                    QueryConstants.EQUAL);
        }

        // Uses the approval id when given; otherwise it uses the non-login key, so key-only links
        // resolve the same way as on the request side.
        if(approvalId != null){
            cri = cri.and(new Criteria(
                    Column.getColumn("ApprovalDetails","APPROVALID"),
                    approvalId,
                    QueryConstants.EQUAL));
        } else {
            /** If its non logged approval then using approval keys **/
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVAL_KEY"), nonLoginKey, QueryConstants.EQUAL));
        }
        sql.setCriteria(cri);

        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
        Long approvalStatusId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
        Long actualApprover = (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");

        // A non-null DELETEDTIME on the change or release counts as trashed. This wins over every
        // other check, yielding 4016.
        boolean isTrashed = moduleName.equals("change") ? apprDetDO.getFirstValue("ChangeDetails",
                "DELETEDTIME") != null : apprDetDO.getFirstValue("ReleaseDetails", "DELETEDTIME") != null;
        if(isTrashed) {
            validationResult.put(ERROR_CODE, 4016);
        } else if (getApprStatusId("To Be Sent").equals(approvalStatusId)) {
            //Approval request is not yet sent to user
            validationResult.put(ERROR_CODE, 60000);
        } else if (getApprStatusId(APPROVED).equals(approvalStatusId)
                || getApprStatusId(DENIED).equals(approvalStatusId)) {
            //Approval has been already Approved or rejected
            validationResult.put(ERROR_CODE, 60003);
        } else if (!actualApprover.equals(approverId)) {
            //Current approver is not wated approver for the approval
            validationResult.put(ERROR_CODE, 60002);
        }
        if (validationResult.size() > 0) {
            LOGGER.log(Level.SEVERE,
                    "ApprovalUtil :: validateChangeReleaseApproval ==> validationResult : {0}",
                    validationResult);
        }
        return validationResult;
    }

    /**
     * Looks the id up in the cached id-to-name map. Ids not in the map, including null, return
     * defaultValue unchanged.
     */
    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {
        HashMap statusMap = getApprStatusMap();
        if (statusMap.containsKey(statusId)) {
            return (String) statusMap.get(statusId);
        } else {
            return defaultValue;
        }
    }

    /**
     * Reverse lookup by scanning the cached map's keys. The name match is exact and
     * case-sensitive, and an unknown name returns null. If two ids shared a name, whichever the
     * HashMap iterates first would be returned.
     */
    public static Long getApprStatusId(String apprStatusName) throws Exception {
        HashMap statusMap = getApprStatusMap();
        // containsValue lets unknown names return null without entering the key loop.
        if (statusMap.containsValue(apprStatusName)) {
            Set keySet = statusMap.keySet();
            Iterator it = keySet.iterator();
            while (it.hasNext()) {
                Long key = (Long) it.next();
                // Values are compared through toString, so the cached value must render exactly as
                // the status name.
                if(statusMap.get(key).toString().equals(apprStatusName)){
                    return key;
                }
            }
        }
        return null;
    }

    //Caching appr statusname
    public static HashMap getApprStatusMap() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames,
                true);
        if (statusMap == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);

            Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Keys are whatever row.get returns for STATUSID. getApprStatusId casts them to
                // Long, so that column has to come back as Long.
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        return statusMap;
    }

    /**
     * Delegates to MultiLevelApprovalUtil. Any exception is logged and turned into false, so
     * callers fall back to the stricter filtering that keeps only pending requests.
     */
    public boolean showAllPendingApproval() {
        try {
            return MultiLevelApprovalUtil.getInstance().showAllPendingApproval();
        } catch (Exception xion) {
            LOGGER.log(Level.SEVERE, "Exception while getting showAllPendingApproval ", xion);
            return false;
        }
    }

    /**
     * Runs the full pending-request query, then filters the rows in memory. A row is kept only
     * when the request's approval status is pending, its level is the request's current level, and
     * that level's status is pending. Each kept row becomes a map of approval, request and
     * requester fields. The result is an empty list when nothing qualifies, and null when anything
     * throws.
     */
    public ArrayList<HashMap<String, Object>> getPendingServiceRequestApprovals(Long userId) {
        try {
            ArrayList<HashMap<String, Object>> approvals = new ArrayList<>();
            DataObject requestApprovalsDO = DataAccessUtil.getInstance().get(getPendingServiceRequestSql(userId));
            Iterator<Row> apprDetItr = requestApprovalsDO.getRows("ApprovalDetails");
            while (apprDetItr.hasNext()) {
                Row apprDetRow = apprDetItr.next();
                Long approvalLevelId = apprDetRow.getLong("approval_level_id");

                Criteria approvalLevelCrit = new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL);
                // getRow with a criterion picks the matching row out of the already fetched
                // DataObject; no further database query runs here.
                Row approvalLevelRow = requestApprovalsDO.getRow("ApprovalLevel", approvalLevelCrit);
                Long approvalLevelStatus = approvalLevelRow.getLong("status_id");

                Criteria requestApprovalLevelCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), approvalLevelId, QueryConstants.EQUAL);
                Row requestApprovalLevelRow = requestApprovalsDO.getRow("Request_ApprovalLevel", requestApprovalLevelCrit);
                Long woId = requestApprovalLevelRow.getLong("EntityID");

                Criteria wosCr = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Row wosRow = requestApprovalsDO.getRow("WorkOrderStates", wosCr);
                Long woApprStatusId = (Long) wosRow.get("APPR_STATUSID");

                // The current level is looked up once per approval row, so the cost grows with the
                // number of pending approvals returned.
                Long currentLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(woId, "request", null, "approval_level");
                // The query already limits levels and approvals to pending statuses. This step
                // adds the request-wide status check and the current-level match, which drops
                // pending approvals on levels that are not active yet.
                if (RequestMLAUtil.getInstance().isStatusTypePending(woApprStatusId)
                        && approvalLevelId.equals(currentLevelId)
                        && RequestMLAUtil.getInstance().isStatusTypePending(approvalLevelStatus)) {
                    Criteria woCr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
                    Row woRow = requestApprovalsDO.getRow("WorkOrder", woCr);

                    Criteria userCr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), woRow.get("REQUESTERID"), QueryConstants.EQUAL);
                    Row userRow = requestApprovalsDO.getRow("AaaUser", userCr);

                    // Only whether a clarification row exists matters; it becomes the
                    // clarifications_raised boolean.
                    Row clarificationRow = requestApprovalsDO.getRow("ApprovalClarification", apprDetRow);//null if there are no clarifications yet
                    HashMap<String, Object> approvalDetails = new HashMap<>();

                    approvalDetails.put("id", apprDetRow.get("APPROVALID"));
                    approvalDetails.put("key", apprDetRow.get("APPROVAL_KEY"));
                    approvalDetails.put("statusId", apprDetRow.get("STATUSID"));
                    approvalDetails.put("approverId", apprDetRow.get("APPROVERID"));
                    approvalDetails.put("approverEmail", apprDetRow.get("EMAIL"));
                    approvalDetails.put("approvalStage", approvalLevelId);
                    approvalDetails.put("actionTakenOn", apprDetRow.get("ACTION_DATE"));
                    approvalDetails.put("comments", apprDetRow.get("COMMENTS"));
                    approvalDetails.put("sentOn", apprDetRow.get("sent_time"));
                    approvalDetails.put("workorderId", woRow.get("WORKORDERID"));
                    approvalDetails.put("workorderTitle", woRow.get("TITLE"));
                    approvalDetails.put("requesterId", woRow.get("REQUESTERID"));
                    approvalDetails.put("clarifications_raised", clarificationRow != null);

                    // The cost is included only when it is positive. A null or 0.0 TOTAL_COST
                    // leaves totalCost out of the map entirely.
                    Double cost = (Double) woRow.get("TOTAL_COST");
                    if (cost != null && cost > 0) {
                        // Technicians always see the cost. Other users see it unless the
                        // ServiceCost/UserTypesToView config equals "None".
                        if (ServiceDeskUtil.getInstance().isTechnician()) {
                            approvalDetails.put("totalCost", cost);
                        } else {
                            String usersTypeAllowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
                            if (!"None".equals(usersTypeAllowed)) {
                                approvalDetails.put("totalCost", cost);
                            }
                        }
                    }
                    // Only FIRST_NAME is used for requesterName.
                    approvalDetails.put("requesterName", userRow.get("FIRST_NAME"));
                    approvalDetails.put("portalid", woRow.get("HELPDESKID"));
                    approvals.add(approvalDetails);
                }
            }
            return approvals;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception getting pending Service approvals for user id:{0}", userId);
            LOGGER.log(Level.SEVERE, "Error trace:", e);
        }
        return null;
    }

    /**
     * Non-reminder form: selects all ApprovalDetails and ApprovalClarification columns plus the
     * extra WorkOrder fields that getPendingServiceRequestApprovals reads.
     */
    public SelectQuery getPendingServiceRequestSql(Long userId) throws Exception {
        return getPendingServiceRequestSql(userId, false);
    }

    /**
     * Builds, but does not run, the query for pending request approvals. fromReminder=true drops
     * the clarification join and selects only the id, level, sent time and approver columns of
     * ApprovalDetails. The same filters apply in both forms.
     */
    public SelectQuery getPendingServiceRequestSql(Long userId, boolean fromReminder) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));
        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));
        // These joins are left joins, but the WHERE criteria compare the joined columns to
        // concrete values. Rows with no matching level, states or status definition therefore
        // still drop out.
        Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, Join.LEFT_JOIN);
        sq.addJoin(approvalLevelJoin);
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        // Level filter: the level is not deleted and its status is Pending Approval or Pending
        // Clarification. It is kept in c and combined with the other criteria further down.
        Criteria c = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL);
        Criteria apprLvlStsCrit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL);
        apprLvlStsCrit = apprLvlStsCrit.or(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), getApprStatusId("Pending Clarification"), QueryConstants.EQUAL));
        c = c.and(apprLvlStsCrit);
        Join jj1 = new Join("Request_ApprovalLevel", "WorkOrder", new String[]{"EntityID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sq.addJoin(jj1);
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        Join jj2 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sq.addJoin(jj2);
        Join jj3 = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN);
        sq.addJoin(jj3);
        // The inner join to ApprovalDetails drops levels that have no approval rows.
        Join j = new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, Join.INNER_JOIN);
        sq.addJoin(j);
        if (!fromReminder) {
            Join approvalClarifJoin = new Join("ApprovalDetails", "ApprovalClarification", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN);
            sq.addJoin(approvalClarifJoin);

            sq.addSelectColumn(Column.getColumn("ApprovalClarification", "*"));
            sq.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));
            sq.addSelectColumn(Column.getColumn("ApprovalLevel", "status_id"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "TOTAL_COST"));
        } else {
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        }
        // The inner join to HelpDeskDetails lets the later criterion exclude work orders whose
        // portal has the Retired status.
        sq.addJoin(new Join("WorkOrder", "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID"));
        // The individual approval must also be Pending Approval or Pending Clarification,
        // mirroring the level filter.
        Criteria apprStsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL);
        apprStsCrit = apprStsCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Clarification"), QueryConstants.EQUAL));
        c = c.and(apprStsCrit);
        // A null userId returns pending approvals for every approver and skips the AaaUser join
        // and columns. Only a non-null userId restricts APPROVERID and brings in the requester's
        // name.
        if (userId != null) {
            Join j2 = new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

            Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
            c = c.and(c1);
        }

        Criteria c2 = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL);
        c = c.and(c2);

        // The status-definition criteria are built every time but added only when show-all-pending
        // is off. Only then must the request's status be a non-deleted pending one.
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),
                true, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"),
                false, QueryConstants.EQUAL));
        if (!showAllPendingApproval()) {
            c = c.and(criteria);
        }
        // Only parent work orders qualify, matching the ISPARENT rule in validateRequestApproval.
        c = c.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), MDHSettings.getInstance().getPortalStatusId("Retired"), QueryConstants.NOT_EQUAL));
        sq.setCriteria(c);
        LOGGER.log(Level.FINE, "Criteria to fetch the pending request {0}", c);
        return sq;

    }

    /**
     * Fetches the full-column change query for one approver, or for all approvers when userId is
     * null.
     */
    public DataObject getPendingChangeRequestApprovals(Long userId) throws Exception {
        return DataAccessUtil.getInstance().get(this.getPendingChangeSql(userId, false));
    }

    /**
     * Builds the pending change-approval query. Levels and approvals must both be in Pending
     * Approval, with no clarification state as the request query allows. The ChangeDetails join
     * matches both EntityID and StageID against CHANGEID and WFSTAGEID, so only levels of the
     * change's current workflow stage appear.
     */
    public SelectQuery getPendingChangeSql(Long userId, boolean fromReminder) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, Join.INNER_JOIN));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
        // Without a userId, approvals of every approver are returned.
        if (userId != null) {
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL));
        }
        sql.addJoin(new Join("Change_ApprovalLevel", "ChangeDetails", new String[]{"EntityID", "StageID"}, new String[]{"CHANGEID", "WFSTAGEID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "HELPDESKID"));

        // The reminder form selects only the approval id, level, sent time and approver. The full
        // form adds the change description, stage fields and the initiator's name through a left
        // join, so changes without an initiator row still appear.
        if (!fromReminder) {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "DELETEDTIME"));
            sql.addJoin(new Join("ChangeDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        } else {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        }

        // With show-all-pending off, changes whose workflow status is Completed or Canceled in the
        // Close stage are excluded. Both ids are looked up through ChangeAdminUtil.
        if (!this.showAllPendingApproval()) {

            Long compSgId = ChangeAdminUtil.getInstance().getStageId("Close");
            Long compStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Completed");
            Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Canceled");

            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compStId, QueryConstants.NOT_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), cnclStId, QueryConstants.NOT_EQUAL));

            ArrayList sgList = new ArrayList(3);

            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTAGEID"), sgList.toArray(), QueryConstants.NOT_IN));
        }
        // Trashed changes, those with a non-null DELETEDTIME, are excluded whether or not
        // show-all-pending is on.
        crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        LOGGER.log(Level.FINE, "query fetched for getPendingChangeSql ::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Fetches the full-column release query for one approver, or for all approvers when userId is
     * null.
     */
    public DataObject getPendingReleaseApprovals(Long userId) throws Exception {
        return DataAccessUtil.getInstance().get(getPendingReleaseSql(userId, false));
    }

    /**
     * Builds the pending release-approval query in the same way as the change version. The
     * ReleaseDetails join matches EntityID and StageID against RELEASEID and STAGEID, and both the
     * level and the approval must be in Pending Approval.
     */
    public SelectQuery getPendingReleaseSql(Long userId, boolean fromReminder) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "*"));
        sql.addJoin(new Join("ReleaseApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, Join.INNER_JOIN));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
        if (userId != null) {
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL));
        }
        sql.addJoin(new Join("ReleaseApprovalLevel", "ReleaseDetails", new String[]{"EntityID", "StageID"}, new String[]{"RELEASEID", "STAGEID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "HELPDESKID"));

        // The reminder form keeps only the approval id, level, sent time and approver; the full
        // form also brings release details and the initiator's name.
        if (!fromReminder) {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "INITIATORID"));
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "STAGEID"));
            sql.addJoin(new Join("ReleaseDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        } else {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        }

        // With show-all-pending off, releases in any Close-stage status whose type is Success,
        // Failed or Cancelled are excluded. The ids come from ReleaseAdminUtil, and the filter is
        // a NOT_IN over them.
        if (!this.showAllPendingApproval()) {
            Long compSgId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());

            Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"), new String[]{"Success", "Failed", "Cancelled"}, QueryConstants.IN);
            ArrayList<Long> statusIds = ReleaseAdminUtil.getInstance().getReleaseStatuses(compSgId, statusCriteria);
            crit = crit.and(new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"), statusIds.toArray(), QueryConstants.NOT_IN));
        }
        LOGGER.log(Level.FINE, "criteria for fetching the release {0}", crit);
        sql.setCriteria(crit);
        LOGGER.log(Level.FINE, "query fetched for fetching the release ::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * A null stage id returns null without a query. Otherwise it reads STAGENAME from
     * ApprovalStageDefinition and returns it as a string, or null when no row matches.
     */
    public String getStageName(Long stageId) throws Exception {
        if (stageId == null) {
            return null;
        }
        Criteria approvalStageId = new Criteria(Column.getColumn("ApprovalStageDefinition", "STAGEID"), stageId, QueryConstants.EQUAL);//NO I18N
        DataObject approvalStageDetails = DataAccessUtil.getInstance().get("ApprovalStageDefinition", approvalStageId);//NO I18N
        Object stageNameObj = approvalStageDetails.getFirstValue("ApprovalStageDefinition", "STAGENAME");//NO I18N
        if (stageNameObj != null) {
            return stageNameObj.toString();
        }

        return null;
    }

    /**
     * Translates the five internal status names into localized text from the given bundle. Any
     * other name, including null, is returned unchanged. For example, "Pending Clarification" maps
     * to the api.approval.clarification.status.name entry.
     */
    public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bnd) throws Exception {

        if (APPROVED.equals(statusName)) {
            statusName = bnd.getString("sdp.purchase.status.approved"); //NO I18N
        } else if (DENIED.equals(statusName)) {
            statusName = bnd.getString("sdp.purchase.status.rejected");  //NO I18N
        } else if ("Pending Approval".equals(statusName)) {
            statusName = bnd.getString("sdp.purchase.status.pendingapproval"); //NO I18N
        } else if ("To Be Sent".equals(statusName)) {
            statusName = bnd.getString("sdp.approval.status.tobesent"); //NO I18N
        } else if ("Pending Clarification".equals(statusName)){
            statusName = bnd.getString("api.approval.clarification.status.name");
        }

        return statusName;
    }

    /**
     * Returns the name of the current approval level of the request.
     */
    public String getCurrentStageName(Long workorderId, final SDResourceBundle bnd) throws Exception{
        // The current level id is resolved by MultiLevelApprovalUtil and then named by
        // RequestMLAUtil, so the result is a level name.
        if(workorderId == null){
            return null;
        }
        Long currentStageId = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(workorderId, "request", null, "approval_level");
        return RequestMLAUtil.getInstance().getApprovalLevelName(currentStageId);
    }

    /**
     * Builds a new one-element list holding "comments" on every call, so callers may change the
     * list they receive.
     */
    public List<String> getMandatoryAttrsForChangeApproval(SDPAPIForm apiForm) {
        List<String> attributes = new ArrayList<>();

        attributes.add("comments");
        return attributes;
    }

    /**
     * Returns null rather than an empty list, so callers have to check for null before iterating.
     */
    public List<String> getMandatoryAttrsForRequestApproval(SDPAPIForm apiForm) {
        return null;
    }

    /**
     * A null id returns null. Otherwise it returns the id as a string plus its cached name. An id
     * unknown to the cache has a null name, and org.json's put with a null value leaves "name" out
     * of the object.
     */
    public JSONObject getApprovalStatusAsJSON(Long approvalStatusid, Boolean selectAll) throws Exception {
        JSONObject approvalStatus = null;
        if (approvalStatusid != null) {
            String name = (String) ApprovalUtil.getApprStatusMap().get(approvalStatusid);
            approvalStatus = new JSONObject()
                    .put("id", approvalStatusid.toString())
                    .put("name", name);
        }
        return approvalStatus;
    }

    /**
     * Returns the stored APPROVAL_KEY for the id. Any exception during the lookup is logged at
     * INFO and becomes null.
     */
    public String getApprovalKeyForId(Long approvalId) {
        try {
            Criteria crit=new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
            DataObject dob=DataAccessUtil.getInstance().get("ApprovalDetails", crit);
            return (String) dob.getFirstValue("ApprovalDetails","APPROVAL_KEY");
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception occurs while fetching Approval Key for the Given ApprovalId : {0}", e);
            return null;
        }

      }

    /**
     * Tells whether the caller has any non-deleted approval row on the request, at any level and
     * in any status. A logged-in user matches by approver id or by their email. Without a login,
     * the non-empty approval key must match instead. Any exception returns false.
     */
    public boolean isApproverOfRequest(Long woId, String approvalKey) throws Exception {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            Join join1 = new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, Join.INNER_JOIN);
            sq.addJoin(join1);
            sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "*"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            Criteria cri = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), woId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL));
            // The logged-in user is fetched once for the null check and again for the value; both
            // calls go to ServiceDeskUtil.
            if (ServiceDeskUtil.getInstance().getUserId() != null) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Criteria userCri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
                String email = HdServiceDeskUtil.getInstance().getUserEMailID(userId);
                // The email alternative is added only for a non-empty address, so users without an
                // email match only by approver id.
                if (email != null && !email.equals("")) {
                    userCri = userCri.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), email, QueryConstants.EQUAL, false));
                }
                cri = cri.and(userCri);
            } else {
                // With no login and no key there is nothing to match against, so the method
                // answers false without a query.
                if (approvalKey == null || "".equals(approvalKey)) {
                    return false;
                } else {
                    cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL));
                }
            }
            sq.setCriteria(cri);
            DataObject woApproDO = ResourcesUtil.getInstance().get(sq);
            /**
             * A non-empty result means the user is an approver of the request
             */
            return !woApproDO.isEmpty();


        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the current user's approval on the work order, ignoring To Be Sent approvals. Rows
     * come back ordered by ApprovalLevel.level. The first row still in Pending Approval wins;
     * failing that, the first row in any other status is returned; with no rows at all the result
     * is null.
     */
    public Long getApprovalIdForUser(Long workOrderId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), workOrderId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("To Be Sent"), QueryConstants.NOT_EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        Join reqApprovalLevel = new Join("ApprovalDetails", "Request_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"}, Join.INNER_JOIN);
        Join approvalLevel = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, Join.INNER_JOIN);
        sql.addJoin(reqApprovalLevel);
        sql.addJoin(approvalLevel);
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        sql.setCriteria(crit);
        sql.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), false));
        DataObject dataObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        Long approvalId = null;
        ArrayList<Long> pendingApprovalIds = new ArrayList<>();
        ArrayList<Long> completedApprovalIds = new ArrayList<>();
        Long pendingApprovalStatusId = ApprovalUtil.getApprStatusId("Pending Approval");
        // Each row goes to exactly one of the two lists. approvalId is therefore overwritten after
        // the loop whenever any row exists, and stays null only for an empty result.
        for (Iterator iter = dataObj.getRows("ApprovalDetails"); iter.hasNext();) {
            Row row = (Row) iter.next();
            Long approvalStatusId = (Long) row.get("STATUSID");
            approvalId = (Long) row.get("APPROVALID");

            // Only Pending Approval counts as pending here. A Pending Clarification approval lands
            // in the completed list.
            if (pendingApprovalStatusId.equals(approvalStatusId)) {
                pendingApprovalIds.add(approvalId);
            } else {
                completedApprovalIds.add(approvalId);
            }
        }
        if (pendingApprovalIds.isEmpty()) { //No pending  approvals available for current requestlevel
            if (!completedApprovalIds.isEmpty()) { //ALready completed approvals are there
                approvalId = completedApprovalIds.get(0);
            }
        } else {
            approvalId = pendingApprovalIds.get(0);
        }

        return approvalId;
    }
    
    /**
     * Reads the notification by name and copies SUBJECT and CONTENT from its NotificationContent
     * row into "subject" and "desc". A missing or empty notification gives an empty map, not null.
     */
    public HashMap getApprovalActionAckNotification(String notificationname) throws Exception
    {
        HashMap approvalDesc= new HashMap();
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails(notificationname);
        if (dob != null && !dob.isEmpty()) {
           Row nRow=dob.getRow("NotificationContent");
           approvalDesc.put("subject", (String)nRow.get("SUBJECT"));
           approvalDesc.put("desc", (String)nRow.get("CONTENT"));
        }
      return approvalDesc;
    }

    /**
     * True only when RequestMLAUtil reports the request-level status as exactly the Approved id. A
     * null status, or any other id, gives false.
     */
    public Boolean isRequestApproved(Long woId) throws Exception{

        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woId);
        Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
        LOGGER.log(Level.FINE,"finalStatus::{0}",finalStatus);
        if(finalStatus != null && finalStatus.equals(ApprovedStatus)){
            return true;
        }
        return false;
    }

    /**
     * Meant for a DataObject from getApprovalDetails, which left-joins both mapping tables. The
     * request mapping is checked first, then the change mapping; with neither present, or on any
     * exception, the result is null.
     */
    public Long getEntityId(DataObject dob) {
        Long entityId = null;
        try {
            if (dob != null && dob.containsTable("ApprovalStageMapping")) {
                return (Long) dob.getRow("ApprovalStageMapping").get("WORKORDERID");
            } else if (dob != null && dob.containsTable("ApprStageToChange")) {
                return (Long) dob.getRow("ApprStageToChange").get("CHANGEID");
            } else {
                return entityId;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return entityId;
        }
    }

    /**
     * Loads the approval row by id together with any request or change stage mapping. Both joins
     * are left joins, so an approval with neither mapping still comes back. Any exception is
     * logged and the result is null.
     */
    public DataObject getApprovalDetails(Long approvalId) {
        DataObject dob = null;
        try {

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "APPROVAL_STAGEID"));
            Join join2 = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN);
            sql.addJoin(join2);
            Join join3 = new Join("ApprovalDetails", "ApprStageToChange", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN);
            sql.addJoin(join3);
            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));//REQUESTID
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));//Change ID
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
            sql.setCriteria(crit);
            dob = DataAccessUtil.getInstance().get(sql);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting entityid for ApprovalId {0}  ###  {1} ", new Object[]{approvalId, ex.getMessage()});
        }
        return dob;
    }

    /**
     * Wraps the mail content into an adaptive card through MSUtil, describing the request, level
     * and approval in entityInfoObj. On any failure it logs and returns the content unchanged. The
     * toString calls sit inside the try, so a null stageId or approvalId also ends with the
     * original content being returned.
     */
    public String getModifiedMailContent(String content, String workorderId, Long stageId, Long approvalId, Long userId, String htmlURL) throws Exception {
        try {
            JSONObject entityInfoObj = new JSONObject();
            entityInfoObj.put("notify_type", "Approval_Request");//No I18N
            entityInfoObj.put("module_id", workorderId);//No I18N
            entityInfoObj.put("module", "request");//No I18N
            entityInfoObj.put("level_number", stageId.toString());//No I18N
            entityInfoObj.put("approval_id", approvalId.toString());//No I18N
            entityInfoObj.put("htmlURL", htmlURL);//No I18N
            content = MSUtil.getInstance().getAdaptiveCardJSONStr(content, userId, null, "outlookOffice", entityInfoObj);//No i18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while constructing Approve/Reject Actionable Card for the workorderId::{0}", workorderId);
        }
        return content;
    }

    /**
     * Dispatches on the bean's module, ignoring case. "Request" runs the API-mode request check,
     * with no approver or key, so neither the approver match nor the login rule applies. "change"
     * runs the change check using the bean's approver id. Any other module returns an empty map.
     */
    public HashMap validateApprovalDetails(ApprovalBean approvalForm)
            throws Exception
    {
        HashMap validationResult
                = new HashMap();
        Long entityId = Long.valueOf(approvalForm.getEntityId());

        if (entityId == null)
        {

            throw new Exception(" EntityId not found for the approval ");

        }

        if ("Request".equalsIgnoreCase(approvalForm.getModule()))
        {

            validationResult = validateRequestApproval(
                    Long.valueOf(
                            approvalForm.getApprovalId()),
                    entityId, null, null, true, approvalForm.getComment());

        }
        else if ("change".equalsIgnoreCase(approvalForm.getModule()))
        {

            validationResult = validateChangeReleaseApproval(
                    Long.valueOf(
                            approvalForm.getApprovalId()),
                    entityId,
                    approvalForm.getApproverId(), null, "change");
        }
        return validationResult;
    }

    /**
     * Runs the approve or reject action through RequestMLAUtil and turns the outcome into JSON. On
     * success, "status" is "200" and the message is localized in the approver's bundle. Otherwise
     * "status" is "400" with the API's error text. A null operation throws when it is unboxed.
     */
    public JSONObject requestApprovalAction(
            Boolean operation, String comments, Long requestId,
            Long approvalLevelId, Long approvalId, Long approverId) throws Exception
    {
        JSONObject appr = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(approverId);
        String action = (operation ? "Approve" : "Reject");
        APIRequest apiReq = RequestMLAUtil.getInstance().takeApprovalAction(requestId, approvalLevelId, approvalId, action, comments, true, approverId, false, false, null);
        // Success is judged only by the final status of the API request's result; any other final
        // status takes the error branch.
        if (MessageType.SUCCESS.equals(apiReq.er.getFinalStatus()))
        {
            appr.put("status", "200");
            String display_message = bnd.getString("sdp.request.approval.success");
            if ("Reject".equals(action))
            {
                display_message = bnd.getString("sdp.request.reject.success");
            }
            appr.put("display_message", display_message);
        }
        else
        {
            JSONObject validationError = apiReq.er.getResultJSON(EntityOperation.UPDATE);
            JSONArray messagesArray = (JSONArray) ((JSONObject) validationError.get("response_status")).get("messages");
            // Only the first message in response_status.messages is shown, even when the update
            // produced several.
            String message = ((JSONObject) messagesArray.get(0)).getString("message");
            appr.put("status", "400");
            appr.put("display_message", message);
        }
        return appr;
    }

    /**
     * Replaces the placeholder in desc with approve and reject buttons when HTML notifications are
     * on. Each button links to link with "&action=approve" or "&action=reject" appended, and the
     * labels come from the system user's bundle. With HTML off, buttonLink stays empty, so the
     * placeholder is simply removed.
     */
    public String getReplaceButtonLink(String desc, String linkToReplace, String link) throws Exception
    {
        String buttonLink = "";
        if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
            buttonLink = "<table style='padding-top: 15px;margin-bottom: 45px; padding-left: 20px;' align='left'><tbody><tr><td "
                    + "style='font-family: Arial,sans-serif;font-size:13px;padding: 8px 12px;border-radius:5px;color: #ffffff;"
                    + "cursor: pointer;' width='100' valign='center' align=\"center\" bgcolor='#428bca'>";
            buttonLink += "<a href='" + link + "&action=approve' align='center' style='color: #ffffff; text-decoration:"
                    + "none;'>" + bnd.getString("sdp.approve.approve") + "</a></td>"
                    + "<td style=\"width: 15px\"></td>"
                    + "<td style='font-family: Arial,sans-serif;font-size:13px;padding: 8px 12px;"
                    + "border-radius:5px;color: #000000;cursor: pointer;' width='100' valign='center' align=\"center\""
                    + " bgcolor='#d5d5d5'>";
            buttonLink += "<a href='" + link + "&action=reject' align='center' style='color: #000000"
                    + "; text-decoration:none;'>" + bnd.getString("sdp.home.approval.reject") + "</a>"
                    + "</td></tr></tbody></table><br>";
        }
        // String.replaceAll treats linkToReplace as a regular expression and the button markup as
        // a replacement string, in which '$' and '\' have special meaning.
        return desc.replaceAll(linkToReplace, buttonLink);
    }
    /**
     * Deletes the request approvals of the given org role that were never resolved to an approver or email,
     * grouped per request and approval level.
     * @param orgRoleId
     * @throws Exception
     */
    public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception {

        // The current helpdesk and skip-validation flag are saved first, so the finally block can
        // restore them after every helpdesk is visited.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();
        CustomMap<Long, String> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        String entity = RoleUtils.getInstance().getEntityName(orgRoleId);
        // Visits every helpdesk, switching the thread-local helpdesk for each. Roles whose entity
        // is "GROUP" are handled only in the helpdesk that was current when the method was called.
        for (Long helpdeskId : helpDeskDetails.keySet()) {
            try {
                if ("GROUP".equals(entity)) {
                    //Group roles are handled only in the current helpdesk
                    if (!currentHelpDeskId.equals(helpdeskId)) {
                        continue;
                    }
                }
                // The ESM flag is read before the helpdesk switch, and finally restores the
                // original helpdesk after each pass. It is therefore always read with the starting
                // helpdesk in effect.
                Boolean isESMDirectory = MDHThreadLocal.isESMDirectory();
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                // User validation is skipped only in ESM directories, and the saved value is put
                // back in finally.
                if (isESMDirectory) {
                    MDHThreadLocal.setUserSkipValidation(true);
                }
                SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("Request_ApprovalLevel"));
                selectQuery.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails",
                        new String[] { "LevelID" }, new String[] { "approval_level_id" }, Join.LEFT_JOIN));
                selectQuery.addJoin(
                        new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" }, new String[] { "id" }, Join.LEFT_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "*"));
                selectQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
                selectQuery.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
                // Unresolved means the approval carries this org role but has neither an approver
                // id nor an email.
                Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "ORG_ROLEID"), orgRoleId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), null, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), null, QueryConstants.EQUAL));
                selectQuery.setCriteria(crit);
                DataObject approvalsDO = DataAccessUtil.getInstance().get(selectQuery);
                // The rows are sorted in memory, by request id and by approval level, after the
                // fetch; the query itself has no sort.
                SortColumn requestSort = new SortColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"), true);
                SortColumn approvalLevelSort = new SortColumn(Column.getColumn("ApprovalLevel", "level"), true);
                approvalsDO.sortRows("Request_ApprovalLevel", new SortColumn[] { requestSort });
                approvalsDO.sortRows("ApprovalLevel", new SortColumn[] { approvalLevelSort });
                if (!approvalsDO.isEmpty()) {
                    LOGGER.log(Level.INFO, "Going to delete Unresolved OrgRole Approvals");
                    // For each request and level mapping row, the related ApprovalDetails rows are
                    // collected and passed together to RequestMLAUtil.deleteApprovals for that
                    // request and level.
                    for (Iterator it = approvalsDO.getRows("Request_ApprovalLevel"); it.hasNext();) {
                        Row requestApprovalLevelRow = (Row) it.next();
                        Long reqId = requestApprovalLevelRow.getLong("EntityID");
                        Long apprLevelId = requestApprovalLevelRow.getLong("LevelID");

                        ArrayList<Long> approvalIds = new ArrayList<>();
                        for (Iterator approvalsIter = approvalsDO.getRows("ApprovalDetails", requestApprovalLevelRow); approvalsIter.hasNext();) {
                            Row approvalDetailsRow = (Row) approvalsIter.next();
                            approvalIds.add(approvalDetailsRow.getLong("APPROVALID"));
                        }
                        RequestMLAUtil.getInstance().deleteApprovals(reqId, apprLevelId,
                                approvalIds.toArray(new Long[approvalIds.size()]), null);
                    }
                }
            } catch (Exception e) {
                // A failure is logged and rethrown, which stops the loop over the remaining
                // helpdesks; finally still restores the thread-local state.
                LOGGER.log(Level.SEVERE, "Exception while deleting unresolved Org Roles approval");
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
                MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
            }  
        }
    }

    /**
     * Scans the operations recorded in dObj. On the first row that matches a condition below, it
     * writes null under USER_PENDING_APPROVALS_COUNT (tied to ApprovalDetails and ApprovalLevel)
     * and returns, so at most one reset happens per call. Any exception, including a null unboxed
     * from a row, is logged and swallowed, so callers never see it despite the throws clause.
     */
    public static void dropPendingApprovalsCountCache(DataObject dObj) throws Exception {
        try{
            List operations = dObj.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                // Rows with operation index 2 are checked on the entity tables; index 1 is handled
                // in the history-table branch further down.
                if (involvedRow.getOperationIndex() == 2) {
                    String involvedTableName = involvedRow.getOriginalTableName();
                    if (involvedTableName.equals("WorkOrder")) {
                        Boolean isParent = involvedRow.getBoolean("ISPARENT");
                        // A non-parent work order triggers the reset. A null ISPARENT throws on
                        // unboxing, which ends up in the outer catch.
                        if (isParent == false) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }
                    } else if (involvedTableName.equals("WorkOrderStates")) {
                        Long statusID = involvedRow.getLong("STATUSID");
                        // A null status is skipped. Otherwise any status HdServiceDeskUtil reports
                        // as not pending triggers the reset.
                        if (statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID) == false) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }
                    } else if (involvedTableName.equals("ChangeDetails")) {
                        Long statusID = involvedRow.getLong("WFSTATUSID");
                        // The Close-stage Completed and Canceled ids are looked up again for every
                        // matching ChangeDetails row; a change's WFSTATUSID equal to either
                        // triggers the reset.
                        Long completeStId = ChangeAdminUtil.getInstance().getStatusId(
                                ChangeAdminUtil.getInstance().getStageId("Close"),    //NO I18N
                                "Completed");    //NO I18N
                        Long cancelStId = ChangeAdminUtil.getInstance().getStatusId(
                                ChangeAdminUtil.getInstance().getStageId("Close"),    //NO I18N
                                "Canceled");      //NO I18N
                        if (completeStId.equals(statusID) || cancelStId.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }
                    } else if (involvedTableName.equals("ReleaseDetails")) {
                        Long statusID = involvedRow.getLong("STATUSID");
                        // Release ids come from the Close stage's "completed" and "cancelled"
                        // status details, compared against the release's STATUSID.
                        Long completeStId = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().
                                getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()),"completed",true).getId();
                        Long cancelStId = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().
                                getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()),"cancelled",true).getId();
                        if (completeStId.equals(statusID) || cancelStId.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }
                    } else if (involvedTableName.equals("PurchaseOrder")) {
                        // Purchase orders and purchase requests both compare against the same PO
                        // status ids for "closed" and "canceled".
                        Long closedId = POUtil.getInstance().getPOStatusId("closed");
                        Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                        Long statusID = involvedRow.getLong("STATUSID");
                        if (closedId.equals(statusID) || canceledId.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }
                    } else if (involvedTableName.equals("PurchaseRequest")) {
                        Long closedId = POUtil.getInstance().getPOStatusId("closed");
                        Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                        Long statusID = involvedRow.getLong("STATUSID");
                        if (closedId.equals(statusID) || canceledId.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }
                    }
                } else if (involvedRow.getOperationIndex() == 1) {
                    String involvedTableName = involvedRow.getOriginalTableName();
                    if (involvedTableName.equals("WorkOrderHistory")) {
                        String operation = involvedRow.getString("OPERATION");
                        if (operation.equals("DELETE") || operation.equals("RESTORE")) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }
                    }
                    else if (involvedTableName.equals("ChangeHistory")) {
                        String operation = involvedRow.getString("OPERATION");
                        if (operation.equals("move_to_trash") || operation.equals("restore_from_trash")) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                    new ArrayList(Arrays.asList(new String[]{
                                "ApprovalDetails", "ApprovalLevel"
                            })));
                            return;
                        }

                     }  else if (involvedTableName.equals("ReleaseHistory")) {

                         String operation = involvedRow.getString("OPERATION");
                             if (operation.equals("move_to_trash") || operation.equals("restore_from_trash")) {
                                 CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,
                                         new ArrayList(Arrays.asList(new String[]{
                                     "ApprovalDetails", "ApprovalLevel"
                                 })));
                                 return;
                             } 
                     }
                }
            }
        } catch(Exception e) {
           // The exception is logged with its stack trace and not rethrown, so the save that
           // called this method carries on.
           LOGGER.log(Level.SEVERE, "Exception while dropping pending approvals cache", e);
        }
    }

}
