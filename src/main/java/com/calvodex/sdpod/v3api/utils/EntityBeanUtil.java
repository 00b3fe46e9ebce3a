/*
 * Resolves references that a bean gives by name into ids, and builds id-only beans that stand for
 * an instance inside another bean.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import org.json.JSONObject;

/**
 * Helpers for the beans of the v3 API.
 */
public class EntityBeanUtil {

    /** Fills the id of each reference of the bean given by name only; 4001 when no instance has that name. */
    public static void checkAndFillRefEntityIDs(EntityBeanObject bean, Entity entity, EntityOperation operation, NavigationInfo navigationInfo,
            Object options) throws Exception {
        // Each key is matched to a field of the entity. Only reference fields given as an object
        // with a name and no id are looked up.
        for (String key : bean.keySet()) {
            Field field = entity.getFieldByName(key);
            Entity refEntity = field == null ? null : field.getRefEntity();
            // optJSONObject returns the nested object itself, so putting the id below changes the
            // bean in place.
            JSONObject reference = bean.optJSONObject(key);
            if (refEntity == null || reference == null || reference.has("id") || !reference.has("name")) {
                continue;
            }
            // The referred entity must have a "name" field, because that field's table and column
            // drive the lookup.
            Field nameField = refEntity.getFieldByName("name");
            // The name must match exactly. When several rows share it, the id from the first row
            // is used.
            Object id = DataAccessUtil.getInstance().get(nameField.getTableName(),
                    new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), reference.getString("name"), QueryConstants.EQUAL))
                    .getFirstValue(refEntity.getTableName(), refEntity.getIdColumn());
            if (id == null) {
                // The error names the key that failed, and keys before it may already have had
                // their ids filled.
                throw new SDPAPIException(4001, key);
            }
            reference.put("id", id);
        }
    }

    /** A bean that stands for the instance by its id alone, as a reference in another bean. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.put("id", id);
        return bean;
    }
}
