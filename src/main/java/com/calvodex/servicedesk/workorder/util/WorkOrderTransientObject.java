/*
 * Holds the state of one request API call, passed between the handler and its helpers so it need
 * not be threaded through parameters. The list path fills the join tables, filter fields, sort
 * table, built SelectQuery, criteria and selected ids. The write path fills the old and history
 * DataObjects, the template data and the origin flags. Getters hand back the live collections and
 * objects, so a helper's change to them is seen by every later reader in the same call. Flags held
 * as primitive booleans read false until set; the skip and reset switches are Boolean objects and
 * stay null until a setter runs.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import org.json.JSONArray;

/**
 * The state of one request API call that the request handler and its helpers share: the tables the
 * list query joins, the list query and ids, the history rows, the flags of where the call comes
 * from and which checks it skips. It is kept on the API request (transient value WORKORDER_TRANSIENT_OBJECT).
 */
public class WorkOrderTransientObject {

    /** Run once after the call's write, then cleared. */
    public Optional<Function<Object, Object>> transactionFailureFunction = Optional.empty();

    /**
     * Table names in insertion order with no repeats. addJoinTables and setListQuerySortTable are
     * the only writers here, and getJoinTables returns this same list, not a copy.
     */
    private final List<String> joinTables = new ArrayList<>();
    /**
     * Final and with no setter, so callers add to the array that getFilterFields returns.
     */
    private final JSONArray filterFields = new JSONArray();
    private String listQuerySortTable;
    private boolean isExport;
    /**
     * Null until a helper stores the query built for the list call.
     */
    private SelectQuery listApiNewQuery;
    private Criteria listviewApiCriteria;
    /**
     * Starts empty rather than null; the setter replaces the list outright, and may store null.
     */
    private ArrayList<Long> woIdsSelectedInGetAll = new ArrayList<>();
    private DataObject historyDO;
    /**
     * Built up across operations by mergeToOperationSpecificHistoryDO, and null until the first
     * non-null batch arrives.
     */
    private DataObject operationSpecificHistoryDO;
    private DataObject oldDataObject;
    private DataObject dataObjectOfEntity;
    private DataObject siteDetailsDO;
    private HashSet templateFields;
    private RequestMail requestMail;
    private WOConvenienceOperations currentConvenienceOperation;
    private boolean isFromMail;
    private boolean isFromPMTask;
    private boolean isFromReqReply;
    private boolean isNMIPreview;
    private boolean isWorkflowContext;
    private boolean isInternalAPICall;
    private boolean isInternalScheduleDirectDelete;
    private boolean isLoggedInUserAnEditor;
    private boolean isSystemUserAsRequester;
    private boolean isTechAssignedByTAA;
    private boolean skipTransformForInternalGET;
    private boolean isAddRecentItemsEnabled;
    private boolean fromApproval;
    private boolean forMoveTicket;
    private boolean canIncludeTechnicianAsRequester;
    /**
     * Boxed, so null means "not set" as distinct from false; their setters store the value exactly
     * as given.
     */
    private Boolean skipTemplateMandatoryFieldsCheck;
    private Boolean skipRLCMandatoryValidation;
    private Boolean skipCheckForClosingRules;
    private Boolean skipMandatoryStatusChangeComments;
    private Boolean canResetRLCForInvalidTransition;

    /** Adds a table that the list query joins, once. */
    public void addJoinTables(String tableName) {
        // A null name is ignored, and a repeated name is skipped by a linear contains scan. Adding
        // table Foo twice leaves one Foo.
        if (tableName != null && !joinTables.contains(tableName)) {
            joinTables.add(tableName);
        }
    }

    public List<String> getJoinTables() {
        return joinTables;
    }

    public JSONArray getFilterFields() {
        return filterFields;
    }

    public void setListQuerySortTable(String listQuerySortTable) {
        this.listQuerySortTable = listQuerySortTable;
        // The sort table is also joined, so a list sorted on another table's column gets that
        // table in its query. A null table sets the field but adds no join.
        addJoinTables(listQuerySortTable);
    }

    /**
     * Autoboxes the primitive field, so it returns false, never null, before setIsExport runs. The
     * other Boolean getters over primitive fields below behave the same way.
     */
    public Boolean getIsExport() {
        return isExport;
    }

    public void setIsExport(boolean isExport) {
        this.isExport = isExport;
    }

    public SelectQuery getListApiNewQuery() {
        return listApiNewQuery;
    }

    public void setListApiNewQuery(SelectQuery listApiNewQuery) {
        this.listApiNewQuery = listApiNewQuery;
    }

    public Criteria getListviewApiCriteria() {
        return listviewApiCriteria;
    }

    public void setListviewApiCriteria(Criteria listviewApiCriteria) {
        this.listviewApiCriteria = listviewApiCriteria;
    }

    public ArrayList<Long> getWoIdsSelectedInGetAll() {
        return woIdsSelectedInGetAll;
    }

    public void setWoIdsSelectedInGetAll(ArrayList<Long> woIdsSelectedInGetAll) {
        this.woIdsSelectedInGetAll = woIdsSelectedInGetAll;
    }

    public DataObject getHistoryDO() {
        return historyDO;
    }

    public void setHistoryDO(DataObject historyDO) {
        this.historyDO = historyDO;
    }

    public DataObject getOperationSpecificHistoryDO() {
        return operationSpecificHistoryDO;
    }

    /** Adds history rows that an operation wrote before the request's own history row. */
    public void mergeToOperationSpecificHistoryDO(DataObject historyRows) throws Exception {
        if (historyRows == null) {
            return;
        }
        // The first batch is kept as it is, not copied, so appending later batches also changes
        // the object the caller passed first. Example: batches A then B leave A holding the rows
        // of both.
        if (operationSpecificHistoryDO == null) {
            operationSpecificHistoryDO = historyRows;
        } else {
            operationSpecificHistoryDO.append(historyRows);
        }
    }

    public DataObject getOldDataObject() {
        return oldDataObject;
    }

    public void setOldDataObject(DataObject oldDataObject) {
        this.oldDataObject = oldDataObject;
    }

    public void setDataObjectOfEntity(DataObject dataObjectOfEntity) {
        this.dataObjectOfEntity = dataObjectOfEntity;
    }

    public DataObject getSiteDetailsDO() {
        return siteDetailsDO;
    }

    public void setSiteDetailsDO(DataObject siteDetailsDO) {
        this.siteDetailsDO = siteDetailsDO;
    }

    public HashSet getTemplateFields() {
        return templateFields;
    }

    public void setTemplateFields(HashSet templateFields) {
        this.templateFields = templateFields;
    }

    public RequestMail getRequestMail() {
        return requestMail;
    }

    public void setRequestMail(RequestMail requestMail) {
        this.requestMail = requestMail;
        // isFromMail has no setter of its own and follows this one: true when a mail is set, false
        // when the mail is cleared with null.
        this.isFromMail = requestMail != null;
    }

    public WOConvenienceOperations getCurrentConvenienceOperation() {
        return currentConvenienceOperation;
    }

    public void setCurrentConvenienceOperation(WOConvenienceOperations currentConvenienceOperation) {
        this.currentConvenienceOperation = currentConvenienceOperation;
    }

    public Boolean getIsFromMail() {
        return isFromMail;
    }

    public Boolean getIsFromPMTask() {
        return isFromPMTask;
    }

    public void setIsFromPMTask(Boolean isFromPMTask) {
        // Null folds to false, so the primitive field never needs a null check.
        this.isFromPMTask = Boolean.TRUE.equals(isFromPMTask);
    }

    public Boolean getIsFromReqReply() {
        return isFromReqReply;
    }

    public boolean isNMIPreview() {
        return isNMIPreview;
    }

    public boolean isWorkflowContext() {
        return isWorkflowContext;
    }

    public Boolean getIsInternalAPICall() {
        return isInternalAPICall;
    }

    public Boolean getIsInternalScheduleDirectDelete() {
        return isInternalScheduleDirectDelete;
    }

    public void setIsInternalScheduleDirectDelete(boolean isInternalScheduleDirectDelete) {
        this.isInternalScheduleDirectDelete = isInternalScheduleDirectDelete;
    }

    public Boolean getIsLoggedInUserAnEditor() {
        return isLoggedInUserAnEditor;
    }

    public Boolean getIsSystemUserAsRequester() {
        return isSystemUserAsRequester;
    }

    public Boolean getIsTechAssignedByTAA() {
        return isTechAssignedByTAA;
    }

    public Boolean getSkipTransformForInternalGET() {
        return skipTransformForInternalGET;
    }

    public Boolean getIsAddRecentItemsEnabled() {
        return isAddRecentItemsEnabled;
    }

    public Boolean getFromApproval() {
        return fromApproval;
    }

    public Boolean getForMoveTicket() {
        return forMoveTicket;
    }

    public void setForMoveTicket(boolean forMoveTicket) {
        this.forMoveTicket = forMoveTicket;
    }

    public Boolean getCanIncludeTechnicianAsRequester() {
        return canIncludeTechnicianAsRequester;
    }

    public void setCanIncludeTechnicianAsRequester(Boolean canInclude) {
        // As with setIsFromPMTask, a null argument stores false.
        this.canIncludeTechnicianAsRequester = Boolean.TRUE.equals(canInclude);
    }

    public void setSkipTemplateMandatoryFieldsCheck(Boolean skip) {
        this.skipTemplateMandatoryFieldsCheck = skip;
    }

    public void setSkipRLCMandatoryValidation(Boolean skip) {
        this.skipRLCMandatoryValidation = skip;
    }

    public void setSkipCheckForClosingRules(Boolean skip) {
        this.skipCheckForClosingRules = skip;
    }

    public void setSkipMandatoryStatusChangeComments(Boolean skip) {
        this.skipMandatoryStatusChangeComments = skip;
    }

    public void setCanResetRLCForInvalidTransition(Boolean canReset) {
        this.canResetRLCForInvalidTransition = canReset;
    }

    private WorkOrder oldWOBeanForValidation;

    /** The request as it was before the update, for checks of the input. */
    public WorkOrder getOldWOBeanForValidation() {
        return oldWOBeanForValidation;
    }

    private ArrayList templateTaskList;
    /**
     * Boxed like the skip switches: null until setIgnoreNewValueForInvalidTransition stores a
     * value, which may itself be null.
     */
    private Boolean ignoreNewValueForInvalidTransition;

    public void setTemplateTaskList(ArrayList templateTaskList) {
        this.templateTaskList = templateTaskList;
    }

    public ArrayList getTemplateTaskList() {
        return templateTaskList;
    }

    public void setIgnoreNewValueForInvalidTransition(Boolean ignore) {
        this.ignoreNewValueForInvalidTransition = ignore;
    }

    private Long requestTemplateId;

    public Long getRequestTemplateId() {
        return requestTemplateId;
    }

    public void setRequestTemplateId(Long requestTemplateId) {
        this.requestTemplateId = requestTemplateId;
    }
}
