/*
 * Gathers helpers of the v3 API: checking that a nested URL's parent chain owns the ids it
 * addresses, building authorization info, resolving references by id or by name, and reading
 * notification templates. Most methods delegate to entity handlers, DataAccessUtil or other
 * utilities, adding only null handling and lookup rules around those calls.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Helpers of the v3 API framework.
 */
public class APIFrameworkUtil {

    /**
     * Checks a path's parents: each parent exists and the given ids are among the children the
     * parent's field holds; fails with 4007 otherwise.
     */
    public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
        // Top-level paths end the recursion, and so does reaching the outermost parent of a chain.
        if (navigationInfo == null || navigationInfo.getParentId() == null) {
            return;
        }
        Long parentId = navigationInfo.getParentId();
        // The grandparent chain is checked first, so outer parents are validated before this
        // level. The parent id is passed as the single child id of its own parent.
        validateURL(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), new Long[] {parentId});
        if (!navigationInfo.getParentEntity().getHandlerInstance().isValidEntity(new Long[] {parentId})) {
            throw new SDPAPIException(4007);
        }
        Field field = navigationInfo.getRefField();
        // Membership is checked only for collection reference fields. For other fields, or when no
        // ids are given, an existing parent is enough.
        if (ids == null || ids.length == 0 || !field.isCollection()) {
            return;
        }
        // Selects the rows of the field's table that belong to this parent and hold one of the
        // ids.
        Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), parentId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), ids, QueryConstants.IN));
        DataObject children = DataAccessUtil.getInstance().get(field.getTableName(), criteria);
        // Duplicate ids count once. Example: parent 10 with ids [3, 4, 4] needs at least 2
        // matching rows; a single row means some id is not under that parent, and 4007 is raised.
        if (children.size(field.getTableName()) < new LinkedHashSet<>(Arrays.asList(ids)).size()) {
            throw new SDPAPIException(4007);
        }
    }

    /** What an authorization check of an operation (or convenience operation) on the entity is asked about. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo,
            String operationName, boolean isGetList) {
        AuthInfo info = new AuthInfo();
        info.parentInfo = navigationInfo;
        // A top-level call has no parent, so no referring field is set.
        info.referringField = navigationInfo == null ? null : navigationInfo.getRefField();
        info.operationName = operationName;
        info.originalEntityOperation = operation;
        info.isGetList = isGetList;
        return info;
    }

    /** Whether the entity's handler serves it from a cached DataObject. */
    public static boolean isEntityDataCached(Entity entity) {
        return entity.getHandlerInstance() instanceof CachedEntityHandler;
    }

    public static String encodeHTML(String text) {
        return IAMEncoder.encodeHTML(text);
    }

    /** The partial data of an instance (its id and partial fields), as other entities show it; null when there is none. */
    public static EntityBeanObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        return entity.getHandlerInstance().getPartialData(id);
    }

    /** The parents of a v3 API path, such as /requests/5/udf_fields; null for a top-level path. */
    public static NavigationInfo getNavigationInfo(String path) {
        return SDPAPIUtil.getNavigationInfo(path);
    }

    /** The entity's run-time defined field of that name, or null. */
    public static Field getDynamicField(String fieldName, Entity entity) {
        Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(entity, fieldName);
        return field != null && field.isDynamicField() ? field : null;
    }

    /** The id of the instance a reference field's value names by id or by name; 4001 when there is none. */
    public static Long checkAllowedValueAndGetId(Entity referringEntity, Field field, Long referringEntityId, EntityBeanObject value, Object context) throws Exception {
        // An id in the value wins over a name. It is parsed from its string form, so both numeric
        // and string ids work.
        if (value.has("id")) {
            return Long.valueOf(value.get("id").toString());
        }
        Entity refEntity = field.getRefEntity();
        Field name = refEntity.getFieldByName("name");
        // Looks up the referred entity's rows whose name column equals the given name and takes
        // the join column of the first row. A missing name field, or a value without a name,
        // leaves the id null.
        Object id = name == null || !value.has("name") ? null : DataAccessUtil.getInstance().get(name.getTableName(),
                new Criteria(Column.getColumn(name.getTableName(), name.getColumnName()), value.getString("name"), QueryConstants.EQUAL))
                .getFirstValue(name.getTableName(), refEntity.getJoinColumn(name.getTableName()));
        if (id == null) {
            // The error names the referring field, not the referred entity.
            throw new SDPAPIException(4001, field.getName());
        }
        // The join column's value is expected to be numeric.
        return ((Number) id).longValue();
    }

    /** The notification template of the type: isenabled, subject and content (isenabled false when there is none). */
    public static JSONObject getNotificaitonTemplateDetails(String notificationType) throws Exception {
        Row row = NotificationUtil.getInstance().getNotificationDetails(notificationType).getFirstRow("NotificationContent");
        // The template counts as enabled unless the row says ISENABLED is false, so a row with no
        // ISENABLED value counts as enabled. No row at all gives false.
        JSONObject details = new JSONObject().put("isenabled", row != null && !Boolean.FALSE.equals(row.get("ISENABLED")));
        if (row != null) {
            // String.valueOf stores the content as text, whatever the column's type.
            details.put("subject", row.get("SUBJECT")).put("content", String.valueOf(row.get("CONTENT")));
        }
        return details;
    }
}
