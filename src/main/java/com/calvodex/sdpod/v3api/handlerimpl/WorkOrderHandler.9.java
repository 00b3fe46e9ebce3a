package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * Request (work order) handler for the v3 API. It narrows allowed values by template, picks the
 * authorization operation type, routes history for child operations, and maps legacy criteria
 * aliases to fields.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    /**
     * The logged-in user's own site is appended to the caller's list, and that same list is
     * returned.
     */
    protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception {
        allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
        return allowedSiteIDS;
    }
    /**
     * The user criteria is ANDed with the requester criteria chosen by the SHOW_OBOUSERS setting
     * under RequesterFeatures.
     */
    private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"),loggedInUserID, 1);
        String userType = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        criteria = criteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(userType, loggedInUserID));
        return criteria;
    }
    /**
     * Allowed values are limited to the fields on the request's template "add" form, plus UDF
     * holder fields, which are always kept. The template is taken from the existing request when
     * an entity id is present. Otherwise it comes from a "template" search input. With no template
     * the list is empty.
     */
    @Override
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject requestBeanObject, Long userId) {
        List<Field> allowedFieldsToReturn = new ArrayList<>();
        try {
            Long templateId = null;
            Long entityId = APIContext.getAPIRequest().entityId;
            if (entityId != null) {
                templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", entityId, "WORKORDERID");
            }
            if (templateId == null) {
                InputData inputData = APIContext.getAPIRequest().inputData;
                if (inputData != null && inputData.listInfoObj != null) {
                    ListInfo listInfoObj = inputData.listInfoObj;
                    if (listInfoObj.getSearchInput() != null) {
                        List<ListInfo.SearchInput> listSearchInput = listInfoObj.getSearchInput();
                        // The first "template" entry wins. A non-numeric value throws, and the
                        // catch then returns the empty list.
                        for (ListInfo.SearchInput searchInput : listInfoObj.getSearchInput()) {
                            if ("template".equals(searchInput.getFieldName())) {
                                templateId = new Long(searchInput.getFieldValue());
                                break;
                            }
                        }
                    }
                }
            }
            if (templateId == null) {
                return allowedFieldsToReturn;
            }
            String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
            JSONObject templateFormvalue = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "add", userType);
            // The keys are copied into a set for membership checks against each field name.
            Set<String> fieldInTemplate = new HashSet<>(templateFormvalue.keySet());
            List<Field> fields = super.getFieldListToGenerateAllowedValues(requestBeanObject, userId);
            if (fields != null) {
                for (Field field : fields) {
                    if (!fieldInTemplate.contains(field.getName()) && !field.isUDFFieldHolder()) {
                        continue;
                    }
                    allowedFieldsToReturn.add(field);
                }
            }
            return allowedFieldsToReturn;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return allowedFieldsToReturn;
    }
    /**
     * The checks run in a fixed order, and the first match decides the result. ALLOWED_VALUES
     * comes first, then ALLOWED_VALUES_FOR_FIELDS, then any authInfo operation name, and last an
     * attachment referring field. Anything else is authorized as "crud" with an empty key.
     */
    public Pair<String,String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo authInfo) throws Exception {
        String operationType = "crud";
        String operationKey = "";
        if(apiRequest.convenienceOperationName!= null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES){
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
        }
        else if(apiRequest.convenienceOperationName!= null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS){
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();
        }
        else if(authInfo.operationName != null){
            operationType = "convenience_operation";
        }
        else if( authInfo.referringField != null){
            String fieldName = authInfo.referringField.getName();
            if("attachments".equals(fieldName) || "resolution_attachments".equals(fieldName)){
                operationType = "sub_entity";
                operationKey = fieldName;
            }
        }
        return Pair.of(operationType,operationKey);
    }


    /**
     * A new query always joins these three tables, in this order.
     */
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObject) {

        woTransObject.addJoinTables("WorkOrder");
        woTransObject.addJoinTables("WorkOrderStates");
        woTransObject.addJoinTables("WorkOrder_Queue");
    }
    /**
     * Workflow history is persisted first for every child operation. Attachment uploads and
     * attachment deletes then get their own history entry under the navigation's referring field
     * name.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, final String opDetails, String opName, EntityBeanObject parentBeanObject, DataObject childDataObject, Map<String, Long> nameVsIdMap) throws Exception {
        this.persistWorkFlowHistory(childDataObject);

        URIParseResult uriParseResult = APIContext.getURIContext();
        if(uriParseResult != null && ("upload".equals(uriParseResult.convenienceOperationName) || ("attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(opDetails)))){
            Field refField = APIContext.getAPIRequest().navigationInfo.getRefField();
            WorkOrderAPIUtil.getInstance().addHistoryForChild(parentId,childEntity,childDataObject,opDetails,refField.getName(),parentBeanObject);
        }
        // Only tasks and worklogs get the default child history, plus additional cost items on MSP
        // or SCP. Notifications use a separate history writer, and every other child entity gets
        // no further history.
        String entityName = childEntity.getName();
        if (entityName.equals("request_task") || entityName.equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && entityName.equals("worklog_additional_cost_items"))) {
            super.addHistoryForChildOperation(parentId, childEntity, opDetails, opName, parentBeanObject, childDataObject, nameVsIdMap);
        }
        else if ("request_notification".equals(entityName)) {
            WorkOrderAPIUtil.getInstance().addHistoryForNotification(parentBeanObject,parentId,childDataObject);
        }
    }

    // Intentionally does not propagate history to the parent; only logs the call.
    @Override
    protected void propagateHistoryToParent(Object parentId, String opDetails, String opName, DataObject childDataObject, NavigationInfo navigationInfo, List<FieldDiff> fieldDiffs, EntityBeanObject parentBeanObject, Map<String, Long> nameVsIdMap, JSONObject oldRequestFieldValues) throws Exception
    {
        logger.log(Level.FINE,"propagateHistoryToParent Dummy call to avoid NPE");
    }
    /**
     * Rewrites a criteria written against the legacy list-view column aliases into one that runs
     * through the entity's field paths, then hands it to the parent. A criteria whose alias pair
     * matches no branch reaches the parent unchanged.
     */
    @Override
    protected Criteria handleOldFormat(Criteria criteria) throws Exception {
        Column column = criteria.getColumn();
        // A null alias becomes an empty string so that the equals checks below cannot throw, and
        // such a criteria simply matches no alias branch.
        String columnName = column.getColumnAlias() ==null ? "" :column.getColumnAlias();
        String tableName  = column.getTableAlias() == null ? "" : column.getTableAlias() ;
        String fieldName = null;
        // The thread's helpdesk id is saved and cleared while the criteria is rebuilt. It is
        // restored on both return paths (the CI branch and the end of the method), so any new
        // early return must restore it as well.
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(null);
        String colName = column.getColumnName();
        // The next three branches match on the real column name alone, whatever the table alias,
        // and they are tested before every alias-based branch below.
        if(colName.equals("DEPTNAME") ){
            fieldName = "department";
            // In this and the following branches the criteria is rebuilt on the canonical table,
            // dropping the alias and keeping the value and comparator. It is then wrapped by
            // getCriteriaForField so it filters through the named field's reference.
            column = Column.getColumn("DepartmentDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(colName.equals("EMAILID")){
            fieldName = "requester";
            // The helpdesk id is restored early here, so the requester subquery and field criteria
            // in this branch are built with the helpdesk set.
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            // When isForReqSpamFilter is set, the original criteria becomes the filter of a
            // subquery over the requester's reference entity. That subquery selects the entity's
            // identifier column, and the requester column is matched against its result. Otherwise
            // the criteria is moved onto AaaContactInfo.EMAILID.
            Object isForReqSpamFilter = MDHThreadLocal.getAdditionalInfo("isForReqSpamFilter");
            if(isForReqSpamFilter != null) {
                Field field = EntityFields.getFieldByName(entity, fieldName);
                Field identifierField = EntityFields.getIdentifierField(field.getRefEntity());
                SelectQuery query = getSubQueryForRefEntity(field.getRefEntity());
                query.addSelectColumn(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()));
                query.setCriteria(criteria);
                DerivedColumn dcForEmailID = new DerivedColumn(identifierField.getColumnName(), query);
                criteria = new Criteria(getCriteriaColumnForField(field), dcForEmailID, 8);

            }else
            {
                column = Column.getColumn("AaaContactInfo", colName);
                criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
                criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
            }
        }
        else if(colName.equals("ISVIPUSER"))
        {
            fieldName = "requester";
            column = Column.getColumn("SDUser",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("cri")){
            fieldName = "created_by";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("MODENAME") && tableName.equals("mdd")){
            fieldName = "mode";
            column = Column.getColumn("ModeDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("QUEUENAME") && tableName.equals("qd")){
            fieldName = "group";
            column = Column.getColumn("QueueDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("QUEUENAME") && tableName.equals("qdsla")){
            fieldName = "sla_violated_group";
            column = Column.getColumn("QueueDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("QUEUENAME") && tableName.equals("qdfrsla")){
            fieldName = "fr_sla_violated_group";
            column = Column.getColumn("QueueDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("aau")){
            fieldName = "requester";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("tisla")){
            fieldName = "sla_violated_technician";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("tifrsla")){
            fieldName = "fr_sla_violated_technician";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("ti")){
            fieldName = "technician";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("DEPTNAME") && tableName.equals("dpt")){
            fieldName = "department";
            column = Column.getColumn("DepartmentDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }

        else if(columnName.equals("CATEGORYNAME") && tableName.equals("cd")){
            fieldName = "category";
            column = Column.getColumn("CategoryDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("scd")){
            fieldName = "subcategory";
            column = Column.getColumn("SubCategoryDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("icd")){
            fieldName = "item";
            column = Column.getColumn("ItemDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("rtdef")){
            fieldName = "request_type";
            column = Column.getColumn("RequestTypeDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("urgdef")){
            fieldName = "urgency";
            column = Column.getColumn("UrgencyDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("impdef")){
            fieldName = "impact";
            column = Column.getColumn("ImpactDefinition",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }
        else if(columnName.equals("NAME") && tableName.equals("sdo")){
            fieldName = "site";
            column = Column.getColumn("SDOrganization",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }
        else if(columnName.equals("NAME") && tableName.equals("serdef")){
            fieldName = "service_category";
            column = Column.getColumn("ServiceDefinition",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }

        else if(columnName.equals("STATUSNAME") && tableName.equals("appStDef")){
            fieldName = "approval_status";
            column = Column.getColumn("ApprovalStatusDefinition",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }
        else if(columnName.equals("CINAME") && tableName.equals("ci")){
            // This branch returns directly and skips super.handleOldFormat. It matches
            // WorkOrderToAsset.ASSETID against the RESOURCEIDs whose RESOURCENAME satisfies the
            // original value and comparator.
            column = criteria.getColumn();
            String fieldTableName = "Resources";
            column = Column.getColumn(fieldTableName, "RESOURCENAME");
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            SelectQuery subQueryToFetchResourceIds =new SelectQueryImpl(Table.getTable(fieldTableName));
            subQueryToFetchResourceIds.addSelectColumn(Column.getColumn(fieldTableName,"RESOURCEID"));
            subQueryToFetchResourceIds.setCriteria(criteria);
            // The helpdesk id is cleared at this point, so the helpdesk restriction on the
            // subquery is applied explicitly here.
            MDHSettings.getInstance().updateHelpdeskCriteria(subQueryToFetchResourceIds);

            DerivedColumn derivedColumn = new DerivedColumn("RESOURCEID", subQueryToFetchResourceIds);
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            return new Criteria(Column.getColumn("WorkOrderToAsset","ASSETID"), derivedColumn, 8);
        }
        else if(columnName.equals("REGIONNAME") && tableName.equals("regionDef")){

            column = criteria.getColumn();

            // The table comes from the column's definition instead of the alias, and the column
            // name is kept as it is.
            String fieldTableName = column.getDefinition().getTableName();
            column = Column.getColumn(fieldTableName, column.getColumnName());
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());

            Entity siteEntity = Entity.getByName("site");
            // The criteria is wrapped twice, innermost first: region within site, then site within
            // the request. Swapping the two calls would break the path.
            criteria = getCriteriaForField(siteEntity.getFieldByName("region"), criteria,8);
            criteria = getCriteriaForField(entity.getFieldByName("site"), criteria,8);
        }
        else if(columnName.equals("PRIORITYNAME") && tableName.equals("pd")){
            fieldName = "priority";
            column = Column.getColumn("PriorityDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("LEVELNAME") && tableName.equals("lvd")){
            fieldName = "level";
            column = Column.getColumn("LevelDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if ((columnName.equals("FIRST_NAME")) && tableName.equals("oboau")) {
            fieldName = "on_behalf_of";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column, criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), criteria, 8);
        }
        else if(columnName.equals("ISPENDING") && tableName.equals("std")){
            fieldName = "status";
            column = Column.getColumn("StatusDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("SLANAME") && tableName.equals("slad")){
            fieldName = "sla";
            column = Column.getColumn("SLADefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("TEMPLATENAME") && tableName.equals("rtl")){
            fieldName = "template";
            column = Column.getColumn("RequestTemplate_List", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("rcode")){
            fieldName = "closure_code";
            column = Column.getColumn("RequestClosureCode", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("STATUSNAME") && tableName.equals("std")){
            fieldName = "status";
            column = Column.getColumn("StatusDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("ISVIPUSER") && tableName.equals("SDUser")){
            fieldName = "requester";
            column = Column.getColumn("SDUser",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("techuaf".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "technician";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("requaf".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "requester";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("techAddFds".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "technician";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("userAddFds".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "requester";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        // Restored before delegating, so the parent runs with the caller's helpdesk id.
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        return super.handleOldFormat(criteria);
    }

}
