/*
 * Defines the hooks a change stage handler offers, each with a default, so a stage overrides only
 * what differs. The scoping defaults delegate to ChangeODAPIUtil.scopeListData and authorization
 * goes to AccessTheChange. The history, meta info, allowed value and non-editable field hooks
 * return their input, return null or do nothing.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stage plug-in of a change: the change handler asks the handler of a stage to authorize calls,
 * scope the stage's fields and run the stage's operations. The defaults apply the stage's view and
 * edit permissions; a stage overrides what it does differently.
 */
public interface CMBaseHandler {

    default void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
        ChangeODAPIUtil.getInstance().scopeListData(apiRequest, stageJSON, obj);
    }

    /** GET needs view on the stage, other operations edit. */
    default Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest)
            throws Exception {
        // A GET maps to view; UPDATE, DELETE and every other operation map to edit.
        String permission = EntityOperation.GET.equals(apiRequest.operation) ? "view" : "edit";
        return AccessTheChange.getInstance().authorizeUserOperation(stageJSON, changeBean, permission, false);
    }

    /** Runs a convenience operation of the stage; null when the stage has none of that name. */
    default APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        // Every stage without an override, such as CMCommonHandler, returns null here.
        return null;
    }

    default void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
        // A single change is scoped with the same call as list data.
        ChangeODAPIUtil.getInstance().scopeListData(apiRequest, stageJSON, obj);
    }

    /**
     * Empty history defaults, so a stage that records no extra history needs no override.
     */
    default void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj,
            DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
    }

    default void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO,
            DataObject newdo, List<FieldDiff> differingValues) throws Exception {
    }

    default List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {
        // Returns null rather than the diff it is given.
        return null;
    }

    /**
     * Adds nothing to metainfo by default.
     */
    default void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
    }

    default JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        // Null adds no custom attributes to the field's meta info.
        return null;
    }

    default Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData,
            Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Returns baseCrit unchanged, so by default the allowed values are not narrowed further.
        return baseCrit;
    }

    default JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
        // Returns the given array unchanged and adds no fields.
        return nonEditableFields;
    }

    /**
     * No-op defaults leave the history diff and the operation JSON as they were built.
     */
    default void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {
    }

    default void transformHistoryOperation(JSONObject historyJson, Row historyRow) {
    }
}
