package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

    /**
     * Validates list_info for a request listing. It enforces the group_by and config-driven limits
     * and collects the join tables needed for sort and search. It also gathers the field names
     * that validateFieldsForGetAll checks.
     */
    protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        List<String> groupby = input.getGroupByFields();
        // Exactly 10 group_by fields is still allowed.
        if(groupby != null && groupby.size() > 10) {
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You can add only 10 fields to group_by.");
            throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[]{"10"}, 4001, new ArrayList());
        }
        addDefaultJoinsForNewQuery(woTransientObj);
        JSONObject fieldSetObj = new JSONObject();
        if(input.getRequiredFields() != null) {
            // The limit comes from global config as a string. A missing or non-numeric value makes
            // parseInt throw NumberFormatException.
            String max_count_fields_required = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required", "request_max_limit");
            Integer max_count=Integer.parseInt(max_count_fields_required);

            int size= input.getRequiredFields().size();
            if(max_count<size){
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded",max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"fields_required");
            }
            // Assumes the list returned is an ArrayList.
            ArrayList<String> reqFields = (ArrayList) input.getRequiredFields();
            ArrayList<String> newList= new ArrayList<> ();
            JSONArray fieldsRequiredArray = new JSONArray();
            for(int i=0; i<reqFields.size(); i++) {
               String field = reqFields.get(i);
               // Dotted fields are cut to their first segment, for example "requester.name" gives
               // "requester". Fields with these prefixes are kept whole.
               if( !field.startsWith("udf_") && !field.startsWith("linked_to_request") && !field.startsWith("onhold_scheduler")
                       && !field.startsWith("closure_info") &&  field.indexOf(".")>=0) {
                   newList.add(field.substring(0, field.indexOf(".")));
                   fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
               } else {
                   newList.add(field);
                   fieldsRequiredArray.put(field);
               }
            }
            // In MSP or SCP the contract flags need accountcontract, so it is added once when not
            // already requested.
            if(ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))) {
                newList.add("accountcontract");
                fieldsRequiredArray.put("accountcontract");
            }
            input.setFieldsRequired(newList);
            if(fieldsRequiredArray.length() > 0) {
                fieldSetObj.put("fields_required",fieldsRequiredArray);
            }
        }
        if(input.getSortField()!=null){
            String sortFieldName = input.getSortField();
            // Non-privileged users listing all requests are forced to sort by id (descending) unless sorting by id or due_by_time
            if (!RequestFilterImpl.isPrivilegedUser(apiRequest.userId)) {
                // With filter_by lacking both id and name, filterName stays empty and the sort is
                // never forced.
                String filterName = "";
                String filterByString = input.getFilterBy();
                if(filterByString != null && !filterByString.trim().isEmpty()){
                    JSONObject filterBy = new JSONObject(filterByString);
                    // When both id and name are present, name wins.
                    if(filterBy.has("id") && !filterBy.has("name")){
                        filterName = CustomFilterUtil.getInstance().getInternalNameForFilterID("request",filterBy.optLong("id"));
                    }
                    else if(filterBy.has("name")){
                        filterName = filterBy.getString("name");
                    }
                    if(!"id".equals(sortFieldName) && !"due_by_time".equals(sortFieldName) && (filterName.equalsIgnoreCase("All_Requests") || filterName.equalsIgnoreCase("Requests_All"))){
                        sortFieldName = "id";
                        input.setSortField("id");
                        input.setAscending(false);
                    }
                }
            }
            // Records the sort field as given, or the forced "id", before the dotted part is
            // trimmed below.
            JSONArray sortFieldArray= new JSONArray();
            sortFieldArray.put(sortFieldName);
            fieldSetObj.put("sort_field_name", sortFieldArray);
            // For example, "udf_fields.udf_char1.value" gives "udf_char1", whose table is joined
            // and used for sorting.
            if(sortFieldName.startsWith("udf_fields")){
                sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".")+1,sortFieldName.length());
                if(sortFieldName.contains(".")) {
                    sortFieldName = sortFieldName.substring(0,sortFieldName.indexOf("."));
                }
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                Field udfField = UDFValueHandler.getDynamicField(holder,sortFieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
                woTransientObj.setListQuerySortTable(udfField.getTableName());
            } else if(sortFieldName.contains(".")){
                sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
                Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
                woTransientObj.addJoinTables(sort_field.getTableName());
                woTransientObj.setListQuerySortTable(sort_field.getTableName());
            }else {
                // A plain request field needs no extra join, only the sort table.
                Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
                woTransientObj.setListQuerySortTable(sort_field.getTableName());
            }
        }
        if(input.getSearchInput() != null) {
            JSONArray searchFieldsArray = new JSONArray();
            List searchInputs=input.getSearchInput();
            String max_count_search_fields = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields", "request_max_limit");
            Integer max_count=Integer.parseInt(max_count_search_fields);
            if(searchInputs.size()>max_count){
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded",max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"search_fields");
            }
            for (ListInfo.SearchInput searchInput : input.getSearchInput() ) {
                // A udf_fields search carries a nested object keyed by UDF names, and each key's
                // table is joined.
                if("udf_fields".equals(searchInput.getFieldName()) && searchInput.getRefEntitySearch() != JSONObject.NULL) {
                        for(Object key : searchInput.getRefEntitySearch().keySet()) {
                            if(key.toString().contains(".")) {
                                key = key.toString().substring(0,key.toString().indexOf("."));
                            }
                            searchFieldsArray.put("udf_fields"+"."+key.toString());
                            Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                            Field udfField = UDFValueHandler.getDynamicField(holder, (String) key);
                            woTransientObj.addJoinTables(udfField.getTableName());
                        }
                } else {
                    String  fieldName = searchInput.getFieldName();
                    searchFieldsArray.put(fieldName);
                    if(fieldName.contains(".")){
                        fieldName = fieldName.substring(0, fieldName.indexOf("."));
                    }
                    Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                    if(inputfield != null){
                        woTransientObj.addJoinTables(inputfield.getTableName());
                    }
                }
                if(searchFieldsArray.length() > 0) {
                    fieldSetObj.put("search_fields", searchFieldsArray);
                }
            }
        } else if(input.getSearchRule() != null && apiRequest.inputData.getInputJSON() != null) {
            JSONArray searchCriteriaFieldsArray = new JSONArray();
            JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            Object searchObj = inputJson.get("search_criteria");
            if(searchObj instanceof JSONObject) {
                getFieldsFromSearchCriteria((JSONObject) searchObj, woTransientObj, searchCriteriaFieldsArray);
            } else if(searchObj instanceof JSONArray) {
                getFieldsFromSearchCriteria((JSONArray) searchObj, woTransientObj, searchCriteriaFieldsArray);
            }
            if(searchCriteriaFieldsArray.length() > 0) {
                fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
            }
        }
        // The flag is set only for the duration of the get-all field validation.
        apiRequest.setTransientValue("restrictQuestionsInDynamicFields", true);
        WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
        apiRequest.setTransientValue("restrictQuestionsInDynamicFields", false);
    }

    /**
     * Walks a search criteria node, children first, collecting field names and adding the join
     * tables they need. A node with no non-empty field is skipped along with its children.
     */
    public void getFieldsFromSearchCriteria(JSONObject searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
        if(searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty()) {
            JSONArray children = searchCriteria.optJSONArray("children");
            if(children != null && children.length() > 0) {
                getFieldsFromSearchCriteria(children, woTransientObj, searchCriteriaFieldsArray);
            }
            String field = searchCriteria.optString("field");
            searchCriteriaFieldsArray.put(field);
            // "user_udf_fields" and "technician_udf_fields" also contain "udf_fields", so they are
            // excluded here. Under an SCP license, account and product UDFs are excluded too and
            // fall through to the plain field branch.
            if(field.contains("udf_fields") && !field.contains("user_udf_fields") && !field.contains("technician_udf_fields") && woTransientObj != null && (!ServiceDeskUtil.isSCPLicense() || (!field.contains("accountudf_fields") && !field.contains("product.udf_fields")))) {
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                // Takes the segment after the first dot, for example "udf_fields.udf_char1.value"
                // gives "udf_char1".
                String fieldName = field.substring(field.indexOf(".")+1, field.length());
                if(fieldName.contains(".")) {
                    fieldName = fieldName.substring(0, fieldName.indexOf("."));
                }
                Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            } else if(woTransientObj != null) {
                String fieldName = field;
                if(fieldName.contains(".")) {
                    fieldName = fieldName.substring(0, fieldName.indexOf("."));
                }
                Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                // For a group holder, the remainder after the first dot names the real field, so
                // the lookup is repeated with it.
                if(inputfield != null && inputfield.isGroupHolder()){
                    fieldName = field.substring(field.indexOf(".")+1);
                    inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                }
                // The assets field never adds a join.
                if(inputfield != null && !inputfield.getName().equals("assets")) {
                    woTransientObj.addJoinTables(inputfield.getTableName());
                }
            }
        }
    }

    public void getFieldsFromSearchCriteria(JSONArray searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
        if(searchCriteria != null && searchCriteria.length() > 0) {
            for (int i = 0; i < searchCriteria.length(); i++) {
                // optJSONObject yields null for non-object entries, and the null check in the
                // single-node overload skips them.
                JSONObject search =  searchCriteria.optJSONObject(i);
                getFieldsFromSearchCriteria(search, woTransientObj, searchCriteriaFieldsArray);
            }
        }
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
        // With no filter criteria, privileged users stay unrestricted while other users get the
        // created time criteria. A failed privilege check also returns null.
        if(filterCriteria == null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            try {
                if(RequestFilterImpl.isPrivilegedUser(apiRequest.userId)) {
                    return filterCriteria;
                } else {
                    return RequestFilterImpl.getCreatedTimeCriteria();
                }
            } catch (Exception e) {
                return null;
            }
        }
        WorkOrderTransientObject woTransientObj = null;
        try {
            // If the transient object cannot be obtained it stays null, and the criteria walk
            // below then adds no joins.
            woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(filterCriteria instanceof JSONObject) {
                // Only the joins matter here, so the collected field names go into a throwaway
                // array.
                getFieldsFromSearchCriteria((JSONObject)filterCriteria, woTransientObj , new JSONArray());
            } else if(filterCriteria instanceof JSONArray) {
                getFieldsFromSearchCriteria((JSONArray)filterCriteria, woTransientObj , new JSONArray());
            }
            filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria, entity, Boolean.FALSE, filterBy);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while walking or rewriting the filter is reported to the client as an
            // invalid criteria with 4001.
            throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
        }
        return filterCriteria;
    }

    /**
     * Rebuilds a custom view criteria tree against the list view query. Leaves are mapped by
     * getModifiedCriteria, and inner nodes are rejoined with their original operator. A null input
     * returns null.
     */
    public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria, SelectQuery customViewSQL, JSONArray filterFields)throws Exception {
        Criteria finalCriteria=null;
        if(customViewCriteria != null) {
            Criteria left_criteria  = customViewCriteria.getLeftCriteria();
            Criteria right_criteria = customViewCriteria.getRightCriteria();
            if(left_criteria == null && right_criteria == null) {
                return getModifiedCriteria(listViewSQ, customViewCriteria, customViewSQL,filterFields);
            } else {
                String oper=customViewCriteria.getOperator();
                Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ, left_criteria, customViewSQL,filterFields);
                Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ, right_criteria, customViewSQL,filterFields);
                // Any operator other than exactly " AND ", spaces included, is combined as OR.
                if (oper.equals(" AND ")) {
                    finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
                } else {
                    finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
                }
            }
        }
        return finalCriteria;
    }

    /**
     * Maps one leaf criteria from a custom view alias onto list view tables. Tables reached
     * through a field have that field's name added to filterFields so addJoinsToSelectQuery can
     * join them.
     */
    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ,JSONArray filterFields)throws Exception{
        Criteria crit = null;
        Map<String,Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
        Column criteriaColumn = simpleCriteria.getColumn();
        int comparator = simpleCriteria.getComparator();
        Object value = simpleCriteria.getValue();
        String tableAlias = criteriaColumn.getTableAlias();
        String columnName = criteriaColumn.getColumnName();
        String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
        if (tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")) {
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("WorkOrderToDescription") || tableName.equals("RequestResolution")) {
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,tableName, columnName);
            filterFields.put(field.getName());
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("RegionDefinition")){
            // Region criteria is applied through a sub query on the sites belonging to the matching regions
            SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
            Join regionJoin= new Join("SiteDefinition","RegionDefinition",new String[]{"REGIONID"},new String[]{"REGIONID"},1);
            siteSubQuery.addJoin(regionJoin);
            Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), value, comparator, false);
            siteSubQuery.setCriteria(regionCriteria);
            DerivedColumn siteColumn = new DerivedColumn("SITEID",siteSubQuery);
            crit = new Criteria(Column.getColumn("WorkOrder","SITEID"),siteColumn,8);
        }else if (tableName.equals("UserAdditionalFields")){
            // Criteria on UserAdditionalFields cannot be mapped and are rejected with 4001.
            throw new SDPAPIException("api.customview.invalid.column", 4001);
        }else{
            Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, tableAlias, false);
            // AaaUser and SDOrganization columns sit one join further from the request, so the
            // join chain is walked back one more step to reach the table that holds the request's
            // own column.
            if(tableName.equals("AaaUser") || tableName.equals("SDOrganization")){
                customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, customViewJoin.getBaseTableAlias(), false);
            }
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,customViewJoin.getBaseTableName(), customViewJoin.getBaseTableColumn(0));
            // Fields without a reference entity leave crit null, so the caller receives null for
            // this leaf.
            if(field.getRefEntity() != null) {
                filterFields.put(field.getName());
                // The list view aliases each reference table as field name plus table name. For
                // example, field "requester" on table "AaaUser" gives "requester_AaaUser".
                String referencedTableName = field.getName()+"_"+tableName;
                crit = new Criteria(Column.getColumn(referencedTableName, criteriaColumn.getColumnName()), value, comparator, false);
            }
        }
        return crit;
    }

    /**
     * Adds the joins that filter fields need to the list view query. Only RequestResolution and
     * WorkOrderToDescription are joined for non-reference fields, and only when their table is not
     * already present.
     */
    private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired,JSONArray filterFields) throws Exception {
        if (filterFields != null && filterFields.length()>0) {
            List<Field> listViewDefaultFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
            for (int i=0;i<filterFields.length();i++) {
                String fieldName = (String) filterFields.get(i);
                Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
                Entity refEntity = fieldObj.getRefEntity();
                if (refEntity != null) {
                    // A reference field whose entity data is not cached is skipped when it is
                    // already a default list view field or was asked for in fields_required.
                    if((!APIFrameworkUtil.isEntityDataCached(refEntity)) && (listViewDefaultFields.contains(fieldObj) || (fieldsRequired !=null && fieldsRequired.contains(fieldObj.getName())))){
                        continue;
                    }
                    try {
                        addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
                    } catch (IllegalArgumentException ignored){}
                } else {
                    if (fieldObj.getTableName() != null && !listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName()))){
                        if(fieldObj.getTableName().equals("RequestResolution")){
                            Join j= new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[]{"WORKORDERID"},new String[]{"REQUESTID"}, 1);
                            listViewQuery.addJoin(j);
                        } else if(fieldObj.getTableName().equals("WorkOrderToDescription")){
                            Join j= new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
                            listViewQuery.addJoin(j);
                        }
                    }
                }
            }
            listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
        }
    }
}
